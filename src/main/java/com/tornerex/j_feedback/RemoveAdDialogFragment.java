package com.tornerex.j_feedback;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tornerex.j_tube.J_App;

/**
 * Offers the ad-free promoted app on Google Play.
 */
public class RemoveAdDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Remove ads")
                .setMessage("Get the ad-free version on Google Play.")
                .setPositiveButton("Get it", (dialog, which) -> {
                    String promotionID = J_App.getFreeMusic().getPromotionID();
                    if (TextUtils.isEmpty(promotionID)) promotionID = "com.video.downloader.eopiu";
                    J_GooglePlayerHelper.goToGooglePlay(requireActivity(), promotionID);
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
