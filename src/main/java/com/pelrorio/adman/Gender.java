/*
 * Gender codes for the gender parameter; buildUrl never sends NONE.
 */
package com.pelrorio.adman;

public enum Gender {

    NONE("_"),

    MALE("M"),
    FEMALE("F");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
