/*
 * Extends MimeFilter with a fixed 128 bitrate; strict is a public flag for callers and is not read
 * in this class.
 */
package app.filter;

/**
 * Audio types with the default target bitrate, 128 kbps. A non-strict filter lets callers fall
 * back to entries of other types.
 */
public class AudioFilter extends MimeFilter {

    public boolean strict;

    public AudioFilter(String[] types) {
        super(types);
    }

    public int getBitrate() {
        return 128;
    }

    public boolean usesDefaultBitrate() {
        return true;
    }
}
