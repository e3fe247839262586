/*
 * Builds view, dial and SMS intents from strings and starts them. Every start goes through
 * startNewTask, which adds the new-task flag needed when the context is not an activity. openUrl
 * simply calls openLink.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the link, phone and SMS actions. The create methods give the bare intent, for
 * starting from an activity; the others start it from any context, in a new task.
 */
public class IntentUtils {
    public static void openUrl(Context context, String url) {
        openLink(context, url);
    }

    public static Intent createLinkIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static void openLink(Context context, String url) {
        startNewTask(context, createLinkIntent(url));
    }

    /**
     * Opens the dialer with the number filled in; nothing is called without the user.
     */
    public static Intent createCallIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }

    public static void call(Context context, String phone) {
        startNewTask(context, createCallIntent(phone));
    }

    /**
     * phone[0] is the number and phone[1], when present, the message text.
     */
    public static Intent createSmsIntent(String[] phone) {
        // phone must hold at least one element, or phone[0] throws; with one element the message
        // starts empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone[0]));
        if (phone.length > 1) {
            // sms_body is the extra that messaging apps read as the prefilled text.
            intent.putExtra("sms_body", phone[1]);
        }
        return intent;
    }

    public static void sendSms(Context context, String[] phone) {
        startNewTask(context, createSmsIntent(phone));
    }

    private static void startNewTask(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs this flag, or startActivity
        // throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app handles the intent, this throws ActivityNotFoundException.
        context.startActivity(intent);
    }
}
