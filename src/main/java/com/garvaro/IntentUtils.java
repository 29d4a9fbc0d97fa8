/*
 * Opens an email composer for one recipient, with subject and body extras. A context that is not
 * an Activity gets FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity from
 * outside one.
 */
package com.garvaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts common intents.
 */
final class IntentUtils {

    private IntentUtils() {
    }

    static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
