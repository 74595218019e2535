package com.tornerex.j_feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tornerex.j_tube.BuildConfig;

public class J_GooglePlayerHelper {

    /**
     * Opens the app's page in the Play Store app, or on the web where no store app answers.
     */
    public static void goToGooglePlay(Activity activity, String packageId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    /**
     * Asks to update this app from Google Play now or later.
     */
    public static class updateDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setTitle("Update")
                    .setMessage("A new version is available on Google Play.")
                    .setPositiveButton("Update now", (dialog, which) ->
                            goToGooglePlay(requireActivity(), BuildConfig.APPLICATION_ID))
                    .setNegativeButton("Later", null)
                    .create();
        }
    }
}
