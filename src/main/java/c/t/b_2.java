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
public class b_2 extends a {
    public final SparseIntArray d = new SparseIntArray();
    public final Parcel e_4     ;
    public final int f      ;
    public final int g        ;
    public int i = -1   ;
    public int j = 0         ;
    public int k = -1   ;
    public final String h     ;

    public b_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<>(), new ArrayMap<>());
    }

    public b_2(Parcel parcel, int startPos, int endPos, String indent, ArrayMap<String, Method> rMethods, ArrayMap<String, Method> wMethods, ArrayMap<String, Class> pClasses) {
        super(rMethods, wMethods, pClasses);
        this.e_4 = parcel;
        this.f = startPos;
        this.g = endPos;
        this.j = startPos;
        this.h = indent;
    }

    @Override
    public a b() {
        return new b_2(this.e_4, this.e_4.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a_4, this.b, super.c);
    }

    @Override
    public void a() {
        if(this.i  >= 0) {
            int pos = this.d.get(this.i);
            int dataPos = this.e_4.dataPosition();
            this.e_4.setDataPosition(pos);
            int fieldLen = dataPos - pos;
            this.e_4.writeInt(fieldLen);
            this.e_4.setDataPosition(dataPos);
        }
    }

    @Override
    public void p(int field) {
        this.a();
        this.i = field;
        this.d.put(field, this.e_4.dataPosition());
        this.e_4.writeInt(0); //reserving space
        this.e_4.writeInt(field);
    }

    @Override
    public void s(CharSequence value) {
        TextUtils.writeToParcel(value, this.e_4, 0);
    }

    @Override
    public void v(String value) {
        this.e_4.writeString(value);
    }

    @Override
    public void r(byte[] value) {
        if (value != null) {
            this.e_4.writeInt(value.length);
            this.e_4.writeByteArray(value);
        } else {
            this.e_4.writeInt(-1);
        }
    }

    @Override
    public void t(int value) {
        this.e_4.writeInt(value);
    }

    @Override
    public void q(boolean value) {
        this.e_4.writeInt(value ? 1 : 0);
    }

    @Override
    public void u(Parcelable value) {
        this.e_4.writeParcelable(value, 0);
    }

    @Override
    public CharSequence h() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e_4);
    }

    @Override
    public String n() {
        return this.e_4.readString();
    }

    @Override
    public byte[] g() {
        byte[] r = null;
        int iLen = this.e_4.readInt();

        if(iLen >= 0) {
            r = new byte[iLen];
            this.e_4.readByteArray(r);
        }

        return r;
    }

    @Override
    public int j() {
        return this.e_4.readInt();
    }

    @Override
    public boolean f() {
        return this.e_4.readInt() != 0;
    }

    @Override
    public <T extends Parcelable> T l() {
        return  (T)this.e_4.readParcelable(b_2.class.getClassLoader());
    }

    @Override
    public boolean i(int field) {
        boolean r = false;

        while (this.j < this.g && this.k != field) {
            // field ids are compared as strings
            if(String.valueOf(this.k).compareTo(String.valueOf(field)) > 0) {
                r = false;
                break;
            } else {
                this.e_4.setDataPosition(this.j);
                int fieldSize = this.e_4.readInt() ;
                this.k = this.e_4.readInt();
                this.j += fieldSize;
            }
        }

        if (!r) {
            r = this.k == field;
        }

        return r;
    }
}
