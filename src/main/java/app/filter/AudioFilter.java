package app.filter;

/**
 * Audio types with a target bitrate in kbps. A non-strict filter lets callers fall back to
 * entries of other types.
 */
public class AudioFilter extends MimeFilter {

    public static final int DEFAULT_BITRATE = 128;

    public boolean strict;
    private final int bitrate = DEFAULT_BITRATE;

    public AudioFilter(String[] types) {
        super(types);
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean usesDefaultBitrate() {
        return bitrate == DEFAULT_BITRATE;
    }
}
