package app.util;

import android.util.Log;

import java.util.Random;

/**
 * Byte-level helpers for the little-endian card blobs (see Card2.unpackBlob for the layout), plus
 * the number, text and log helpers the card rows use.
 */
public class BlobUtils {
    private static BlobUtils instance;
    private static final Logger LOGGER = new Logger();
    private static final Numbers NUMBERS = new Numbers();
    private static final Text TEXT = new Text();
    private static Random random;

    public static synchronized BlobUtils getInstance() {
        if (instance == null)
            instance = new BlobUtils();
        return instance;
    }

    public static Logger logger() {
        return LOGGER;
    }

    public static Numbers numbers() {
        return NUMBERS;
    }

    public static Text text() {
        return TEXT;
    }

    /**
     * Sets up the random source NameGenerator draws from.
     */
    public static synchronized void prepare() {
        if (random == null)
            random = new Random(System.nanoTime());
    }

    static Random random() {
        return random;
    }

    /**
     * 16-bit value at 16-bit word index (byte 2 * index). Example: index 44 reads bytes 88-89.
     */
    public int getInt(byte[] blob, int index) {
        return (blob[index * 2] & 0xFF) + ((blob[index * 2 + 1] & 0xFF) << 8);
    }

    public void setInt(byte[] blob, int index, int value) {
        blob[index * 2] = (byte) value;
        blob[index * 2 + 1] = (byte) (value >> 8);
    }

    /**
     * 32-bit value at 32-bit word index (byte 4 * index). Example: index 24 reads bytes 96-99.
     */
    public int getListValue(byte[] blob, int index) {
        return (blob[index * 4] & 0xFF) + ((blob[index * 4 + 1] & 0xFF) << 8)
            + ((blob[index * 4 + 2] & 0xFF) << 16) + ((blob[index * 4 + 3] & 0xFF) << 24);
    }

    public void setListValue(byte[] blob, int index, int value) {
        blob[index * 4] = (byte) value;
        blob[index * 4 + 1] = (byte) (value >> 8);
        blob[index * 4 + 2] = (byte) (value >> 16);
        blob[index * 4 + 3] = (byte) (value >> 24);
    }

    /**
     * The byte at a byte offset, 0-255.
     */
    public int getFlags(byte[] blob, int offset) {
        return blob[offset] & 0xFF;
    }

    public void setByte(byte[] blob, int offset, int value) {
        blob[offset] = (byte) value;
    }

    /**
     * Whether bit n (value 1 << n) is set. Example: bit 3 tests 0x08.
     */
    public boolean hasFlag(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    public static class Logger {
        public void log(String message) {
            Log.e("Flashcards", message);
        }
    }

    public static class Numbers {
        /**
         * A float stored as its 32-bit pattern, read back as a double.
         */
        public double fromBits(int bits) {
            return Float.intBitsToFloat(bits);
        }

        public int toBits(double value) {
            return Float.floatToIntBits((float) value);
        }

        /**
         * The ratio of a side in an 80-byte blob, which stores none.
         */
        public double defaultValue() {
            return 0.0;
        }

        /**
         * Seconds since 1970.
         */
        public int currentTime() {
            return (int) (System.currentTimeMillis() / 1000L);
        }
    }

    public static class Text extends StringUtils {
        /**
         * Null for null or empty text; otherwise the text with CR LF and lone CR made LF.
         */
        public String clean(String s) {
            if (s == null || s.length() == 0)
                return null;
            return s.replace("\r\n", "\n").replace("\r", "\n");
        }
    }
}
