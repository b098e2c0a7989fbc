package com.melvovio.app.modules.ratingreview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.request.CommonParams;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends a rating or review of an item, keeps it on the device, and opens an item's ratings.
 */
public class RatingReviewRequest {

    /**
     * Posts what the screen allows (stars, review, anonymous flag). The result's KEY_STATUS is
     * STATUS_SUCCESS, or STATUS_FAILED with the server's KEY_ERROR (ERROR_ALREADY_RATED for an
     * item the user has rated before); null when no answer came.
     */
    public TCObject postRatingReview(Context app, String type, String itemId, boolean allowRating, boolean allowReview,
                                        boolean allowAnonymous, float rating, String review, boolean anonymous) {
        List<NameValuePair> params = CommonParams.get(app);
        params.add(new BasicNameValuePair("appid", AppConfig.appId));
        params.add(new BasicNameValuePair("deviceid", DeviceUtil.getDeviceId(app)));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("itemid", itemId));
        // Only the fields the screen allows are sent. A field left out is absent from the form,
        // not sent empty.
        if (allowRating) {
            // For example, 4.5 stars is sent as "4.5".
            params.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        }
        if (allowReview) {
            params.add(new BasicNameValuePair("review", review));
        }
        if (allowAnonymous) {
            // The flag is sent as "1" or "0".
            params.add(new BasicNameValuePair("anonymous", anonymous ? "1" : "0"));
        }
        try {
            JSONObject answer = new JSONObject(ApiClient.request("ratingreview/submit", params, app));
            TCObject result = new TCObject();
            // The status is compared as a string. A numeric 200 in the JSON also passes, because
            // getString turns it into "200".
            boolean success = "200".equals(answer.getString("status"));
            result.fields.put("KEY_STATUS", success ? "STATUS_SUCCESS" : "STATUS_FAILED");
            // The error is "" on success. On failure it holds the server's error, or "" when the
            // server sent none.
            result.fields.put("KEY_ERROR", success ? "" : answer.optString("error"));
            return result;
        } catch (Exception e) {
            AppConfig.Dev.log("RatingReviewRequest", "No answer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the rating on the device, so the item shows as rated.
     */
    public void saveRating(Context app, String type, String itemId, String appId, float rating, String reviewText) {
        ContentValues values = new ContentValues();
        // appId comes from the caller, not AppConfig.appId as in the post.
        values.put("appid", appId);
        values.put("type", type);
        values.put("itemid", itemId);
        // The rating is stored as text, e.g. 4f becomes "4.0".
        values.put("rating", String.valueOf(rating));
        values.put("review", reviewText);
        MelvovioDatabase.insertRow("ratingreview", values);
    }

    /**
     * Opens the item's ratings and reviews, titled with its name.
     */
    public void openDetail(Activity activity, String type, String itemId, String name, boolean showRating, boolean showReview,
                           String imageUrl, String company, String jobFunction, boolean allowRating, boolean allowReview) {
        Intent extras = new Intent();
        extras.putExtra("KEY_TYPE", type);
        extras.putExtra("KEY_ID", itemId);
        extras.putExtra("KEY_NAME", name);
        extras.putExtra("KEY_SHOW_RATING", showRating);
        extras.putExtra("KEY_SHOW_REVIEW", showReview);
        extras.putExtra("KEY_IMAGE_URL", imageUrl);
        extras.putExtra("KEY_COMPANY", company);
        extras.putExtra("KEY_FUNCTION", jobFunction);
        extras.putExtra("KEY_ALLOW_RATING", allowRating);
        extras.putExtra("KEY_ALLOW_REVIEW", allowReview);
        // The name is passed both as an extra and as the screen title.
        Navigation.navigate(activity, extras, Navigation.RATINGS_DETAIL, name);
    }
}
