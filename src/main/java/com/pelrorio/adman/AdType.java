/*
 * Lists the ad kinds, each with the code that VastRequest sends as the type parameter; DEFAULT is
 * AUDIO.
 */
package com.pelrorio.adman;

public enum AdType {

    ANY("any", true),

    AUDIO("audio"),
    VIDEO("voice-video"),

    AUDIO_ONLY("radio"),
    AUDIO_PLUS("digital"),

    VOICE("voice", true),
    ALEXA("alexa"),
    VOR("vor");


    public static final AdType DEFAULT = AUDIO;

    public final String code;
    /**
     * Only ANY and VOICE set strict; every other constant gets false through the one-argument
     * constructor.
     */
    public final boolean strict;

    AdType(String code) {
        this(code, false);
    }

    AdType(String code, boolean strict) {
        this.code = code;
        this.strict = strict;
    }
}
