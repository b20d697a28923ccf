package c.k.a;

import android.content.Context;
import android.net.Uri;

/**
 * Handle of a document in a folder the user picked: the context to reach it and its Uri.
 */
public class TreeDocumentFile {
    public final Context context;
    public final Uri uri;

    public TreeDocumentFile(TreeDocumentFile parent, Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
