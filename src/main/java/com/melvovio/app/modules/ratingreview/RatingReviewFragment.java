/*
 * Shows a screen where the user rates and/or reviews one item, configured entirely from fragment
 * arguments, and posts the result in the background. onViewCreated reads the arguments, closes the
 * fragment when they are missing or allow neither rating nor review, and reveals and themes only
 * the enabled widgets. The Submit menu action runs submit, which validates the input and starts a
 * RatingReviewTask. The task shows a progress dialog, calls executeRequest off the main thread and
 * hands the returned TCObject to showResult. A success result opens an alert whose OK button,
 * through ConfirmClickListener, finishes the flow using the package-visible type, itemId,
 * showDetail, ratingBar and reviewInput fields.
 */
package com.melvovio.app.modules.ratingreview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.IconUtil;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.NetworkUtil;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class RatingReviewFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Menu item id for the Submit action; onCreateOptionsMenu adds it and onOptionsItemSelected
     * matches it.
     */
    private static final int ACTION_SUBMIT_RATING = 777;

    private boolean allowRating, allowReview, allowAnonymous, showReview, showRating, moderation;
    /**
     * Package-visible so ConfirmClickListener can read them; set from the KEY_TYPE and KEY_ID
     * arguments in onViewCreated, and both must be non-empty or the fragment closes.
     */
    String type, itemId;
    boolean showDetail;

    /**
     * Profile values kept for openDetail; imageUrl, jobFunction and company are only read from the
     * arguments when type is not "2", so they stay null otherwise.
     */
    private String userName, imageUrl, jobFunction, company;

    /**
     * Read by ConfirmClickListener and executeRequest; both views are looked up in onViewCreated
     * even when they stay hidden.
     */
    RatingBar ratingBar;
    EditText reviewInput;
    private ProgressDialog progressDialog;
    private RatingReviewTask ratingTask;
    private ImageView anonymousToggle;
    /**
     * Only assigned when rating is allowed, which is why onRatingChanged checks it for null.
     */
    private TextView ratingLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String moduleTitle = FeatureFlags.getModuleTitle("106", AppSettings.getInstance().getAppId());
        Analytics.Tracker.track("launcher", moduleTitle, "RatingReview");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);


        // itemId is already filled here because onViewCreated runs before onActivityCreated in the
        // fragment lifecycle.
        FragmentHelper.apply(this, FragmentHelper.build("106", "detail", itemId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments nothing can be configured, so the fragment closes before any view
        // field is assigned.
        if (getArguments() == null) {
            close();
            return;
        }
        setHasOptionsMenu(true);
        type = getArguments().getString("KEY_TYPE", "");
        itemId = getArguments().getString("KEY_ID", "");


        allowRating = getArguments().getBoolean("KEY_ALLOW_RATING", false);
        allowReview = getArguments().getBoolean("KEY_ALLOW_REVIEW", false);
        showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);
        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        allowAnonymous = getArguments().getBoolean("KEY_ALLOW_ANONYMOUS", false);

        // A screen that allows neither a rating nor a review has nothing to submit, so it closes;
        // moderation and showDetail are only read after this check.
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(itemId) || (allowRating == false && allowReview == false)) {
            close();
            return;
        }
        moderation = getArguments().getBoolean("KEY_MODERATION", false);
        showDetail = getArguments().getBoolean("KEY_SHOW_DETAIL", false);
        int textColor = ThemeColors.getColor("textcolor");

        ratingBar = view.findViewById(R.id.ratingBar);
        reviewInput = view.findViewById(R.id.et_review);
        anonymousToggle = view.findViewById(R.id.iv_post_anonymously);

        // Drops the first two hex digits, the alpha byte, leaving RGB so a new alpha can be
        // prefixed: 0xFF333333 becomes "ff333333", then "333333", and "#1A" plus that gives the
        // same color at about 10% opacity.
        String alpha = Integer.toHexString(textColor).substring(2);

        if (allowRating) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingLabel = view.findViewById(R.id.tv_rating);
            // Faint version of the text color, used for the label background and the star layers.
            int tintColor = Color.parseColor("#1A" + alpha);
            ratingLabel.setBackgroundColor(tintColor);
            ratingLabel.setTextColor(textColor);
            ratingLabel.setVisibility(View.VISIBLE);
            ratingLabel.setText(String.format(LocalizationManager.get("rating_label_stars_android"), "0"));
            ratingBar.setOnRatingBarChangeListener(this);

            // The progress drawable is cast to LayerDrawable so each layer can be tinted
            // separately: the third layer (index 2) gets the action overlay color with SRC_ATOP,
            // and every other layer gets the faint text tint with SRC_IN.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int stateCount = stars.getNumberOfLayers();

            // Adjust color of the star
            for (int i = 0; i < stateCount; ++i) {
                Drawable star = stars.getDrawable(i);

                if (i == 2) {
                    star.setColorFilter(ThemeColors.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else {
                    star.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }

            // Only above API level M (23) is the private AbsSeekBar field mTouchProgressOffset set
            // to 0.3 by reflection; if the field is absent or inaccessible, the stack trace is
            // printed and the bar keeps its default behavior.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                try {
                    Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                    field.setAccessible(true);
                    field.set(ratingBar, 0.3f);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        if (allowReview) {
            TextView labelReview = view.findViewById(R.id.tv_label_review);
            labelReview.setVisibility(View.VISIBLE);
            labelReview.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
            labelReview.setText(LocalizationManager.get("rating_label_review"));
            labelReview.setTextColor(ThemeColors.getColor("separatorTextColor"));
            reviewInput.setVisibility(View.VISIBLE);
            reviewInput.setHint(LocalizationManager.get("rating_placeholder_review"));
        }

        if (allowAnonymous) {
            // Same RGB as the text color with alpha B2 (178 of 255, about 70%), used for the
            // anonymous-posting label.
            int darkerAlphaColor = Color.parseColor("#B2" + alpha);
            View anonymousLayout = view.findViewById(R.id.view_separator);
            anonymousLayout.setVisibility(View.VISIBLE);

            TextView tvPostAnonymouslyText = view.findViewById(R.id.tv_post_anonymously);
            tvPostAnonymouslyText.setVisibility(View.VISIBLE);
            tvPostAnonymouslyText.setTextColor(darkerAlphaColor);
            String postAnonymously = LocalizationManager.get("rating_checkbox_anonymous");
            tvPostAnonymouslyText.setText(postAnonymously);

            anonymousToggle.setVisibility(View.VISIBLE);
            anonymousToggle.setContentDescription(postAnonymously);
            // onClick flips the toggle's selected state, which executeRequest sends as the
            // anonymous flag.
            anonymousToggle.setOnClickListener(this);
        }

        // Type "2" shows only a title holding KEY_NAME; every other type shows the profile block
        // with picture or initials, name and description.
        if ("2".equals(type)) {
            View userProfileView = view.findViewById(R.id.view_user_profile);
            userProfileView.setVisibility(View.GONE);

            TextView ratingTitle = view.findViewById(R.id.tv_rating_title);
            ratingTitle.setVisibility(View.VISIBLE);

            userName = getArguments().getString("KEY_NAME", "");
            ratingTitle.setText(userName);
        } else {
            TextView ratingTitle = view.findViewById(R.id.tv_rating_title);
            ratingTitle.setVisibility(View.GONE);

            View userProfileView = view.findViewById(R.id.view_user_profile);
            userProfileView.setVisibility(View.VISIBLE);

            imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            userName = getArguments().getString("KEY_NAME", "");

            // Without an image URL the initials view replaces the picture; its text is only set
            // when a name is present.
            if (StringUtils.isEmpty(imageUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(userName)) {
                    TextView userInitials = view.findViewById(R.id.tv_initial);
                    userInitials.setText(DisplayUtils.getInitials(userName));
                }
            } else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                ImageView ivProfilePicture = view.findViewById(R.id.iv_profile_picture);
                ImageLoader.load(ivProfilePicture, imageUrl);
            }

            if (StringUtils.isEmpty(userName)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            } else {
                TextView nameView = view.findViewById(R.id.tv_name);
                nameView.setText(userName);
            }
            // Joins job function and company with ", " only when both are present: "Designer" and
            // "Studio" give "Designer, Studio", one alone gives just that value, and neither hides
            // the description.
            StringBuilder sb = new StringBuilder();
            jobFunction = getArguments().getString("KEY_FUNCTION", "");
            if (!StringUtils.isEmpty(jobFunction)) {
                sb.append(jobFunction);
            }

            company = getArguments().getString("KEY_COMPANY", "");
            if (!StringUtils.isEmpty(company)) {
                if (!StringUtils.isEmpty(sb.toString())) {
                    sb.append(", ");
                }
                sb.append(company);
            }
            if (StringUtils.isEmpty(sb.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            } else {
                TextView desc = view.findViewById(R.id.tv_description);
                desc.setText(sb);
            }
        }

        // Runs for every type and even when the toggle is hidden; a hidden toggle has no click
        // listener, so it always posts as not anonymous.
        anonymousToggle.setSelected(false);

        IconUtil.applyStyle((ViewGroup) view);
        // Keeps the keyboard closed when the screen opens, even with the review field visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Submit item triggers submit; the call still falls through to the superclass, whose
        // return value is passed on.
        switch (item.getItemId()) {
            case ACTION_SUBMIT_RATING:
                submit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_rating_review, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // SHOW_AS_ACTION_ALWAYS keeps Submit in the action bar rather than the overflow menu.
        menu.add(0, ACTION_SUBMIT_RATING, 0, LocalizationManager.get("rating_action_submit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


    }

    /**
     * Checks connectivity first, then validates. With rating allowed, the stars must be above
     * zero; a review is required only when rating is not allowed, so with both allowed an empty
     * review still passes.
     */
    private void submit() {
        if (!NetworkUtil.isConnected(getContext())) {
            showConnectionError();
            return;
        }

        if (allowRating && ratingBar.getRating() <= 0) {
            Toast.makeText(getContext(), LocalizationManager.get("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            return;
        } else if (!allowRating && allowReview && StringUtils.isEmpty(reviewInput.getText().toString())) {
            Toast.makeText(getContext(), LocalizationManager.get("rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancels a task still running from an earlier tap; a cancelled task ends in onCancelled,
        // so only the newest task delivers its result to showResult.
        if (ratingTask != null) {
            ratingTask.cancel(true);
            ratingTask = null;
        }

        ratingTask = new RatingReviewTask(this);
        ratingTask.execute();
    }

    /**
     * Called from ConfirmClickListener when no detail screen is shown; hands the current values to
     * RatingReviewRequest.saveRating with the application context and the app id.
     */
    void submitRating(String type, String itemId, float rating, String review) {

        RatingReviewRequest ratingRequest = new RatingReviewRequest();
        ratingRequest.saveRating(getContext()
                        .getApplicationContext(), type, itemId,
                AppSettings.getInstance()
                        .getAppId(), rating, review);
    }

    /**
     * Non-cancelable alert whose OK button runs ConfirmClickListener, which finishes the flow with
     * RESULT_OK.
     */
    private void showAlert(String title, String message) {
        DialogHelper.showAlert(getActivity(), false, title, message, LocalizationManager.get("general_alert_button_ok"), new ConfirmClickListener(this));
    }

    /**
     * Maps the task result to UI: null, a missing KEY_STATUS or an unknown status show a generic
     * error toast and keep the screen open; STATUS_SUCCESS shows the moderation or thank-you alert
     * depending on the moderation argument.
     */
    private void showResult(TCObject result) {
        if (result == null) {
            Toast.makeText(getContext(), LocalizationManager.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.has("KEY_STATUS")) {
            if ("STATUS_SUCCESS".equals(result.get("KEY_STATUS"))) {
                if (moderation) {
                    showAlert(LocalizationManager.get("rating_alert_title_moderation"), LocalizationManager.get("rating_alert_message_moderation"));
                } else {
                    showAlert(LocalizationManager.get("rating_alert_title_thanks"), LocalizationManager.get("rating_alert_message_thanks"));
                }
            } else if ("STATUS_FAILED".equals(result.get("KEY_STATUS"))) {
                // An already-rated item is treated like a completed submission: it may open the
                // detail screen, then returns RESULT_OK with the type as ConfirmClickListener
                // does, but without an alert.
                if ("ERROR_ALREADY_RATED".equals(result.getOrDefault("KEY_ERROR", ""))) {
                    Toast.makeText(getContext(), LocalizationManager.get("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();

                    if (showDetail) {
                        openDetail();
                    }

                    Intent data = new Intent();
                    data.putExtra("KEY_TYPE", type);
                    setResult(Activity.RESULT_OK, data);
                    close();
                } else {
                    Toast.makeText(getContext(), LocalizationManager.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), LocalizationManager.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), LocalizationManager.get("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the task's background thread and reads the rating, review text and toggle state as
     * they are at that moment, sending them together with the allow flags.
     */
    private TCObject executeRequest() {
        RatingReviewRequest review = new RatingReviewRequest();
        return review.postRatingReview(getContext().getApplicationContext(), type, itemId, allowRating, allowReview, allowAnonymous, ratingBar.getRating(), reviewInput.getText().toString(), anonymousToggle.isSelected());
    }

    final void close() {
        Navigation.close(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the progress dialog and cancels the task so its callbacks do no further work here;
        // cancellation leads to onCancelled instead of onPostExecute.
        hideProgress();
        if (ratingTask != null) {
            ratingTask.cancel(true);
            ratingTask = null;
        }
    }

    /**
     * Opens the detail screen with the stored profile fields and the show and allow flags; for
     * type "2" the image URL, company and job function are null.
     */
    final void openDetail() {
        RatingReviewRequest detailRequest = new RatingReviewRequest();
        detailRequest.openDetail(getActivity(), type, itemId, userName, showRating, showReview, imageUrl, company, jobFunction, allowRating, allowReview);
    }

    /**
     * Reuses the existing dialog and returns early if it is already showing, so repeated calls do
     * not stack dialogs; the user cannot dismiss it while the request runs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        } else if (progressDialog.isShowing()) {
            return;
        }

        progressDialog.setMessage(LocalizationManager.get("photosharer_alert_message_uploading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Clears the field after dismissing, so the next showProgress builds a fresh dialog from
     * getActivity().
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showConnectionError() {
        DialogHelper.showAlert(getContext(), false,
                LocalizationManager.get("general_alert_title_error"),
                LocalizationManager.get("general_alert_message_please_check_your_connection"));
    }

    /**
     * Holds the fragment only through a WeakReference so a pending request does not keep it alive;
     * every callback returns without work once the fragment has been collected, and doInBackground
     * then yields null.
     */
    private static class RatingReviewTask extends AsyncTask<Void, Void, TCObject> {
        private WeakReference<RatingReviewFragment> fragment;

        public RatingReviewTask(RatingReviewFragment fragment) {
            super();
            this.fragment = new WeakReference<>(fragment);
        }

        /**
         * Hides the progress dialog on cancellation, because onPostExecute is then skipped.
         */
        @Override
        protected void onCancelled(TCObject result) {
            super.onCancelled(result);

            if (fragment.get() == null) {
                return;
            }

            fragment.get().hideProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragment.get() == null) {
                return;
            }

            fragment.get().showProgress();
        }

        @Override
        protected TCObject doInBackground(Void... params) {
            if (fragment.get() == null) {
                return null;
            }

            return fragment.get().executeRequest();
        }

        /**
         * Runs on the main thread: hides the progress dialog first, then lets showResult show the
         * alert or toast.
         */
        @Override
        protected void onPostExecute(TCObject result) {
            super.onPostExecute(result);

            if (fragment.get() == null) {
                return;
            }

            fragment.get().hideProgress();
            fragment.get().showResult(result);
        }
    }

    /**
     * Toggles the anonymous checkbox: the selected state carries the value, and the icon switches
     * between an unchecked drawable and a check tinted with the action overlay color.
     */
    @Override
    public void onClick(View v) {
        if (R.id.iv_post_anonymously == v.getId()) {
            if (v.isSelected()) {
                v.setSelected(false);
                anonymousToggle.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_uncheck));
            } else {
                v.setSelected(true);
                anonymousToggle.setImageDrawable(IconUtil.getTintedDrawable(v.getContext(), R.drawable.ic_check, ThemeColors.getColor("actionImageOverlayColor")));
            }
        }
    }

    /**
     * Any value below 1 shows the invalid-rating toast, and the label is reset only when the
     * rating is exactly 0; from 1 up the label shows the rating rounded by Math.round, so 3.5
     * becomes 4.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (1 > rating) {
            Toast.makeText(getContext(), LocalizationManager.get("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();

            if(ratingLabel != null && rating==0.0) {
                String message = LocalizationManager.get("rating_label_stars_android");
                ratingLabel.setText(String.format(message, Math.round(rating)));
            }
        } else if(ratingLabel != null) {
            String message = LocalizationManager.get("rating_label_stars_android");
            ratingLabel.setText(String.format(message, Math.round(rating)));
        }
    }
}
