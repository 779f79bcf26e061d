// Stand-in for the Amazon Polly text-to-speech client, which can't be had here: only the call the
// app makes. Instead of asking Polly to speak the text, it writes a short audio file made from the
// text itself: a PCM WAV (8 kHz, mono, 16 bit) with one tone per letter or digit and a pause for
// every other character, so the length follows the text and the speech rate. The pitch is lower
// for a male voice. The file is written to outPath whatever its extension.
package polly;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PollyApi {
    private static final int SAMPLE_RATE = 8000;
    // One character lasts 70 ms at rate 100 (the normal speed); rate 130 is 30% faster.
    private static final int CHAR_MILLIS = 70;
    private static final int MAX_SECONDS = 120;

    /**
     * Writes the audio for text to outPath. languageCode is e.g. "en-US", genderCode "Female" or
     * "Male", rate a percentage (100 normal). Returns false for empty text or a failed write.
     */
    public static boolean synthesize(String languageCode, String genderCode, int rate, String text, String outPath) {
        if (text == null || text.trim().length() == 0 || outPath == null) return false;
        if (rate <= 0) rate = 100;
        int charSamples = SAMPLE_RATE * CHAR_MILLIS * 100 / rate / 1000;
        double baseFrequency = (genderCode != null && genderCode.toLowerCase().startsWith("m")) ? 140.0 : 220.0;
        // The language shifts the pitch a little, so two languages of one text do not sound alike.
        if (languageCode != null) baseFrequency += Math.abs(languageCode.hashCode() % 20);

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int maxSamples = SAMPLE_RATE * MAX_SECONDS;
        int written = 0;
        for (int i = 0; i < text.length() && written < maxSamples; i++) {
            char c = text.charAt(i);
            boolean voiced = Character.isLetterOrDigit(c);
            // Each letter gets one of 12 semitones above the base, taken from the character.
            double frequency = baseFrequency * Math.pow(2.0, (Character.toLowerCase(c) % 12) / 12.0);
            for (int n = 0; n < charSamples && written < maxSamples; n++, written++) {
                short sample = 0;
                if (voiced) {
                    // A short fade at both ends of each tone avoids clicks.
                    double envelope = Math.min(1.0, Math.min(n, charSamples - n) / (SAMPLE_RATE * 0.005));
                    sample = (short) (Math.sin(2.0 * Math.PI * frequency * n / SAMPLE_RATE) * 8000.0 * envelope);
                }
                pcm.write(sample & 0xff);
                pcm.write((sample >> 8) & 0xff);
            }
        }
        byte[] data = pcm.toByteArray();

        File file = new File(outPath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(wavHeader(data.length));
            out.write(data);
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
    }

    private static byte[] wavHeader(int dataLength) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeText(header, "RIFF");
        writeInt(header, 36 + dataLength);
        writeText(header, "WAVE");
        writeText(header, "fmt ");
        writeInt(header, 16);                 // size of the fmt chunk
        writeShort(header, 1);                // PCM
        writeShort(header, 1);                // mono
        writeInt(header, SAMPLE_RATE);
        writeInt(header, SAMPLE_RATE * 2);    // bytes per second
        writeShort(header, 2);                // bytes per frame
        writeShort(header, 16);               // bits per sample
        writeText(header, "data");
        writeInt(header, dataLength);
        return header.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) out.write(text.charAt(i));
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write((value >> 24) & 0xff);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
