/*
 * Holds one preference key with a typed value packed into a byte array, the row shape that the
 * nested PreferenceDao stores and returns. Each typed setter records an integer type code and
 * encodes the value with big-endian ByteBuffer writes or UTF-8. Each typed getter decodes only
 * when the stored code is one it accepts, and otherwise returns null. Type code and byte layout
 * must agree, but setValue and setValueType each change only one of them, so anything filling an
 * object through them has to set both.
 */
package com.mirorix.malus.core.database;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public final class PreferenceValue {
    public static final Companion Companion = new Companion(null);
    private String key = "";
    private byte[] value = new byte[0];
    /**
     * Starts at 0, which no getter accepts, so every typed getter returns null until a setter or
     * setValueType runs.
     */
    private int valueType;

    public PreferenceValue() {}

    public PreferenceValue(String key) {
        this();
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    public final Boolean getBoolean() {
        // Only the first byte is read, and any nonzero byte counts as true; with type 1 but an
        // empty array, get throws BufferUnderflowException.
        return valueType == 1 ? Boolean.valueOf(ByteBuffer.wrap(value).get() != 0) : null;
    }

    public final String getKey() {
        return key;
    }

    // type 3 holds an int, type 4 a long
    public final Long getLong() {
        int type = this.valueType;
        // Type 3 reads four bytes and widens them with sign extension, so FF FF FF FF gives -1L;
        // setLong always writes type 4 as eight bytes.
        return type != 3 ? type != 4 ? null : Long.valueOf(ByteBuffer.wrap(value).getLong())
                : Long.valueOf(ByteBuffer.wrap(value).getInt());
    }

    public final String getString() {
        return valueType == 5 ? new String(value, Charsets.UTF_8) : null;
    }

    // entries are stored as a length prefix followed by the encoded bytes
    public final Set<String> getStringSet() {
        HashSet<String> set;
        if (valueType == 6) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            set = new HashSet<>();
            // Example: {"ab"} is stored as 00 00 00 02 61 62; getInt gives 2, the next two bytes
            // decode to "ab", nothing remains and the loop ends.
            while (buffer.hasRemaining()) {
                byte[] bytes = new byte[buffer.getInt()];
                buffer.get(bytes);
                set.add(new String(bytes, Charsets.UTF_8));
            }
        } else {
            set = null;
        }
        return set;
    }

    public final byte[] getValue() {
        return value;
    }

    public final int getValueType() {
        return valueType;
    }

    public final PreferenceValue setLong(long longValue) {
        valueType = 4;
        // ByteBuffer is big-endian by default, so setLong(5) stores seven zero bytes then 05,
        // which getLong reads back as 5.
        byte[] bytes = ByteBuffer.allocate(8).putLong(longValue).array();
        Intrinsics.checkNotNullExpressionValue(bytes, "allocate(8).putLong(value).array()");
        this.value = bytes;
        return this;
    }

    public final PreferenceValue setString(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        valueType = 5;
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        this.value = bytes;
        return this;
    }

    public final PreferenceValue setStringSet(Set<String> value) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            valueType = 6;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // One 4-byte buffer serves every prefix, so it is rewound on each pass; a second
            // putInt on the already full buffer would throw BufferOverflowException.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            for (String s : value) {
                ((Buffer) buffer).rewind();
                byte[] bytes = s.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                // the prefix is the encoded byte count, as getStringSet reads it back
                stream.write(buffer.putInt(bytes.length).array());
                stream.write(bytes);
            }
            // An empty set yields an empty array, which getStringSet turns back into an empty set
            // rather than null.
            byte[] bytes = stream.toByteArray();
            Intrinsics.checkNotNullExpressionValue(bytes, "stream.toByteArray()");
            this.value = bytes;
            return this;
        } catch (Throwable thrown) {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, and this lets
            // it out without a throws clause on the method.
            throw sneakyThrow(thrown);
        }
    }

    public final PreferenceValue setBoolean(boolean booleanValue) {
        valueType = 1;
        // Stores 1 or 0 in a single byte, the byte getBoolean tests.
        byte[] bytes = ByteBuffer.allocate(1).put((byte) (booleanValue ? 1 : 0)).array();
        Intrinsics.checkNotNullExpressionValue(bytes, "allocate(1).put((if (val\u2026else 0).toByte()).array()");
        this.value = bytes;
        return this;
    }

    public final void setKey(String key) {
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    public final void setValue(byte[] value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.value = value;
    }

    public final void setValueType(int valueType) {
        this.valueType = valueType;
    }

    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Implemented by PreferenceDao_Impl, which PublicDatabase_Impl builds.
     */
    public interface PreferenceDao {
        long insert(PreferenceValue value);

        PreferenceValue getValue(String key);

        int getTypeOf(String key);
    }
}
