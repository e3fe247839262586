/*
 * Holds an age range as two ints, where 0 means unset, and converts it to and from text such as
 * "18-24" or "30" for the age parameter and the parcel round trip.
 */
package com.pelrorio.adman;

public final class AgeRange {
    public final int minAge;
    public final int maxAge;

    public AgeRange(final int minAge, final int maxAge) {
        this.minAge = minAge;
        this.maxAge = maxAge;
    }

    public static AgeRange parse(String range) {
        int minAge = 0;
        int maxAge = 0;

        try {
            // Only the first two dash-separated parts are read. A bad number keeps what was parsed
            // before it, so "18-x" gives (18, 0).
            String[] parts = range.split("-");
            if (parts.length > 1) {
                minAge = Integer.parseInt(parts[0]);
                maxAge = Integer.parseInt(parts[1]);
            } else {
                minAge = Integer.parseInt(range);
            }
        } catch (NumberFormatException ignore) {}

        return new AgeRange(minAge, maxAge);
    }

    public String format() {
        if (minAge > 0 && maxAge > 0) {
            // Equal or reversed bounds collapse to minAge, so (30, 30) and (30, 20) both give
            // "30".
            if (minAge < maxAge)
                return minAge + "-" + maxAge;

            return String.valueOf(minAge);
        }

        // With only one positive bound, that bound is returned; with none, the result is empty.
        int age = (minAge > 0) ? minAge : maxAge;
        if (age > 0)
            return String.valueOf(age);

        return "";
    }
}
