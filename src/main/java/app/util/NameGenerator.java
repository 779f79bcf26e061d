package app.util;

/**
 * Random file-name parts; BlobUtils.prepare() must run first.
 */
public class NameGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * length random lower-case letters and digits, for example "k3x09qzb1m".
     */
    public static String generate(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(CHARS.charAt(BlobUtils.random().nextInt(CHARS.length())));
        return builder.toString();
    }
}
