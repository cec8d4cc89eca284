// Stand-in for the BaseGameUtils helper of Google's game samples (not served here): starts a
// sign-in resolution, or shows the error in a dialog.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /**
     * Starts the resolution of the failure for result and says true; with no resolution it shows
     * the message in a dialog and says false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            result.startResolutionForResult(activity, requestCode);
            return true;
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /** Shows the error of an activity result in a dialog. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            int errorDescription) {
        // Ignores requestCode and actResp and always shows errorDescription; the sample helper
        // picks its message from actResp.
        showAlert(activity, activity.getString(errorDescription));
    }

    static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).show();
    }
}
