/*
 * Mutable holder for the device identifiers sent with ad requests; any of them may be null.
 */
package com.pelrorio.adman;

public class UserId {

    public String advertisingId;
    public String deviceId;
    public String androidId;

    /**
     * Starts false; AdvertisingIdProvider sets it once its lookup ends, even when advertisingId
     * stays null.
     */
    public boolean resolved;

    public UserId() {
        this(null, null, null);
    }

    public UserId(String advertisingId, String deviceId, String androidId) {
        this.advertisingId = advertisingId;
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    /**
     * resolved is not included.
     */
    @Override
    public String toString() {
        return "UserId {" +
            "\n\tadvertisingId=" + advertisingId +
            ",\n\tdeviceId=" + deviceId +
            ",\n\tandroidId=" + androidId +
        ",\n}";
    }
}
