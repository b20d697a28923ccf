package c.k.a;

import android.content.Context;
import android.net.Uri;

/**
 * Handle of a document in a folder the user picked: the context to reach it and its Uri.
 */
public class b_2 {
    public final Context a;
    public final Uri b;

    public b_2(b_2 parent, Context context, Uri uri) {
        this.a = context;
        this.b = uri;
    }
}
