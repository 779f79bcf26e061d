/*
 * Holds a byte array that can be built from or read back as UTF-8 text.
 */
package app.model2;

import kotlin.text.Charsets;

public final class ByteString {
    private byte[] bytes;

    /**
     * Keeps the given array rather than a copy.
     */
    public ByteString(byte[] bytes) {
        this.bytes = bytes;
    }
    public ByteString(String text) {
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        this.bytes = bytes;
    }
    public ByteString() {
        byte[] bytes = new byte[0];
        this.bytes = bytes;
    }
    public final String asString() {
        byte[] bytes = this.bytes;
        return new String(bytes, Charsets.UTF_8);
    }
    public final byte[] toByteArray() {
        // Returns the held array itself, so writes to it change this object.
        return bytes;
    }

    public final boolean isNotEmpty() {
        return !(bytes.length == 0);
    }
}
