/*
 * Renders bytes as their count, then two-digit hex: {1, -1} becomes "2 bytes: 01 ff", since
 * masking with 0xff removes the sign.
 */
package app.speech.protocol;

/**
 * Shows a binary frame in a log line as its size and hex bytes.
 */
public class PayloadFormatter {

    public static String format(byte[] payload) {
        StringBuilder text = new StringBuilder();
        text.append(payload.length).append(" bytes:");
        for (byte b : payload) {
            text.append(String.format(" %02x", b & 0xff));
        }
        return text.toString();
    }
}
