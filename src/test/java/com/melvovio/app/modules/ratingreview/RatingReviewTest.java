/*
 * Robolectric tests for RatingReviewFragment, hosted in TCActivity through the "clazz" extra with
 * item 42 and the rating arguments that open builds. submit sets the stars and the review text,
 * then clicks the fragment's menu item 777. alert waits for the app's CustomAlertDialog, because
 * the submit result arrives asynchronously. The tests check which views show for each argument
 * set, saving to the local "ratingreview" table and to the stub API's "ratings" rows, the activity
 * result, the moderation redirect to the ratings detail, and the refusals.
 */
package com.melvovio.app.modules.ratingreview;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.CustomAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingReviewTest {

    @Rule
    public final Screens.Api api = new Screens.Api();

    /** The rating screen of item 42 as TCActivity opens it, with its rating arguments. */
    private static TCActivity open(String type, boolean rating, boolean review, Intent extras) {
        // Test-specific extras are merged last, so they add to the common arguments and can
        // override them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class)
                .putExtra("clazz", RatingReviewFragment.class.getName()).putExtra("KEY_TYPE", type).putExtra("KEY_ID", "42")
                .putExtra("KEY_ALLOW_RATING", rating).putExtra("KEY_ALLOW_REVIEW", review).putExtra("KEY_NAME", "Ann Marie Smith")
                .putExtras(extras);
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        // Runs the posted main-thread work so the fragment's views are settled before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void submit(TCActivity activity, float stars, String review) {
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) activity.findViewById(R.id.et_review)).setText(review);
        // Clicks the menu item with id 777, which the fragment adds and which the first test
        // checks is in the toolbar menu.
        shadowOf(activity).clickMenuItem(777);
    }

    private static AlertDialog alert() {
        // An earlier or different dialog may be the latest one, so only a CustomAlertDialog ends
        // the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof CustomAlertDialog);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStarsReviewAnonymousToggleAndProfileCard() {
        // Type "3" with anonymous posting allowed shows the profile card and the anonymous toggle;
        // the title view stays hidden.
        TCActivity activity = open("3", true, true, new Intent().putExtra("KEY_ALLOW_ANONYMOUS", true)
                .putExtra("KEY_FUNCTION", "Engineer").putExtra("KEY_COMPANY", "Acme"));

        for (int id : new int[]{R.id.ratingBar, R.id.tv_rating, R.id.et_review, R.id.tv_post_anonymously, R.id.view_user_profile, R.id.tv_initial}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.tv_rating_title).getVisibility());
        // The initials take the first letters of the first and last words of KEY_NAME and skip the
        // middle word.
        assertEquals("AS", text(activity, R.id.tv_initial));
        assertEquals("Ann Marie Smith", text(activity, R.id.tv_name));
        // KEY_FUNCTION and KEY_COMPANY are joined with ", ".
        assertEquals("Engineer, Acme", text(activity, R.id.tv_description));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(777));
        View anonymous = activity.findViewById(R.id.iv_post_anonymously);
        // Each click flips the selected state, so two clicks bring it back to unselected.
        anonymous.performClick();
        assertTrue(anonymous.isSelected());
        anonymous.performClick();
        assertFalse(anonymous.isSelected());
    }

    @Test
    public void titleForType2PictureWhenGivenAndClosingWithNothingAllowed() {
        // Type "2" shows KEY_NAME as the title instead of the profile card.
        TCActivity session = open("2", true, false, new Intent());
        assertEquals("Ann Marie Smith", text(session, R.id.tv_rating_title));
        assertEquals(View.GONE, session.findViewById(R.id.view_user_profile).getVisibility());

        // The image URL points at the stub's /images/ path, built by replacing "/api/" in its base
        // URL; when a picture is given the initials are hidden and the image loads asynchronously.
        TCActivity speaker = open("3", true, false, new Intent().putExtra("KEY_IMAGE_URL", api.server.url().replace("/api/", "/images/event-splash.png")));
        assertEquals(View.GONE, speaker.findViewById(R.id.tv_initial).getVisibility());
        waitFor(() -> ((ImageView) speaker.findViewById(R.id.iv_profile_picture)).getDrawable() != null);

        // With neither rating nor review allowed, the screen finishes as soon as it opens.
        assertTrue(open("3", false, false, new Intent()).isFinishing());
    }

    @Test
    public void submitThanksOkSavesAndClosesWithResultAndASecondIsAlreadyRated() throws Exception {
        int saved = MelvovioDatabase.countAll("ratingreview");
        TCActivity activity = open("3", true, true, new Intent());
        submit(activity, 4, "Great talk");
        AlertDialog thanks = alert();
        assertEquals(LocalizationManager.get("rating_alert_title_thanks"), shadowOf(thanks).getTitle());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The float rating 4 is stored locally as the text "4.0".
        assertEquals("4.0", MelvovioDatabase.queryFirstByKey("ratingreview", "itemid", "42").get("rating"));
        assertEquals("Great talk", api.server.rows("ratings").getJSONObject(0).getString("review"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3", shadowOf(activity).getResultIntent().getStringExtra("KEY_TYPE"));
        assertTrue(activity.isFinishing());

        // Clears the recorded dialogs so the checks below cannot see the thanks dialog of the
        // first submission.
        ShadowAlertDialog.reset();
        TCActivity again = open("3", true, true, new Intent());
        submit(again, 2, "");
        // Rating the same item again finishes the screen with an already-rated toast and
        // RESULT_OK, without showing a dialog, posting a second row or saving a second local row.
        waitFor(again::isFinishing);
        assertEquals(LocalizationManager.get("rating_alert_message_already_rated"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof CustomAlertDialog);
        assertEquals(1, api.server.rows("ratings").length());
        assertEquals(saved + 1, MelvovioDatabase.countAll("ratingreview"));
    }

    @Test
    public void moderatedSubmitOkOpensTheRatingsDetail() throws Exception {
        int saved = MelvovioDatabase.countAll("ratingreview");
        // With moderation on, the rating is posted but not saved locally, which is why the local
        // count stays unchanged below.
        TCActivity activity = open("3", true, false, new Intent().putExtra("KEY_MODERATION", true).putExtra("KEY_SHOW_DETAIL", true));
        submit(activity, 5, "");
        AlertDialog moderation = alert();
        assertEquals(LocalizationManager.get("rating_alert_title_moderation"), shadowOf(moderation).getTitle());
        moderation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigation.RATINGS_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("42", detail.getStringExtra("KEY_ID"));
        assertEquals(saved, MelvovioDatabase.countAll("ratingreview"));
        assertTrue(activity.isFinishing());
        // The detail intent is launched for real to check that it resolves to a module screen
        // titled with KEY_NAME.
        TCActivity detailScreen = Robolectric.buildActivity(TCActivity.class, detail).setup().get();
        assertTrue(screen(detailScreen) instanceof TCActivity.ModuleScreen);
        assertEquals("Ann Marie Smith", detailScreen.getTitle().toString());
    }

    @Test
    public void offlineNoStarsEmptyReviewAndNoAnswerAreRefused() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TCActivity activity = open("3", true, true, new Intent());
        submit(activity, 4, "Great talk");
        // Offline submission is refused with the error dialog before anything is sent.
        assertEquals(LocalizationManager.get("general_alert_title_error"), shadowOf(alert()).getTitle());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With rating allowed, zero stars are refused with an invalid-rating toast even though a
        // review is given.
        submit(activity, 0, "Great talk");
        assertEquals(LocalizationManager.get("rating_error_invalid_rating"), ShadowToast.getTextOfLatestToast());
        // When only a review is allowed, zero stars pass, but an empty review is refused.
        TCActivity reviewOnly = open("3", false, true, new Intent());
        submit(reviewOnly, 0, "");
        assertEquals(LocalizationManager.get("rating_error_please_enter_review"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api.server.rows("ratings").length());

        // With the server down, a valid review-only submission shows the generic error toast and
        // leaves the screen open so the user can retry.
        api.server.stop();
        submit(reviewOnly, 0, "Great talk");
        waitFor(() -> LocalizationManager.get("general_alert_message_something_wrong").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reviewOnly.isFinishing());
    }
}
