/*
 * Reports live-statistics actions to the stats server of a request's ServerConfig. buildParams
 * gathers placement, slot, ad, device ids, platform versions and permission flags. sendAction
 * joins them as key=value pairs, Base64-encodes and URL-encodes the string, and sends it as the
 * single v parameter of a GET to statServer/live/<action>. Outcomes are only logged.
 */
package com.pelrorio.adman.statistic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.http.Callback;
import app.http.Request;
import app.model.AdElement;
import app.model.VastInlineAd;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.ServerConfig;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.VastRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class LiveTracker extends Request<Void> {

    /**
     * Shared callback that only logs; failed sends are not retried.
     */
    protected final static Callback<Void> LOG_CALLBACK = new Callback<Void>() {
        @Override
        public void onSuccess(Void response) {
            Log.d("adman.live", "ok");
        }

        @Override
        public void onError(Throwable error) {
            Log.e("adman.live", "fail: " + error.getMessage());
        }
    };

    /**
     * Null ids are left out instead of sent empty. tag.position and tag.adType must be non-null.
     * With no current ad, the id of the first loaded ad is used.
     */
    protected Map<String, String> buildParams(AdmanApi adman, VastRequest tag) {
        final Map<String, String> params = new HashMap<>();

        if (tag.placementId != null) {
            params.put("site_id", tag.placementId.toString());
        }

        if(tag.adUnitId != null) {
            params.put("player_id", tag.adUnitId.toString());
        }
        params.put("slot", tag.position.code);
        params.put("type", tag.adType.code);

        AdElement ad = adman.getCurrentAd();
        if (ad == null) {
            List<VastInlineAd> ads = adman.getAds();
            ad = ads != null && ads.size() > 0 ? ads.get(0) : null;
        }

        if (ad != null) {
            params.put("ad_id", ad.id);
        }

        UserId uid = adman.getUserId();
        if (uid != null) {
            if (null != uid.advertisingId) {
                params.put("advertising_id", uid.advertisingId);
            }
            if (null != uid.androidId) {
                params.put("android_id", uid.androidId);
            }
            if (null != uid.deviceId) {
                params.put("device_id", uid.deviceId);
            }
        }

        params.put("platform", "android");
        params.put("platform.version", Build.VERSION.RELEASE);
        params.put("sdk.version", adman.getVersion());

        // Permission flags are sent as 1 only when granted and are omitted otherwise.
        if (adman.getContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            params.put("microphone", "1");
        }

        if (adman.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            params.put("calendar", "1");
        }

        return params;
    }

    public void sendAction(AdmanApi adman, final VastRequest tag, String action) {
        final Map<String, String> params = buildParams(adman, tag);
        final StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> e : params.entrySet()) {
            // Values are not escaped here, since the Base64 and URL encoding below protect the
            // whole string. HashMap iteration leaves the pair order unspecified.
            builder.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        // Drops the trailing separator, so a=1&b=2& becomes a=1&b=2.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        byte[] buffer = builder.toString().getBytes();
        // Base64.DEFAULT wraps long output and ends with a newline; URLEncoder then
        // percent-encodes those newlines along with any +, / and = characters.
        String encoded = Base64.encodeToString(buffer, Base64.DEFAULT);

        try {
            String e = URLEncoder.encode(encoded, "utf-8");

            ServerConfig config = tag.server;
            Log.d("adman.live", "SendAction: " + action + " : " + config.getName());

            getAsync(config.statServer + "/live/" + action + "?v=" + e, LOG_CALLBACK);
        } catch (UnsupportedEncodingException exc) {
            LOG_CALLBACK.onError(exc);
        }
    }

    public void sendEvent(AdmanApi adman, String action) {
        // Uses adman's current request as the tag, so its server and placement are the ones
        // reported.
        sendAction(adman, adman.getRequest(), action);
    }

    /**
     * Only logs the status code and closes the response; this override never calls callback.
     */
    @Override
    protected void handleResponse(Response response, Callback<Void> callback) {
        Log.d("adman.live", "onResponse code: " + response.code());
        if (response != null) {
            response.close();
        }
    }

}
