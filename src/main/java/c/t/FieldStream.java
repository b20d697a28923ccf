/*
 * Abstract base for field streams: it holds three name-keyed caches, two of reflected methods and
 * one of classes, and declares the operations each concrete stream implements.
 */
package c.t;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the field streams: the caches handed to each child stream, and the
 * writers and readers of numbered fields that a stream implements.
 */
public abstract class FieldStream {
    public final ArrayMap<String, Method> readCache;
    public final ArrayMap<String, Method> writeCache;
    public final ArrayMap<String, Class> parcelizerCache;

    /**
     * Stores the given maps as they are, without copying, so streams built from the same maps
     * share one set of caches.
     */
    public FieldStream(ArrayMap<String, Method> rMethods, ArrayMap<String, Method> wMethods, ArrayMap<String, Class> pClasses) {
        this.readCache = rMethods;
        this.writeCache = wMethods;
        this.parcelizerCache = pClasses;
    }

    public abstract FieldStream b();

    public abstract void a();

    public abstract void p(int field);

    public abstract void s(CharSequence value);

    public abstract void v(String value);

    public abstract void r(byte[] value);

    public abstract void t(int value);

    public abstract void q(boolean value);

    public abstract void u(Parcelable value);

    public abstract CharSequence h();

    public abstract String n();

    public abstract byte[] g();

    public abstract int j();

    public abstract boolean f();

    public abstract <T extends Parcelable> T l();

    public abstract boolean i(int field);
}
