/*
 * Stores numbered fields in a Parcel and reads them back by id. p() opens a field with an 8-byte
 * header, a length placeholder followed by the id, and a() later writes the real length into that
 * placeholder. The typed write and read methods work at the parcel's current position. i() scans
 * headers forward from nextRead to reach a requested field's data, and b() opens a nested stream
 * on the same parcel with the same caches.
 */
package c.t;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Writes numbered fields sequentially to a Parcel, each prefixed with its length,
 * and reads them back by skipping forward to the requested field.
 */
public class b_2 extends FieldStream {
    /**
     * Offset of each field's header, keyed by field id, so a() can return to it and fill in the
     * length.
     */
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    /**
     * Id of the field being written; -1 means none is open, so a() writes nothing before the first
     * p().
     */
    public int currentField = -1;
    /**
     * Offset of the next header i() will read; it starts at startPos and moves forward by each
     * stored field length.
     */
    public int nextRead = 0;
    public int fieldRead = -1;
    public final String indent;

    public b_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<>(), new ArrayMap<>());
    }

    public b_2(Parcel parcel, int startPos, int endPos, String indent, ArrayMap<String, Method> rMethods, ArrayMap<String, Method> wMethods, ArrayMap<String, Class> pClasses) {
        super(rMethods, wMethods, pClasses);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.nextRead = startPos;
        this.indent = indent;
    }

    @Override
    public FieldStream b() {
        // A child opened before any header was scanned ends at this stream's end; otherwise it
        // ends at nextRead, the end of the field i() just found.
        return new b_2(this.parcel, this.parcel.dataPosition(), this.nextRead == this.startPos ? this.endPos : this.nextRead, this.indent + "  ", this.readCache, this.writeCache, super.parcelizerCache);
    }

    @Override
    public void a() {
        // The length includes the 8-byte header: a header at 100 with the position now at 112
        // gives 12, written at 100, and the position is then restored to 112.
        if(this.currentField >= 0) {
            int pos = this.fieldPositions.get(this.currentField);
            int dataPos = this.parcel.dataPosition();
            this.parcel.setDataPosition(pos);
            int fieldLen = dataPos - pos;
            this.parcel.writeInt(fieldLen);
            this.parcel.setDataPosition(dataPos);
        }
    }

    @Override
    public void p(int field) {
        // The previous field is closed first, so its length is fixed before the new header is
        // written.
        this.a();
        this.currentField = field;
        this.fieldPositions.put(field, this.parcel.dataPosition());
        this.parcel.writeInt(0); //reserving space
        this.parcel.writeInt(field);
    }

    @Override
    public void s(CharSequence value) {
        TextUtils.writeToParcel(value, this.parcel, 0);
    }

    @Override
    public void v(String value) {
        this.parcel.writeString(value);
    }

    @Override
    public void r(byte[] value) {
        // The extra length prefix lets g() tell null (-1) from an empty array (0).
        if (value != null) {
            this.parcel.writeInt(value.length);
            this.parcel.writeByteArray(value);
        } else {
            this.parcel.writeInt(-1);
        }
    }

    @Override
    public void t(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void q(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void u(Parcelable value) {
        this.parcel.writeParcelable(value, 0);
    }

    @Override
    public CharSequence h() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public String n() {
        return this.parcel.readString();
    }

    @Override
    public byte[] g() {
        byte[] r = null;
        int iLen = this.parcel.readInt();

        // A negative length means r() wrote null, so null is returned.
        if(iLen >= 0) {
            r = new byte[iLen];
            this.parcel.readByteArray(r);
        }

        return r;
    }

    @Override
    public int j() {
        return this.parcel.readInt();
    }

    @Override
    public boolean f() {
        return this.parcel.readInt() != 0;
    }

    @Override
    public <T extends Parcelable> T l() {
        return this.parcel.readParcelable(b_2.class.getClassLoader());
    }

    @Override
    public boolean i(int field) {
        // The loop stops at endPos or once the wanted id is found, so asking again for the field
        // already reached returns true without moving.
        while (this.nextRead < this.endPos && this.fieldRead != field) {
            // field ids are compared as strings
            if(String.valueOf(this.fieldRead).compareTo(String.valueOf(field)) > 0) {
                // Ids are compared as decimal text, so after field 3 is read, a request for 12
                // stops here because "3" sorts after "12".
                break;
            } else {
                // Reading the header leaves the position at the field's data, ready for the next
                // typed read.
                this.parcel.setDataPosition(this.nextRead);
                int fieldSize = this.parcel.readInt();
                this.fieldRead = this.parcel.readInt();
                this.nextRead += fieldSize;
            }
        }

        return this.fieldRead == field;
    }
}
