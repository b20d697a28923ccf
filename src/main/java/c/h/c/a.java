package c.h.c;

import android.content.Context;

/**
 * Permission check: 0 (PackageManager.PERMISSION_GRANTED) when the app holds the permission.
 */
public class a {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
