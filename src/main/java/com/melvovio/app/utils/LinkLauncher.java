package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

/**
 * Hands a person's details and links to the device's apps: contacts, email, documents, Facebook.
 */
public class LinkLauncher {

    /**
     * Opens the device's new-contact screen filled in with the details.
     */
    public static void addContact(Activity activity, String name, String phone, String email, String address) {
        // Opens the editor filled in; nothing is saved until the user confirms there.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        activity.startActivity(intent);
    }

    /**
     * Opens the document's link with the device's viewer.
     */
    public static void openDocument(Activity activity, String url) {
        // startActivity throws ActivityNotFoundException when no installed app handles the link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the email composer addressed to the address.
     */
    public static void sendEmail(Activity activity, String address) {
        // SENDTO with a mailto uri matches email apps only, not every share target.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /**
     * Opens the Facebook profile of the name in the app's web view, titled with the title.
     */
    public static void openFacebook(Fragment fragment, String profile, String title) {
        // The profile is appended to the path as given.
        ActionUtils.openUrl(fragment, "https://www.facebook.com/" + profile, title);
    }
}
