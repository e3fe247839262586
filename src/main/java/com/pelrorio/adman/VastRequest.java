/*
 * Immutable description of one ad request: ids, server, slot, ad type, counts, privacy strings and
 * targeting. Builder collects the values and truncates the consent, privacy and user id strings,
 * and build hands them to the constructor, which swaps nulls for defaults. buildUrl turns the
 * request, a UserId and extra pairs into the request URL. writeToParcel and CREATOR carry the
 * request across a Parcel, and CREATOR rebuilds it through the Builder so the same truncation and
 * defaults apply again.
 */
package com.pelrorio.adman;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import app.http.QueryParams;

/**
 * Ad request
 * Used for creating ad request url from config
 */
public class VastRequest implements Parcelable {

    /**
     * Each Integer field crosses a Parcel as a plain int, so null and 0 both come back as null.
     */
    public final Integer placementId;
    public final Integer adUnitId;

    public final ServerConfig server;
    public final AdPosition position;
    public final AdType adType;

    public final Integer adsCount;
    public final Integer maxDuration;

    public final Integer preview;
    /**
     * The Builder caps this at 768 characters; it is sent only when non-null.
     */
    public final String consentString;

    public final Integer campaignId;
    public final Gender gender;
    public final AgeRange age;

    /**
     * When non-empty, this replaces the whole server-built URL, and only the extra pairs are added
     * to it.
     */
    public final String vastUrl;
    public final String usPrivacy;
    /**
     * This is separate from the UserId passed to buildUrl: it is capped at 32 characters and sent
     * as user_id.
     */
    public final String userId;

    public VastRequest(
        final Integer placementId,
        final Integer adUnitId,
        final ServerConfig server,
        final AdPosition position,
        final AdType adType,
        final Integer adsCount,
        final Integer maxDuration,
        final Integer preview,
        final String consentString,
        final Integer campaignId,
        final Gender gender,
        final AgeRange age,
        final String vastUrl,
        final String usPrivacy,
        final String userId) {

        this.placementId = placementId;
        this.adUnitId = adUnitId;

        // Null server, position, adType, gender and age fall back to their defaults, so buildUrl
        // and writeToParcel can dereference them without checks.
        this.server = (server == null) ? ServerConfig.DEFAULT : server;
        this.position = (position == null) ? AdPosition.DEFAULT : position;
        this.adType = (adType == null) ? AdType.DEFAULT : adType;

        this.adsCount = adsCount;
        this.maxDuration = maxDuration;

        this.preview = preview;
        this.consentString = consentString;

        this.campaignId = campaignId;
        // NONE and an AgeRange of (0, 0) both mean untargeted, because buildUrl skips gender NONE
        // and any age that formats empty.
        this.gender = (gender == null) ? Gender.NONE : gender;
        this.age = (age == null) ? new AgeRange(0, 0) : age;
        this.vastUrl = vastUrl;
        this.usPrivacy = usPrivacy;
        this.userId = userId;
    }

    /**
     * Builds server.adServer + "/v6/vast/" + placementId, adding "/" + adUnitId when set, so
     * placement 5 with unit 7 ends in /v6/vast/5/7. userId is read only in this branch, so it may
     * be null when vastUrl is set.
     */
    public String buildUrl(UserId userId, Map<String, String> extra) {
        QueryParams uri;
        if (vastUrl != null && !vastUrl.isEmpty()) {
            uri = new QueryParams(vastUrl);
        } else {
            String url = server.adServer + "/v6/vast/" + this.placementId;

            if (adUnitId != null) {
                url += "/" + this.adUnitId;
            }

            uri = new QueryParams(url);

            // These eight are put whether or not they are null; the fields after them are added
            // only when set.
            uri.put("device_id", userId.deviceId);
            uri.put("android_id", userId.androidId);
            uri.put("advertising_id", userId.advertisingId);
            uri.put("preview", this.preview);
            uri.put("slot", this.position.code);
            uri.put("type", this.adType.code);
            uri.put("ads_count", this.adsCount);
            uri.put("max_duration", this.maxDuration);

            if (this.consentString != null) {
                uri.put("consent_string", this.consentString);
            }

            if (this.usPrivacy != null) {
                uri.put("us_privacy", this.usPrivacy);
            }

            // A campaign id of 0 counts as unset, which matches the parcel turning 0 into null.
            if (this.campaignId != null && this.campaignId != 0) {
                uri.put("campaign_id", this.campaignId);
            }

            if (this.gender != null && this.gender != Gender.NONE) {
                uri.put("gender", gender.code);
            }

            // An empty format means there is no positive bound, as with (0, 0), so no age
            // parameter is sent.
            if (this.age != null && !this.age.format().isEmpty()) {
                uri.put("age", this.age.format());
            }

            if (this.userId != null) {
                uri.put("user_id", this.userId);
            }
        }

        // Extra pairs are added in the map's iteration order, in both branches.
        if (extra != null) {
            for (Map.Entry<String, String> param : extra.entrySet()) {
                uri.put(param.getKey(), param.getValue());
            }
        }

        return uri.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that createFromParcel reads back one for one, so adding
     * or reordering a field needs the same change in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(placementId == null ? 0 : placementId);
        dest.writeInt(adUnitId == null ? 0 : adUnitId);

        // The server travels as a bundle so that a registered name resolves back to the shared
        // ServerConfig instance.
        dest.writeBundle(server.toBundle());
        // Enums travel by name() and come back through valueOf, which throws
        // IllegalArgumentException for a name the enum does not have.
        dest.writeString(position.name());
        dest.writeString(adType.name());

        dest.writeInt(adsCount == null ? 0 : adsCount);
        dest.writeInt(maxDuration == null ? 0 : maxDuration);

        dest.writeInt(preview == null ? 0 : preview);
        dest.writeString(consentString);

        dest.writeInt(campaignId == null ? 0 : campaignId);
        dest.writeString(gender.name());
        // Age travels as formatted text and is parsed again, so (30, 20) returns as (30, 0) and
        // (0, 25) as (25, 0).
        dest.writeString(age.format());

        dest.writeString(vastUrl);
        dest.writeString(usPrivacy);
        dest.writeString(userId);
    }

    public final static Parcelable.Creator<VastRequest> CREATOR = new Parcelable.Creator<VastRequest>() {

        // Reverses the 0-for-null encoding; a real 0 also comes back as null.
        private Integer toNullableInt(int value) {
            return (value == 0) ? null : value;
        }

        @Override
        public VastRequest createFromParcel(Parcel requestParcel) {
            // Rebuilding through the Builder applies the string caps and constructor defaults
            // again.
            Builder builder = new Builder();

            builder.setPlacementId(toNullableInt(requestParcel.readInt()));
            builder.setAdUnitId(toNullableInt(requestParcel.readInt()));

            builder.setServer(ServerConfig.fromBundle(requestParcel.readBundle()));
            builder.setPosition(AdPosition.valueOf(requestParcel.readString()));
            builder.setAdType(AdType.valueOf(requestParcel.readString()));

            builder.setAdsCount(toNullableInt(requestParcel.readInt()));
            builder.setMaxDuration(toNullableInt(requestParcel.readInt()));

            builder.setPreview(toNullableInt(requestParcel.readInt()));
            builder.setConsentString(requestParcel.readString());

            builder.setCampaignId(toNullableInt(requestParcel.readInt()));
            builder.setGender(Gender.valueOf(requestParcel.readString()));
            builder.setAge(AgeRange.parse(requestParcel.readString()));

            builder.setVastUrl(requestParcel.readString());
            builder.setUsPrivacy(requestParcel.readString());
            builder.setUserId(requestParcel.readString());

            return builder.build();
        }

        @Override
        public VastRequest[] newArray(int size) {
            return new VastRequest[size];
        }
    };

    /**
     * Every field starts null, and each setter returns this for chaining; each call to build makes
     * a new VastRequest.
     */
    public static class Builder {

        private Integer placementId, adUnitId;

        private ServerConfig server;
        private AdPosition position;
        private AdType adType;

        private Integer adsCount;
        private Integer maxDuration;

        private Integer preview;
        private String consentString;

        private Integer campaignId;
        private Gender gender;
        private AgeRange age;

        private String vastUrl;
        private String usPrivacy;
        private String userId;

        public Builder setPlacementId(Integer placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setAdUnitId(Integer adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setServer(ServerConfig server) {
            this.server = server;
            return this;
        }

        public Builder setPosition(AdPosition position) {
            this.position = position;
            return this;
        }

        public Builder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder setAdsCount(Integer adsCount) {
            this.adsCount = adsCount;
            return this;
        }

        public Builder setMaxDuration(Integer maxDuration) {
            this.maxDuration = maxDuration;
            return this;
        }

        public Builder setPreview(Integer preview) {
            this.preview = preview;
            return this;
        }

        public Builder setConsentString(String consentString) {
            // Keeps the first 768 characters, so a 1000-character string loses its last 232; null
            // passes through.
            if ((consentString != null ? consentString.length() : 0) > 768) {
                consentString = consentString.substring(0, 768);
            }
            this.consentString = consentString;
            return this;
        }

        public Builder setCampaignId(Integer campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setAge(AgeRange age) {
            this.age = age;
            return this;
        }

        public Builder setVastUrl(String vastUrl) {
            this.vastUrl = vastUrl;
            return this;
        }

        public Builder setUsPrivacy(String usPrivacy) {
            // Same 768-character cap as the consent string.
            if ((usPrivacy != null ? usPrivacy.length() : 0) > 768) {
                usPrivacy = usPrivacy.substring(0, 768);
            }
            this.usPrivacy = usPrivacy;
            return this;
        }

        public Builder setUserId(String userId) {
            // Caps at 32 characters, so a 40-character id keeps its first 32.
            if ((userId != null ? userId.length() : 0) > 32) {
                userId = userId.substring(0, 32);
            }
            this.userId = userId;
            return this;
        }

        /**
         * Fields left null here become defaults in the constructor, not in the Builder.
         */
        public VastRequest build() {
            return new VastRequest(
                this.placementId, this.adUnitId,
                this.server, this.position, this.adType,
                this.adsCount, this.maxDuration, this.preview,
                this.consentString,
                this.campaignId, this.gender, this.age,
                this.vastUrl,
                this.usPrivacy,
                this.userId
            );
        }
    }
}
