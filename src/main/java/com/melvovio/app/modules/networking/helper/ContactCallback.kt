package com.melvovio.app.modules.networking.helper

import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.utils.TCObject
import java.io.File

/**
 * What ContactManager delivers its results to: the last callback a call registered. Each kind holds
 * the LiveData its screen observes.
 */
interface ContactCallback

/** The contacts screens: connected and sent lists by sort key, the pending count, status codes. */
class ContactResultCallback(private val context: Context) : ContactCallback {
    val result = MutableLiveData<Any>()
    val contactList = MutableLiveData<List<TCObject>>()
    val connectedMap = MutableLiveData<HashMap<String, ArrayList<TCObject>>>()
    val sentMap = MutableLiveData<HashMap<String, ArrayList<TCObject>>>()
    val pendingCount = MutableLiveData<Int>()

    /** Offers the exported CSV file to an email app. */
    fun onExportFile(file: File) {
        // The file goes out as a content uri from the app's FileProvider, whose authority
        // packageName + ".fileprovider" has to match the declared provider. The chosen app is
        // granted read access to it.
        val email = Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_SUBJECT, file.name)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because this context need not be an activity. A null chooser title
        // leaves the system's default.
        context.startActivity(Intent.createChooser(email, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Adds one contact to the device's address book (needs WRITE_CONTACTS). */
    fun addToDeviceContacts(operations: ArrayList<ContentProviderOperation>) {
        // The operations run in order against the contacts provider. A RemoteException or
        // OperationApplicationException propagates to the caller.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }
}

/** The discover screen: badge results with their count, event results, status codes. */
class DiscoverCallback : ContactCallback {
    val result = MutableLiveData<Any>()
    val sortedContacts = MutableLiveData<HashMap<String, List<TCObject>>>()
    val count = MutableLiveData<Int>()
    val sortedByKey = MutableLiveData<HashMap<String, List<TCObject>>>()
}

/** The pending requests screen. */
class RequestCallback : ContactCallback {
    val result = MutableLiveData<Any>()
    val pendingContacts = MutableLiveData<ArrayList<TCObject>>()
}

/** The badge scan screen: the badge check and the contact exchange upload. */
class BadgeCallback : ContactCallback {
    val result = MutableLiveData<Any>()
}

/** Told the outcome of a discoverable update. */
fun interface DiscoverableCallback : ContactCallback {
    fun onDiscoverableUpdated(status: String)
}
