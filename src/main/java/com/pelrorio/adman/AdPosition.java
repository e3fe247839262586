package com.pelrorio.adman;

public enum AdPosition {

    /**
     * The default, whose code is "pelrorio" rather than "any"; it is sent as the slot
     * parameter.
     */
    ANY("pelrorio"),

    PREROLL("preroll"),
    MIDROLL("midroll"),
    POSTROLL("postroll");

    public static final AdPosition DEFAULT = ANY;

    public final String code;

    AdPosition(String code) {
        this.code = code;
    }
}
