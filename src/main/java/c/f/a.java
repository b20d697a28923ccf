package c.f;

import java.util.HashMap;

/**
 * Map used as a cache by the field streams.
 */
public class a<K, V> extends HashMap<K, V> {
}
