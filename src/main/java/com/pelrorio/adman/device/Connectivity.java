/*
 * Reads audio and network state from Android system services and reduces each to an enum constant.
 * getAudioRoute picks a single output route, and getNetworkType sorts the active connection into
 * Wi‑Fi, a mobile generation or unknown. Both methods are static and keep no state. They need only
 * a Context for the service lookup, and return NONE instead of null when a service or connection
 * is missing.
 */
package com.pelrorio.adman.device;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class Connectivity {
    /**
     * Probes in a fixed order and keeps the first hit: wired headset, A2DP, SCO, the API 23+
     * output list, then speakerphone. Each later probe runs only while route is still NONE.
     */
    public static AudioRoute getAudioRoute(Context context) {
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(manager == null) {
            return AudioRoute.NONE;
        }

        AudioRoute route = AudioRoute.NONE;

        // ICE_CREAM_SANDWICH_MR1 is API 15, so this flag is read only up to API 15; otherwise
        // wired outputs are found only through the API 23+ device list.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if(manager.isWiredHeadsetOn()) {
                route = AudioRoute.WIRED_HEADSET;
            }
        }

        // Below API 23 the A2DP flag is read here; from API 23 A2DP comes from the device list
        // instead.
        if(route == AudioRoute.NONE && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if(manager.isBluetoothA2dpOn()) {
                route = AudioRoute.BLUETOOTH_A2DP;
            }
        }

        if(route == AudioRoute.NONE) {
            if(manager.isBluetoothScoOn()) {
                route = AudioRoute.BLUETOOTH_SCO;
            }
        }

        if(route == AudioRoute.NONE && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            List<AudioRoute> list = new ArrayList<>();
            for(int i = 0; i < devices.length; i++) {
                if(devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    list.add(AudioRoute.WIRED_HEADSET);
                } else if(devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    list.add(AudioRoute.WIRED_HEADPHONES);
                } else if(devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // Bluetooth goes to index 0 and wired types are appended, so list.get(0)
                    // prefers Bluetooth: outputs [TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_A2DP] give
                    // [BLUETOOTH_A2DP, WIRED_HEADSET]. Of several Bluetooth outputs the last
                    // listed wins, of several wired ones the first listed wins, and other output
                    // types are ignored.
                    list.add(0, AudioRoute.BLUETOOTH_A2DP);
                } else if(devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    list.add(0, AudioRoute.BLUETOOTH_SCO);
                }
            }

            if(list.size() > 0) {
                route = list.get(0);
            }
        }

        // Speakerphone is reported only when every other probe found nothing.
        if(route == AudioRoute.NONE) {
            if(manager.isSpeakerphoneOn()) {
                return AudioRoute.SPEAKER_PHONE;
            }
        }

        return route;
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) {
            return NetworkType.NONE;
        }

        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network and one that is not connected both count as NONE.
        if(info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }

        if(info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS: {
                    return NetworkType.II_G;
                }
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                    return NetworkType.III_G;
                }
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN is grouped with LTE and reported as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: { // LTE carrier aggregation, hidden in the public SDK
                    return NetworkType.IV_G;
                }
                default: {
                    return NetworkType.UNKNOWN;
                }
            }
        }

        // A connected network that is neither Wi‑Fi nor mobile, like a mobile subtype not listed
        // above, gives UNKNOWN.
        return NetworkType.UNKNOWN;
    }

    public enum NetworkType {
        NONE(""), WIFI("wifi"), II_G("2g"), III_G("3g"), IV_G("4g"), V_G("5g"), UNKNOWN("unk");

        public final String label;

        NetworkType(String label) {
            this.label = label;
        }
    }

    public enum AudioRoute {
        NONE(""),
        SPEAKER_PHONE("speakerphone"),
        BLUETOOTH_A2DP("bluetootha2dp"),
        BLUETOOTH_SCO("bluetoothsco"),
        WIRED_HEADSET("wiredheadset"),
        WIRED_HEADPHONES("wiredheadphones");

        public final String label;

        AudioRoute(String label) {
            this.label = label;
        }
    }
}
