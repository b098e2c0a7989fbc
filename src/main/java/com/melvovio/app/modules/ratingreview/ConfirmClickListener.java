/*
 * Handles the OK button of the rating result alert. It dismisses the dialog, then either opens the
 * item's detail screen or passes the current rating and review to submitRating. Finally it returns
 * RESULT_OK with the item type and closes the fragment.
 */
package com.melvovio.app.modules.ratingreview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvovio.app.views.CustomAlertDialog;

class ConfirmClickListener implements CustomAlertDialog.IPositiveButtonClickListener {

    final RatingReviewFragment fragment;

    ConfirmClickListener(RatingReviewFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onPositiveButtonClick(View button, CustomAlertDialog dialog) {
        dialog.dismiss();
        if (fragment.showDetail) {
            fragment.openDetail();
        } else {
            fragment.submitRating(fragment.type, fragment.itemId, fragment.ratingBar.getRating(), fragment.reviewInput.getText().toString());
        }
        Intent data = new Intent();
        data.putExtra("KEY_TYPE", fragment.type);
        fragment.setResult(Activity.RESULT_OK, data);
        fragment.close();
    }
}
