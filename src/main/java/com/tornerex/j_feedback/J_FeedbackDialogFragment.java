package com.tornerex.j_feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tornerex.j_tube.BuildConfig;

/**
 * Asks for a rating or feedback once a download has finished. Either answer clears the mark.
 */
public class J_FeedbackDialogFragment extends DialogFragment {
    private static final String PREFS = "feedback";
    private static final String KEY_DUE = "due";

    public static boolean isShowFeedbackDialog(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DUE, false);
    }

    public static void setShowFeedbackDialog(Context context, boolean due) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DUE, due).apply();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Enjoying the app?")
                .setMessage("Rate us on Google Play or tell us what to improve.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    setShowFeedbackDialog(requireContext(), false);
                    J_GooglePlayerHelper.goToGooglePlay(requireActivity(), BuildConfig.APPLICATION_ID);
                })
                .setNegativeButton("Feedback", (dialog, which) -> {
                    setShowFeedbackDialog(requireContext(), false);
                    startActivity(new Intent(requireContext(), J_FeedbackActivity.class));
                })
                .create();
    }
}
