/*
 * Checks the support classes directly, with no app or bridge. Two tests write a Parcel through one
 * b_2 and read it back through a second b_2 over the same Parcel after rewinding it; the third
 * builds route entries and checks the slash rules on their paths.
 */
package com.priretra.FileExplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import c.t.b_2;
import c.u.a;

/** The public support classes: the numbered field stream c.t.b_2 and the route list c.u.a. */
@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {
    @Test
    public void fieldStreamReadsBackEachWrittenField() {
        Parcel parcel = Parcel.obtain();
        b_2 writer = new b_2(parcel);
        writer.p(1);
        writer.t(42);
        writer.p(2);
        writer.q(true);
        writer.p(3);
        writer.v("texto");
        writer.p(4);
        writer.s("secuencia");
        writer.p(5);
        writer.r(new byte[] {1, 2, 3});
        writer.p(6);
        // A null byte array is written as field 6 and must come back as null, not as an empty
        // array.
        writer.r(null);
        writer.p(7);
        writer.u(new Intent("accion"));
        writer.a();

        // Rewinding is needed because writing leaves the position at the end of the data, where a
        // read finds nothing.
        parcel.setDataPosition(0);
        b_2 reader = new b_2(parcel);
        assertTrue(reader.i(1));
        assertEquals(42, reader.j());
        assertTrue(reader.i(2));
        assertTrue(reader.f());
        assertTrue(reader.i(3));
        assertEquals("texto", reader.n());
        assertTrue(reader.i(4));
        assertEquals("secuencia", reader.h().toString());
        assertTrue(reader.i(5));
        assertArrayEquals(new byte[] {1, 2, 3}, reader.g());
        assertTrue(reader.i(6));
        assertNull(reader.g());
        assertTrue(reader.i(7));
        assertEquals("accion", reader.<Intent>l().getAction());
        // Number 8 was never written, so the lookup past the last field answers false.
        assertFalse(reader.i(8));
        parcel.recycle();
    }

    @Test
    public void fieldStreamSkipsToAFieldAndAnswersFalseForOneNotThere() {
        Parcel parcel = Parcel.obtain();
        b_2 writer = new b_2(parcel);
        writer.p(1);
        writer.v("uno");
        writer.p(3);
        writer.t(3);
        writer.p(4);
        writer.t(4);
        writer.a();

        parcel.setDataPosition(0);
        b_2 reader = new b_2(parcel);
        // Field 2 is absent between 1 and 3; the false answer still leaves field 4 reachable,
        // whose value reads back as 4.
        assertFalse(reader.i(2));
        assertTrue(reader.i(4));
        assertEquals(4, reader.j());
        parcel.recycle();
    }

    @Test
    public void routesNeedAPathBetweenSlashes() {
        a.b_2 route = new a.b_2("inicio", "/inicio/", true, null);
        List<a.b_2> routes = Arrays.asList(route);
        // assertSame shows the list is kept as the same object, not copied.
        assertSame(routes, new a(routes).a);
        assertEquals("/inicio/", route.c);
        // A path must both start and end with a slash; each broken rule throws
        // IllegalArgumentException with its own message.
        assertEquals("Path should start with a slash '/'.",
                assertThrows(IllegalArgumentException.class, () -> new a.b_2("x", "inicio/", false, null)).getMessage());
        assertEquals("Path should end with a slash '/'",
                assertThrows(IllegalArgumentException.class, () -> new a.b_2("x", "/inicio", false, null)).getMessage());
    }
}
