/*
 * Opens an email with a fixed address, subject and body, all read from string resources, through
 * IntentUtils.sendEmail.
 */
package com.garvaro;

import android.content.Context;
import android.content.res.Resources;

public class Email25685 {

    public void runIntent(Context context) {
        // The strings come from the application context's resources, while the caller's context is
        // still the one passed on.
        Resources res = context.getApplicationContext().getResources();

        IntentUtils.sendEmail(context,
                res.getString(R.string.Email25685_address),
                res.getString(R.string.Email25685_subject),
                res.getString(R.string.Email25685_text));
    }
}
