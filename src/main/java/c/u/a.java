/*
 * Holds a list of route entries, each with a name, a path, an optional flag and a guard object.
 */
package c.u;

import java.util.List;

public final class a {
    public final List<b_2> a;

    public interface a_2 {
    }

    public a(List<b_2> routeList) {
        this.a = routeList;
    }

    public static class b_2 {
        public final boolean a;
        public final String b;
        public final String c;
        public final a_2 d;

        public b_2(String name, String path, boolean optional, a_2 guard) {
            // The path must start and end with '/': "/home/" is accepted, but "", "home/" and
            // "/home" throw IllegalArgumentException. isEmpty is checked first, so charAt is never
            // called on an empty string.
            if (path.isEmpty() || path.charAt(0) != '/') {
                throw new IllegalArgumentException("Path should start with a slash '/'.");
            } else if (path.endsWith("/")) {
                this.b = name;
                this.c = path;
                this.a = optional;
                this.d = guard;
            } else {
                throw new IllegalArgumentException("Path should end with a slash '/'");
            }
        }
    }
}
