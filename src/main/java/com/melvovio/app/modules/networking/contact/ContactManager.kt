/*
 * Runs the networking contact features for the current event. It calls the backend for contacts,
 * contact requests, discovery, badge lookup and discoverability. It stores the answers in the
 * local contacts, registrant, interests, mood and note tables, and reads them back as lists of
 * TCObject rows. Each *Async entry point stores its callback in the single resultCallback field
 * and starts a named task through BackgroundTaskUtil. doInBackground maps that name to a worker
 * method, and the code string, Result or list it returns comes back through onTaskCompleted to a
 * notify method, which posts it only if the callback has the matching type. Because one field
 * holds the callback, a task that finishes after another call replaced it reports to the newer
 * callback or to none, while the load*, get* and is* methods query the database or
 * SharedPreferences directly on the caller's thread.
 */
package com.melvovio.app.modules.networking.contact

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.location.Location
import android.provider.ContactsContract
import androidx.lifecycle.LiveData
import com.loopd.sdk.beacon.model.Beacon
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.BadgeCallback
import com.melvovio.app.modules.networking.helper.ContactCallback
import com.melvovio.app.modules.networking.helper.ContactResultCallback
import com.melvovio.app.modules.networking.helper.DiscoverCallback
import com.melvovio.app.modules.networking.helper.DiscoverableCallback
import com.melvovio.app.modules.networking.helper.RequestCallback
import com.melvovio.app.modules.networking.helper.Result
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.DataImporter
import com.melvovio.app.utils.AppSettings as Event
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.ApiClient as Internet
import com.melvovio.app.utils.NetworkUtil
import com.melvovio.app.utils.SharedPreferenceHelper
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.TimeZoneUtil
import com.melvovio.app.utils.database.MelvovioDatabase as DB
import com.melvovio.app.utils.download.RegistrantDownloader
import com.melvovio.app.modules.user.UserModule
import com.melvovio.app.utils.settings.EventSettings
import com.opencsv.CSVWriter
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Nullable shorthand for the current event id. Most methods below read it fresh from
 * Event.getInstance() and return their fallback code, empty list or false when it is null, so
 * switching events changes later calls without recreating this class.
 */
private val Event.id: String? get() = eventId

/**
 * A single instance serves every named task it starts, so all of them share the context, the
 * callback field and the executor declared below.
 */
class ContactManager(application: Application) : BackgroundTaskUtil.IBackgroundTask {

    /**
     * Holds the application context rather than an Activity, so the instance can outlive screens.
     * getContext hands it to BackgroundTaskUtil, and most network, preference and file calls here
     * use it.
     */
    private var context = application.applicationContext
    /**
     * Holds the callback registered by the latest *Async call, and each registration overwrites
     * it. Through the WeakReference the screen can be collected while a task runs; then get()
     * returns null, the notify methods fall to their else branch and the result is dropped.
     * Reading the field before any assignment throws UninitializedPropertyAccessException, and
     * only notifyDenied and notifyAccepted test isInitialized first.
     */
    private lateinit var resultCallback: WeakReference<ContactCallback>
    /**
     * Has one worker thread, so closures passed to runInBackground run one at a time in the order
     * submitted; the named tasks started through BackgroundTaskUtil here do not go through it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {

        // Wipes every key in the NETWORKING_PREFERENCE file, which includes the saved latitude and
        // longitude, the first-launch flag and the show-interest flag written elsewhere in this
        // class. commit writes synchronously, and the ?. chain turns a missing preferences object
        // into a no-op.
        private fun clearPreferences(context: Context) {
            SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                    ?.edit()?.clear()?.commit()
        }

        // After this call isFirstLaunch and isShowInterest report their true defaults again, and
        // sendRequest sends a latitude and longitude of "0" until saveLocation runs.
        fun reset(context: Context, dialog: String) {
            clearPreferences(context)
        }

    }

    /**
     * Progress reports are ignored, so callers learn only the final outcome through
     * onTaskCompleted or onTaskCancelled.
     */
    override fun onTaskProgress(taskName: String, progress: Any?) {
    }

    /**
     * Supplies the application context to BackgroundTaskUtil, which receives this object as the
     * task owner.
     */
    override fun getContext(): Context {
        return context
    }

    /**
     * Each task name must match a case in doInBackground. The result from that call arrives
     * here and goes to the handler for the same name.
     */
    override fun onTaskCompleted(taskName: String, result: Any?) {
        // Most branches pass on only a non-null result. TASK_UPDATE_DISCOVERABLE casts it to
        // String, which updateDiscoverable returns on every path. TASK_GET_CONTACT_REQUEST ignores
        // the result code and republishes from the database, so a failed fetch still shows the
        // rows stored earlier.
        when (taskName) {
            "TASK_CONTACT_GET" -> notifyDiscoverResult(result)
            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> notifyDiscoverEvent(result)
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> notifyDiscoverBadges(result)
            "TASK_DOWNLOAD_REGISTRANT" -> notifyDownloadRegistrant(result)
            "TASK_UPDATE_DISCOVERABLE" -> notifyDiscoverableUpdate(result as String)
            "TASK_SENT_REQUEST" -> result?.let { notifyRequestSent(it) }
            "TASK_ACCEPT_REQUEST" -> result?.let { notifyAccepted(it) }
            "TASK_DENY_REQUEST" -> result?.let { notifyDenied(it) }
            "TASK_CANCEL_REQUEST" -> result?.let { notifyCancelled(it) }
            "TASK_DELETE_CONTACT" -> result?.let { notifyDeleted(it) }
            "TASK_GET_BADGE_ID" -> result?.let { notifyBadgeId(it) }
            "TASK_GET_CONTACT_REQUEST" -> publishSentContacts()
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> result?.let { notifyExchangeUploaded(it) }
        }
    }

    /**
     * Posts the outcome of the badge lookup, either a code string or the Result built in
     * getBadgeId, and only when the registered callback is a BadgeCallback. Any other callback
     * type, or a collected one, drops it.
     */
    private fun notifyBadgeId(result: Any) {
        when (val callback = resultCallback.get()) {
            is BadgeCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    /**
     * Shares BadgeCallback.result with notifyBadgeId, so an observer tells badge lookups and
     * uploads apart by the code or Result it receives, for example
     * ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS with the total.
     */
    private fun notifyExchangeUploaded(result: Any) {
        when (val callback = resultCallback.get()) {
            is BadgeCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    /**
     * sendRequest returns a Result built with the contact on every path, so the DiscoverCallback
     * learns both the outcome code and which contact it concerns. Callbacks of any other type get
     * nothing.
     */
    private fun notifyRequestSent(result: Any) {
        when (val callback = resultCallback.get()) {
            is DiscoverCallback -> {
                callback.result.postValue(result)
            }
            else -> return
        }
    }

    /**
     * Unlike the other notify methods, this one calls a method on the callback instead of posting
     * to one of its fields, passing a code such as ERROR_UPDATE_DISCOVERABLE_SUCCESS.
     */
    private fun notifyDiscoverableUpdate(status: String) {
        when (val callback = resultCallback.get()) {
            is DiscoverableCallback -> callback.onDiscoverableUpdated(status)
            else -> return
        }
    }

    /**
     * Only a String is forwarded: DOWNLOAD_REGISTRANT_SUCCESS or one of the error codes from
     * downloadRegistrant.
     */
    private fun notifyDownloadRegistrant(result: Any?) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> {
                if (result is String) {
                    callback.result?.postValue(result)
                }
            }
            else -> return
        }
    }

    /**
     * A code string goes to result. A list is wrapped in a one-entry map under SORT_DEFAULT for
     * sortedContacts, and its size goes to count. For example, three discovered badges post
     * {SORT_DEFAULT: three rows} and 3.
     */
    private fun notifyDiscoverBadges(result: Any?) {
        when (val callback = resultCallback.get()) {
            is DiscoverCallback -> {
                if (result is String) {
                    callback.result?.postValue(result)
                } else if (result is List<*>) {
                    val sorted = HashMap<String, List<TCObject>>()
                    sorted["SORT_DEFAULT"] = result as List<TCObject>
                    callback.sortedContacts?.postValue(sorted)
                    callback.count.postValue(result.size)
                }
            }
            else -> return
        }
    }

    /**
     * Serves both starters of event discovery. A ContactResultCallback from
     * discoverForEventAsyncDiscover gets the plain list in contactList. A DiscoverCallback from
     * discoverForEventAsync gets it in sortedByKey under SORT_DEFAULT. Either one gets a code
     * string in result when the worker returned one.
     */
    private fun notifyDiscoverEvent(result: Any?) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> {
                if (result is String) {
                    callback.result?.postValue(result)
                } else if (result is List<*>) {
                    callback.contactList?.postValue(result as List<TCObject>)
                }
            }
            is DiscoverCallback -> {
                if (result is String) {
                    callback.result?.postValue(result)
                } else if (result is List<*>) {
                    val sorted = HashMap<String, List<TCObject>>()
                    sorted["SORT_DEFAULT"] = result as List<TCObject>
                    callback.sortedByKey?.postValue(sorted)
                }
            }
            else -> return
        }
    }

    /**
     * Only ArrayList results reach connectedMap. The emptyList() that fetchContacts returns on a
     * parse error or a missing event id is not an ArrayList, so nothing is posted for it.
     */
    private fun notifyDiscoverResult(result: Any?) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> {
                if (result is ArrayList<*>) {
                    val sorted = HashMap<String, ArrayList<TCObject>>()
                    sorted["SORT_DEFAULT"] = result as ArrayList<TCObject>
                    callback.connectedMap?.postValue(sorted)
                }
            }
            else -> return
        }
    }

    /**
     * Posts what deleteContact returned: a Result holding the contact from removeContactResult on
     * success, otherwise an ERROR_CONTACT_DELETE_* string.
     */
    private fun notifyDeleted(result: Any) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    /**
     * Same shape as notifyDeleted but for cancelRequest, so an observer of the shared result field
     * tells the two apart by the ERROR_CANCEL_REQUEST_* codes.
     */
    private fun notifyCancelled(result: Any) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    private fun notifyDenied(result: Any) {
        // denyRequestAsync starts this task without registering a callback, so the field may never
        // have been set. This check returns before get() would throw.
        if (!::resultCallback.isInitialized) return
        when (val callback = resultCallback.get()) {
            is RequestCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    private fun notifyAccepted(result: Any) {
        // acceptRequestAsync also skips registration. When the field is set it may hold a
        // DiscoverCallback or a RequestCallback, and either receives the Result from
        // acceptRequest, even if it was registered by an earlier unrelated call.
        if (!::resultCallback.isInitialized) return
        when (val callback = resultCallback.get()) {
            is DiscoverCallback -> callback.result.postValue(result)
            is RequestCallback -> callback.result.postValue(result)
            else -> return
        }
    }

    /**
     * A cancelled task of any name reports ERROR_UNKNOWN, but only to a ContactResultCallback. The
     * task name is not checked and other callback types hear nothing.
     */
    override fun onTaskCancelled(taskName: String) {
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> callback.result?.postValue("ERROR_UNKNOWN")
            else -> return
        }
    }

    /**
     * Runs the worker for the named task. The parameter is cast to the type that the matching
     * *Async method passed, so starting a task with another type fails with ClassCastException
     * here. Unknown names return null, and onTaskCompleted has no branch for them.
     */
    override fun doInBackground(taskName: String, parameter: Any?): Any? {
        return when (taskName) {
            "TASK_CONTACT_GET" -> fetchContacts()
            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> discoverForEvent()
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> discoverForBadge(parameter as List<String>)
            "TASK_DOWNLOAD_REGISTRANT" -> downloadRegistrant()
            "TASK_UPDATE_DISCOVERABLE" -> updateDiscoverable(parameter as Boolean)
            "TASK_SENT_REQUEST" -> sendRequest(parameter as TCObject)
            "TASK_ACCEPT_REQUEST" -> acceptRequest(parameter as TCObject)
            "TASK_DENY_REQUEST" -> denyRequest(parameter as TCObject)
            "TASK_CANCEL_REQUEST" -> cancelRequest(parameter as TCObject)
            "TASK_DELETE_CONTACT" -> deleteContact(parameter as TCObject)
            "TASK_GET_BADGE_ID" -> getBadgeId(parameter as Beacon)
            "TASK_GET_CONTACT_REQUEST" -> getContactRequests()
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> uploadContactExchange(parameter as Result)
            else -> null
        }
    }

    /**
     * Sends the badge ids collected in an exchange for the current event. result.getBadgeId() goes
     * in badgeId, and result.getData() must be a List<String>, sent as indexed fields: data [X, Y]
     * becomes badgeIds[0]=X and badgeIds[1]=Y.
     */
    private fun uploadContactExchange(result: Result): Any {
        Event.getInstance().id?.let { eventId ->
            UserModule.getExternalId(context) ?: run {
                AppConfig.Dev.log("Networking", "External Id not found")
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
            }

            // Offline, the method returns the internet-unavailable code at once and sends nothing.
            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", eventId))
                list.add(BasicNameValuePair("badgeId", result.getBadgeId()))
                (result.getData() as List<String>).forEachIndexed { index, badgeId ->
                    list.add(BasicNameValuePair("badgeIds[$index]", badgeId))
                }
                val url = "loopd/relationships/upload"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Upload contact exchange data : $response")
                // A null or empty body counts as an unknown failure.
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    // The body must carry results.total. A total of 3 gives a Result with
                    // ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS and 3. A total of 0 or below
                    // gives ERROR_GET_BADGE_ID_NO_DATA_FOUND. A missing results or total gives the
                    // unknown code.
                    if (!jObject.has("results")) {
                        return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
                    } else {
                        if (jObject.getJSONObject("results").has("total")) {
                            val total = jObject.getJSONObject("results").getInt("total")
                            return if (total <= 0) {
                                "ERROR_GET_BADGE_ID_NO_DATA_FOUND"
                            } else
                                Result("ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS", total)
                        }
                        return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
                    }

                } catch (ex: Exception) {
                    // A body that is not JSON, or a results value that is not an object, makes the
                    // parser throw. Control lands here and falls through to the unknown code
                    // below.
                    AppConfig.Dev.log("Networking", "Error while Upload contact exchange data : ${ex.message}")
                }
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
            } else {
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
    }

    /**
     * Asks the server which badge belongs to the user's external id, sent in the path with the
     * event id as a form field, and checks the answer against the beacon. Every failure returns a
     * code string, and only a full match returns a Result.
     */
    private fun getBadgeId(beacon: Beacon): Any {
        Event.getInstance().id?.let { eventId ->
            val externalId = UserModule.getExternalId(context) ?: run {
                AppConfig.Dev.log("Networking", "External Id not found")
                return "ERROR_GET_BADGE_ID_UNKNOWN"
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", eventId))
                val url = "loopd/badges/search/$externalId"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Badge Search Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_GET_BADGE_ID_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.has("results")) {
                        var badgeId = ""
                        val results = jObject.optJSONObject("results")
                        // If results is not an object, optJSONObject returns null and this call
                        // throws. The catch below turns that into the unknown code.
                        val data = results.optJSONArray("data")
                        if (data != null && data.length() > 0) {

                            // Takes the first entry whose badgeId is present and non-empty and
                            // ignores later entries. If no entry qualifies, badgeId stays empty.
                            for (i in 0 until data.length()) {
                                val item = data.getJSONObject(i)
                                if (item.has("badgeId") && !StringUtils.isEmpty(item.optString("badgeId"))) {
                                    badgeId = item.getString("badgeId")
                                    break
                                }
                            }

                            // An empty or different id gives ERROR_GET_BADGE_ID_UNKNOWN_BADGE, and
                            // the comparison is exact and case-sensitive. A match with beacon.d()
                            // false gives ERROR_GET_BADGE_ID_NO_DATA_FOUND. Only a match with
                            // beacon.d() true returns a Result carrying the beacon.
                            if (StringUtils.isEmpty(badgeId) || badgeId != beacon.b()) {
                                return "ERROR_GET_BADGE_ID_UNKNOWN_BADGE"
                            } else if (!beacon.d()) {
                                return "ERROR_GET_BADGE_ID_NO_DATA_FOUND"
                            } else
                                return Result("ERROR_GET_BADGE_ID_SUCCESS_START_CONTACT_EXCHANGE_DATA", beacon)
                        } else {
                            return "ERROR_GET_BADGE_ID_UNKNOWN"
                        }

                    } else {
                        return "ERROR_GET_BADGE_ID_UNKNOWN"
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Badge Search : ${ex.message}")
                }
                return "ERROR_GET_BADGE_ID_UNKNOWN"
            } else {
                return "ERROR_GET_BADGE_ID_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_GET_BADGE_ID_UNKNOWN"
    }

    /**
     * Downloads the incoming and outgoing contact requests for the event and hands them to
     * storeContactRequests. Only a status of "200" with a data object reaches the database, so any
     * failure leaves the stored requests as they were.
     */
    private fun getContactRequests(): Any {
        Event.getInstance().id?.let {
            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                val url = "networking/1.0/contactrequest/get"
                val response = Internet.request("GET", url, list, context)
                AppConfig.Dev.log("Networking", "Contact Request Get Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    // Status is compared as a string, so a numeric 200 in the JSON still matches
                    // through optString, while "201" does not.
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
                    }
                    val data = jObject.optJSONObject("data") ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
                    return storeContactRequests(data, it)
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Contact Request Get : ${ex.message}")
                }
                return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
            } else {
                return "ERROR_GET_CONTACT_REQUEST_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
    }

    /**
     * Reads only the database, so it shows whatever getContactRequests stored, or the earlier rows
     * when that fetch failed. It returns without posting when the event id is null. Otherwise it
     * posts the number of pending rows (two incoming requests post 2), then the sent rows ordered
     * by dateconnected ascending under SORT_DEFAULT.
     */
    private fun publishSentContacts() {
        val eventId = Event.getInstance().id ?: return
        when (val callback = resultCallback.get()) {
            is ContactResultCallback -> {
                val pendingWhere = "eventid=? AND status=?"
                val pendingArgs = arrayOf(eventId, "pending")
                val count = DB.countFiltered("contacts", pendingWhere, pendingArgs)
                callback.pendingCount?.postValue(count)

                val sorted = HashMap<String, ArrayList<TCObject>>()
                val list = queryContactsByDate(eventId, "sent")
                sorted["SORT_DEFAULT"] = list as ArrayList<TCObject>
                callback.sentMap?.postValue(sorted)
            }
            else -> return
        }
    }

    /**
     * Replaces the event's pending and sent rows with the server's lists. The deletes come first
     * so that a request the server no longer returns also disappears locally; an absent or empty
     * requests array therefore leaves no pending rows. Incoming requests get status pending and
     * outgoing ones status sent, and each row is stamped with eventid.
     */
    private fun storeContactRequests(data: JSONObject, eventId: String): String {
        deleteContactsByStatus(eventId, "pending")
        deleteContactsByStatus(eventId, "sent")

        val requests = data.optJSONArray("requests")
        if (requests != null && requests.length() > 0) {
            val contentValues = ContentValues().apply {
                put("eventid", eventId)
                put("status", "pending")
            }
            // The extra ContentValues add eventid and status to every imported row, which is what
            // the later count and list queries filter on.
            DataImporter.importRows("contacts", requests, contentValues, "id", "registrantid")
        }

        val sent = data.optJSONArray("sent")
        if (sent != null && sent.length() > 0) {
            val contentValues = ContentValues().apply {
                put("eventid", eventId)
                put("status", "sent")
            }
            DataImporter.importRows("contacts", sent, contentValues, "id", "registrantid")
        }

        // Interests and moods are imported only when their arrays are non-empty; an empty array
        // skips the import and leaves those tables untouched. The success code is returned even
        // when every array was empty.
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {
            DataImporter.importTable("interests", interests)
        }

        val moods = data.optJSONArray("moods")
        if (moods != null && moods.length() > 0) {
            DataImporter.importTable("mood", moods)
        }

        return "ERROR_GET_CONTACT_REQUEST_SUCCESS"
    }

    /**
     * Withdraws a request the user sent, identified by the contact's id sent as registrantid over
     * GET. On success the local row is deleted through removeContactResult.
     */
    private fun cancelRequest(contact: TCObject): Any {
        Event.getInstance().id?.let {
            if (!contact.has("id")) {
                return "ERROR_CANCEL_REQUEST_UNKNOWN"
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("registrantid", contact.get("id")))
                val url = "networking/1.0/contactrequest/cancel"
                val response = Internet.request("GET", url, list, context)

                AppConfig.Dev.log("Networking", "Cancel Request Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_CANCEL_REQUEST_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_CANCEL_REQUEST_UNKNOWN"
                    }
                    val status = jObject.optString("data", "")
                    if (StringUtils.isEmpty(status)) {
                        return "ERROR_CANCEL_REQUEST_UNKNOWN"
                    }
                    // data must be exactly the string OK. Any other non-empty value, for example
                    // "FAILED", is an unknown failure.
                    return if (status == "OK") {
                        removeContactResult("ERROR_CANCEL_REQUEST_SUCCESS", contact)
                    } else {
                        "ERROR_CANCEL_REQUEST_UNKNOWN"
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Cancel Request : ${ex.message}")
                }
                return "ERROR_CANCEL_REQUEST_UNKNOWN"
            } else {
                return "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_CANCEL_REQUEST_UNKNOWN"
    }

    /**
     * Deletes the contact's local rows matched by id alone, with no event or status condition. It
     * then wraps the success code and the contact in a Result for the notify method.
     */
    private fun removeContactResult(success: String, contact: TCObject): Any {
        val rawWhere = "id"
        DB.deleteWhereEquals("contacts", rawWhere, contact.get("id"))
        return Result(success, contact)
    }

    /**
     * Removes a connected contact on the server, by registrantid with POST. When data is OK the
     * local row goes too, so the next connected query no longer lists it.
     */
    private fun deleteContact(contact: TCObject): Any {
        Event.getInstance().id?.let {
            if (!contact.has("id")) {
                return "ERROR_CONTACT_DELETE_UNKNOWN"
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("registrantid", contact.get("id")))
                val url = "networking/1.0/contact/delete"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Delete Contact Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_CONTACT_DELETE_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_CONTACT_DELETE_UNKNOWN"
                    }
                    val status = jObject.optString("data", "")
                    if (StringUtils.isEmpty(status)) {
                        return "ERROR_CONTACT_DELETE_UNKNOWN"
                    }
                    return if (status == "OK") {
                        removeContactResult("ERROR_CONTACT_DELETE_SUCCESS", contact)
                    } else {
                        "ERROR_CONTACT_DELETE_UNKNOWN"
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Delete Contact : ${ex.message}")
                }
                return "ERROR_CONTACT_DELETE_UNKNOWN"
            } else {
                return "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_CONTACT_DELETE_UNKNOWN"
    }

    /**
     * Refuses an incoming request, identified by requestid rather than id. On success
     * updateContactStatus sets status to the empty string, so the row stays but matches none of
     * the pending, sent or connected queries. For example, a pending row becomes status '' and
     * getPendingCount drops by one.
     */
    private fun denyRequest(contact: TCObject): Any {
        Event.getInstance().id?.let {
            if (!contact.has("requestid")) {
                return "ERROR_DENY_REQUEST_UNKNOWN"
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("requestid", contact.get("requestid")))
                val url = "networking/1.0/contactrequest/deny"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Deny Request Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_DENY_REQUEST_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_DENY_REQUEST_UNKNOWN"
                    }
                    val status = jObject.optString("data", "")
                    if (StringUtils.isEmpty(status)) {
                        return "ERROR_DENY_REQUEST_UNKNOWN"
                    }
                    return if (status == "OK") {
                        updateContactStatus("ERROR_DENY_REQUEST_SUCCESS", contact, "")
                    } else {
                        "ERROR_DENY_REQUEST_UNKNOWN"
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Deny Request : ${ex.message}")
                }
                return "ERROR_DENY_REQUEST_UNKNOWN"
            } else {
                return "ERROR_DENY_REQUEST_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_DENY_REQUEST_UNKNOWN"
    }

    /**
     * Sends a request to the contact's id together with the last saved location and the timezone.
     * Success requires data to contain registrantid; the local row then gets status sent, or is
     * created with it.
     */
    private fun sendRequest(contact: TCObject): Result {
        Event.getInstance().id?.let {
            if (!contact.has("id")) {
                return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                // Latitude and longitude come from the preferences written by saveLocation, not
                // from a fresh fix, and are "0" when nothing was saved.
                list.add(BasicNameValuePair("lat", getSavedLatitude()))
                list.add(BasicNameValuePair("lng", getSavedLongitude()))
                list.add(BasicNameValuePair("timezone", getTimezone()))
                list.add(BasicNameValuePair("registrantid", contact.get("id")))
                val url = "networking/1.0/contactrequest/send"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Sent Request Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
                    }
                    val data = jObject.optJSONObject("data") ?: return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
                    return if (data.has("registrantid")) {
                        updateContactStatus("ERROR_SENT_REQUEST_SUCCESS", contact, "sent")
                    } else {
                        Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Sent Request : ${ex.message}")
                }
                return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
            } else {
                return Result("ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE", contact)
            }
        } ?: return Result("ERROR_SENT_REQUEST_UNKNOWN", contact)
    }

    /**
     * Accepts an incoming request by requestid. When data is OK the contact's local row becomes
     * connected, so it moves from the pending list to the connected lists and no longer counts in
     * getPendingCount.
     */
    private fun acceptRequest(contact: TCObject): Result {
        Event.getInstance().id?.let {
            if (!contact.has("requestid")) {
                return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
            }

            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("requestid", contact.get("requestid")))
                val url = "networking/1.0/contactrequest/accept"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Accept Request Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                    }
                    val status = jObject.optString("data", "")
                    if (StringUtils.isEmpty(status)) {
                        return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                    }
                    return if (status == "OK") {
                        updateContactStatus("ERROR_ACCEPT_REQUEST_SUCCESS", contact, "connected")
                    } else {
                        Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Accept Request : ${ex.message}")
                }
                return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
            } else {
                return Result("ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE", contact)
            }
        } ?: return Result("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
    }

    /**
     * Writes the new status locally after the server has agreed, and returns the Result for the
     * notify method. The status values used in this class are sent, connected and the empty
     * string.
     */
    private fun updateContactStatus(success: String, contact: TCObject, status: String): Result {
        val contentValues = ContentValues()
        contentValues.put("status", status)

        // Rows are matched by id alone. If the same id exists under another event, that row is
        // updated and no new row is inserted for the current event.
        val primaryUpdated = DB.updateRowsWhere(
                "contacts",
                contentValues,
                "id=?",
                arrayOf(contact.get("id"))
        )

        // If no row with this id exists yet, one is inserted holding the id, event and status.
        // Afterwards the contact always has a local row with the new status.
        if (primaryUpdated <= 0) {
            // The inserted row gets only id, eventid and status. Its other columns keep their
            // defaults until a later fetch imports the contact.
            contentValues.put("id", contact.get("id"))
            contentValues.put("eventid", Event.getInstance().id)
            DB.insertRow("contacts", contentValues)
        }

        return Result(success, contact)
    }

    /**
     * While a TASK_CONTACT_GET is running, the call is only logged and the callback is not
     * replaced, so the running task still reports to the earlier caller.
     */
    fun fetchContactsAsync(callBack: ContactResultCallback) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_CONTACT_GET")) {
            AppConfig.Dev.log("Networking", "Contact get already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.startTask(this, "TASK_CONTACT_GET", null)
        }
    }

    /**
     * Refreshes connected contacts and returns them as a list. Offline, an empty body, a non-200
     * status or a missing data object all fall back to the stored connected rows ordered by
     * dateconnected, so the screen still shows cached contacts. An exception while parsing or
     * storing returns an empty list, as does a missing event id.
     */
    private fun fetchContacts(): Any? {
        Event.getInstance().id?.let {
            if (NetworkUtil.isConnected(context)) {
                val showInterests = getShowInterestsSetting(it)
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                // showinterests sends the event's stored setting as a number string, such as "1"
                // or "0".
                list.add(BasicNameValuePair("showinterests", showInterests.toString()))
                val url = "networking/1.0/contact/get"
                val response = Internet.request("GET", url, list, context)

                AppConfig.Dev.log("Networking", "Contact Get Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return queryContactsByDate(it, "connected")
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return queryContactsByDate(it, "connected")
                    }
                    val data = jObject.optJSONObject("data") ?: return queryContactsByDate(it, "connected")
                    return storeConnected(data, it)
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Contact Get : ${ex.message}")
                }
                return emptyList<TCObject>()
            } else {
                return queryContactsByDate(it, "connected")
            }
        }
        return emptyList<TCObject>()
    }

    /**
     * discoverForEventAsyncDiscover uses the same TASK_DISCOVER_CONTACT_FOR_EVENT name, so while
     * either one runs, a call to the other is dropped without changing the callback.
     */
    fun discoverForEventAsync(callback: DiscoverCallback) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DISCOVER_CONTACT_FOR_EVENT")) {
            AppConfig.Dev.log("Networking", "Discover Contact already going on")
        } else {
            resultCallback = WeakReference(callback)
            BackgroundTaskUtil.startTask(this, "TASK_DISCOVER_CONTACT_FOR_EVENT", null)
        }
    }

    /**
     * Asks the discover endpoint with only the event id and the interest setting, and stages the
     * reply as type EVENT. Unlike fetchContacts, failures return a code string instead of cached
     * rows.
     */
    private fun discoverForEvent(): Any? {
        Event.getInstance().id?.let {
            if (NetworkUtil.isConnected(context)) {
                val showInterests = getShowInterestsSetting(it)
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("showinterests", showInterests.toString()))
                val url = "networking/1.0/contact/discover"
                val response = Internet.request("POST", url, list, context)
                AppConfig.Dev.log("Networking", "Discover for Event Response : $response")
                try {
                    // The empty-body check sits inside the try here, and it returns the same
                    // unknown code as the catch.
                    if (StringUtils.isEmpty(response)) {
                        return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                    }
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                    }
                    val data = jObject.optJSONObject("data") ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                    return storeDiscovered(data, it, "EVENT")

                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Discover for Event : ${ex.message}")
                }
                return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
            } else {
                return "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
    }

    /**
     * Replaces the event's connected rows only when the server sent a non-empty contacts array. A
     * missing or empty array keeps the local rows, so a reply of [] does not clear contacts.
     * Interests and moods are imported only in the non-empty case. The local connected list is
     * returned either way.
     */
    private fun storeConnected(data: JSONObject, eventId: String): List<TCObject> {
        val contactList = data.optJSONArray("contacts")
                ?: return queryContactsByDate(eventId, "connected")
        if (contactList.length() > 0) {
            deleteContactsByStatus(eventId, "connected")

            val contentValues = ContentValues().apply {
                put("eventid", eventId)
                put("status", "connected")
            }

            // Here importRows receives a map from table name to extra column values, instead of
            // ContentValues plus key columns as in storeContactRequests.
            val columnValues = hashMapOf(
                    "contacts" to contentValues
            )

            DataImporter.importRows("contacts", contactList, columnValues)

            val interests = data.optJSONArray("interests")
            if (interests != null && interests.length() > 0) {
                DataImporter.importTable("interests", interests)
            }

            val moods = data.optJSONArray("moods")
            if (moods != null && moods.length() > 0) {
                DataImporter.importTable("mood", moods)
            }
        }
        return queryContactsByDate(eventId, "connected")
    }

    /**
     * Deletes by event and status together, so refreshing the connected rows of one event leaves
     * its pending and sent rows, and every other event, untouched.
     */
    private fun deleteContactsByStatus(eventId: String, status: String) {
        val rawWhere = "eventid=? AND status=?"
        DB.deleteRows("contacts", rawWhere, arrayOf(eventId, status))
    }

    /**
     * Stores a discover reply and returns the registrants to show. Interests are written first, in
     * their own transaction, so they are kept even when the registrants array is missing or empty
     * and an empty list comes back.
     */
    private fun storeDiscovered(data: JSONObject, eventId: String, type: String): List<TCObject> {
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {
            // If the import throws, markTransactionSuccessful is skipped, endTransaction still
            // runs in finally, and the exception leaves this method for the caller's catch.
            DB.beginTransaction()
            try {
                DataImporter.importTable("interests", interests)
                DB.markTransactionSuccessful()
            } finally {
                DB.endTransaction()
            }
        }

        val registrants = data.optJSONArray("registrants") ?: return emptyList()
        val count = registrants.length()
        if (count <= 0) {
            return emptyList()
        }

        // With a contacts table, the registrants are staged and read back through a join. Without
        // one, each registrant is looked up by itself in the registrant table.
        if (DB.isKnownTable("contacts")) {
            // Stage the discovered registrants in the temporary contacts table
            DB.beginTransaction()
            try {
                val tempContactsTable = DB.tempTableName("contacts")
                // Only staged rows of the same type are cleared. A BADGE discovery replaces
                // earlier BADGE rows and leaves the EVENT rows, and the reverse holds too.
                DB.deleteWhereEquals(tempContactsTable, "status", type)

                // The type is stored in the status column of the staging table, which
                // queryRegistrants filters on later.
                val contentValues = ContentValues().apply { put("status", type) }
                val columnValues = hashMapOf(tempContactsTable to contentValues)

                DataImporter.importRows(tempContactsTable, registrants, columnValues)
                DB.markTransactionSuccessful()
            } finally {
                DB.endTransaction()
            }
            // The list is read back sorted by firstname, with empty and null names last.
            return queryRegistrants(eventId, type, "firstname")
        } else {
            // Entries that are not objects or lack an id are skipped. A registrant that is not
            // stored locally still adds an empty TCObject, so three entries with one unknown id
            // give three elements, one of them empty.
            val list = ArrayList<TCObject>(count)
            for (index in 0 until count) {
                val item = registrants.optJSONObject(index)
                if (item != null && item.has("id")) {
                    val id = item.getString("id")
                    list.add(getRegistrantDetail(eventId, id))
                }
            }
            return list
        }
    }

    /**
     * The ids list travels as the task parameter and is cast back to List<String> in
     * doInBackground.
     */
    fun discoverForBadgesAsync(callback: DiscoverCallback, ids: List<String>) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DISCOVER_CONTACT_FOR_BADGES")) {
            AppConfig.Dev.log("Networking", "Discover contact for badge is already going on")
        } else {
            resultCallback = WeakReference(callback)
            BackgroundTaskUtil.startTask(this, "TASK_DISCOVER_CONTACT_FOR_BADGES", ids)
        }
    }

    /**
     * Sends the same discover request as discoverForEvent plus the badge ids as indexed fields,
     * and stages the answer as type BADGE. For example, [A, B] adds badgeids[0]=A and
     * badgeids[1]=B.
     */
    private fun discoverForBadge(ids: List<String>): Any? {
        Event.getInstance().id?.let {
            if (NetworkUtil.isConnected(context)) {
                val showInterests = getShowInterestsSetting(it)
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", it))
                list.add(BasicNameValuePair("showinterests", showInterests.toString()))
                ids.forEachIndexed { index, id ->
                    list.add(BasicNameValuePair("badgeids[$index]", id))
                }
                val url = "networking/1.0/contact/discover"
                val response = Internet.request("POST", url, list, context)
                AppConfig.Dev.log("Networking", "Discover For Badge Response : $response")
                try {
                    if (StringUtils.isEmpty(response)) {
                        return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                    }
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                    }
                    val data = jObject.optJSONObject("data") ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                    return storeDiscovered(data, it, "BADGE")
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Discover For Badge : ${ex.message}")
                }
                return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
            } else {
                return "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
    }

    /**
     * Reads showinterests from the event's networkingSettings row, and a missing row or key gives
     * "1". The string is parsed with toInt, so it must hold an integer.
     */
    private fun getShowInterestsSetting(eventId: String): Int {
        return DB.queryFirstByKey("networkingSettings", "eventid", eventId).getOrDefault("showinterests", "1").toInt()
    }

    /**
     * While a registrant download is running, the call is only logged and the earlier callback
     * keeps receiving the result.
     */
    fun downloadRegistrantsAsync(callback: ContactResultCallback) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DOWNLOAD_REGISTRANT")) {
            AppConfig.Dev.log("Networking", "Download registrant already going on")
        } else {
            resultCallback = WeakReference(callback)
            BackgroundTaskUtil.startTask(this, "TASK_DOWNLOAD_REGISTRANT", null)
        }
    }

    /**
     * Online, the registrant download runs first, and success depends on whether the registrant
     * table then has rows for the event; if it has, connected contacts are also refreshed through
     * fetchContacts before success is reported. Offline, rows from an earlier download count as
     * success: 120 stored registrants give DOWNLOAD_REGISTRANT_SUCCESS, and 0 give the
     * internet-unavailable code.
     */
    private fun downloadRegistrant(): String {
        Event.getInstance().id?.let {
            if (NetworkUtil.isConnected(context)) {
                RegistrantDownloader(context, it).download()
                val count = DB.countRows("registrant", "eventid", it)
                return if (count > 0) {
                    fetchContacts()
                    "DOWNLOAD_REGISTRANT_SUCCESS"
                } else
                    "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"
            }

            val count = DB.countRows("registrant", "eventid", it)

            return when {
                count > 0 -> "DOWNLOAD_REGISTRANT_SUCCESS"
                else -> "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"
    }

    /**
     * While an update is running, the new request is dropped, so a quick toggle on and off sends
     * only the first value.
     */
    fun updateDiscoverableAsync(callBack: ContactCallback, isDiscoverable: Boolean) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_UPDATE_DISCOVERABLE")) {
            AppConfig.Dev.log("Networking", "Contact update discoverable already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.startTask(this, "TASK_UPDATE_DISCOVERABLE", isDiscoverable)
        }
    }

    /**
     * Changes whether the current user can be discovered. The user's registrant must have an id
     * before anything is sent. The flag goes to the server as "1" or "0" and, when data is OK, is
     * written to the local registrant row.
     */
    private fun updateDiscoverable(isDiscoverable: Boolean): String {
        Event.getInstance().id?.let { eventId ->
            val registrant = UserModule.getRegistrant(TCApplication.getInstance().applicationContext)
            if (!registrant.has("id")) {
                return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
            }
            if (NetworkUtil.isConnected(context)) {
                val list = ArrayList<NameValuePair>()
                list.add(BasicNameValuePair("eventid", eventId))
                list.add(BasicNameValuePair("discoverable", if (isDiscoverable) 1.toString() else 0.toString()))
                val url = "networking/1.0/registrant/updatediscoverable"
                val response = Internet.request("POST", url, list, context)

                AppConfig.Dev.log("Networking", "Update Discoverable Response : $response")
                if (StringUtils.isEmpty(response)) {
                    return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                }
                try {
                    val jObject = JSONObject(response)
                    if (jObject.optString("status", "") != "200") {
                        return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                    }
                    val status = jObject.optString("data", "")
                    if (StringUtils.isEmpty(status)) {
                        return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                    }
                    return if (status == "OK") {
                        updateDiscoverableStatus(registrant, isDiscoverable)
                    } else {
                        "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                    }
                } catch (ex: Exception) {
                    AppConfig.Dev.log("Networking", "Error while Update Discoverable : ${ex.message}")
                }
                return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
            } else {
                return "ERROR_UPDATE_DISCOVERABLE_INTERNET_UNAVAILABLE"
            }
        } ?: return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
    }

    /**
     * Success requires at least one registrant row with that id to change. A user whose row was
     * never stored locally gets the unknown code even though the server accepted the change.
     */
    private fun updateDiscoverableStatus(registrant: TCObject, isDiscoverable: Boolean): String {
        val rawWhere = "id =?"
        val rawWhereArgs = arrayOf(registrant.get("id"))
        val value = ContentValues()
        if (isDiscoverable) {
            value.put("isdiscoverable", "1")
        } else {
            value.put("isdiscoverable", "0")
        }

        val updated = DB.updateRowsWhere("registrant", value, rawWhere, rawWhereArgs)
        return if (updated > 0)
            "ERROR_UPDATE_DISCOVERABLE_SUCCESS"
        else
            "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
    }

    /**
     * Reads the local flag only, and a registrant without isdiscoverable counts as not
     * discoverable. isDiscoverableByDefault falls back to the event default instead.
     */
    fun isDiscoverable(context: Context): Boolean {
        val registrant = UserModule.getRegistrant(context)
        val status = registrant.getOrDefault("isdiscoverable", "0")
        return status == "1"
    }

    /**
     * This method does not check isTaskRunning, and each call replaces the callback, so results of
     * overlapping sends go to the callback registered last, if it still exists.
     */
    fun sendRequestAsync(callBack: DiscoverCallback, contact: TCObject) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_SENT_REQUEST", contact)
    }

    /**
     * Leaves the callback field as it is. The outcome goes to whatever callback was registered
     * last if that is a DiscoverCallback or RequestCallback, and nowhere when none was ever set.
     */
    fun acceptRequestAsync(contact: TCObject) {
        BackgroundTaskUtil.startTask(this, "TASK_ACCEPT_REQUEST", contact)
    }

    /**
     * Registers the callback first so that notifyAccepted can post the Result to it. Only
     * DiscoverCallback and RequestCallback types receive anything.
     */
    fun acceptRequestWithCallback(callBack: ContactCallback, contact: TCObject) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_ACCEPT_REQUEST", contact)
    }

    /**
     * Like acceptRequestAsync, this keeps the existing callback, and notifyDenied posts only to a
     * RequestCallback.
     */
    fun denyRequestAsync(contact: TCObject) {
        BackgroundTaskUtil.startTask(this, "TASK_DENY_REQUEST", contact)
    }

    /**
     * Registers the callback before starting, but notifyDenied posts only when it is a
     * RequestCallback, so other ContactCallback types get no answer.
     */
    fun denyRequestWithCallback(callBack: ContactCallback, contact: TCObject) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_DENY_REQUEST", contact)
    }

    /**
     * The outcome reaches ContactResultCallback.result through notifyCancelled as a Result or an
     * error code.
     */
    fun cancelRequestAsync(callBack: ContactResultCallback, contact: TCObject) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_CANCEL_REQUEST", contact)
    }

    /**
     * The outcome reaches ContactResultCallback.result through notifyDeleted, the same field that
     * cancellations use.
     */
    fun deleteContactAsync(callBack: ContactResultCallback, contact: TCObject) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_DELETE_CONTACT", contact)
    }

    /**
     * The beacon is passed as the task parameter, and the outcome reaches the callback through
     * notifyBadgeId.
     */
    fun getBadgeIdAsync(callBack: BadgeCallback, beacon: Beacon) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_GET_BADGE_ID", beacon)
    }

    /**
     * The Result must carry a List<String> as its data, since uploadContactExchange casts it to
     * one.
     */
    fun uploadContactExchangeAsync(callBack: BadgeCallback, result: Result) {
        resultCallback = WeakReference(callBack)
        BackgroundTaskUtil.startTask(this, "TASK_UPLOAD_CONTACT_EXCHANGE_DATA", result)
    }

    /**
     * Starts TASK_GET_CONTACT_REQUEST, which fetches contact requests. On completion
     * publishSentContacts posts the pending count and the sent list to this callback.
     */
    fun discoverForBadgesAsyncRequest(callBack: ContactResultCallback) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_GET_CONTACT_REQUEST")) {
            AppConfig.Dev.log("Networking", "Contact request get already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.startTask(this, "TASK_GET_CONTACT_REQUEST", null)
        }
    }

    /**
     * Starts the same event discovery as discoverForEventAsync, but with a ContactResultCallback,
     * which notifyDiscoverEvent fills through contactList instead of sortedByKey.
     */
    fun discoverForEventAsyncDiscover(callBack: ContactResultCallback) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DISCOVER_CONTACT_FOR_EVENT")) {
            AppConfig.Dev.log("Networking", "Discover Contact already going on")
        } else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.startTask(this, "TASK_DISCOVER_CONTACT_FOR_EVENT", null)
        }
    }

    /**
     * Nothing is posted back to any callback, so the block must report its own outcome.
     */
    fun runInBackground(f: () -> Unit) {
        executor.execute(f)
    }

    /**
     * Ascending form of queryContacts, used by the name, first-name and company sorts.
     */
    private fun queryContactsSorted(eventId: String, status: String, column: String): List<TCObject> {
        return queryContacts(eventId, status, column, "ASC")
    }

    /**
     * Returns the event's contacts of one status joined with their registrant details, plus the
     * note text and a comma-separated interests string for each. status and eventId are escaped as
     * SQL literals. column and sortOrder are inserted as written, and the callers in this class
     * pass fixed column names with ASC or DESC.
     */
    private fun queryContacts(eventId: String, status: String, column: String, sortOrder: String): List<TCObject> {
        // The join requires a matching registrant row in this event, so a contact whose registrant
        // is not stored does not appear. ORDER BY ranks non-empty values 1, empty strings 2 and
        // NULL 3, then sorts by column ignoring case, and that rank is always ascending. Names
        // [null, "bob", "", "Al"] come out "Al", "bob", "", null, and with DESC only the non-empty
        // part is reversed.
        val completeQuery = "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, " +
                "registrant.function, registrant.company, registrant.email, registrant.phonenr, contacts.*, " +
                "(SELECT note.text FROM note JOIN contacts ON (note.type = 'registrants' AND contacts.id = note.typeid AND registrant.id = note.typeid)) AS note, " +
                "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests JOIN contacts ON (contacts.id = interests.registrantid AND registrant.id = interests.registrantid AND interests.isdeleted = '0'))) AS interests " +
                "from contacts INNER JOIN registrant ON (contacts.id = registrant.id AND contacts.status = ${DatabaseUtils.sqlEscapeString(status)} AND registrant.eventid = ${DatabaseUtils.sqlEscapeString(eventId)}) " +
                "ORDER BY CASE WHEN $column IS NULL THEN 3 WHEN $column = '' THEN 2 ELSE 1 END, $column COLLATE NOCASE $sortOrder"

        return DB.rawQueryList(completeQuery)
    }

    // Registrants staged in tmp_contacts, excluding the current user; EVENT type is not filtered by status
    private fun queryRegistrants(eventId: String, type: String, column: String): List<TCObject> {
        // userId is turned into a string before escaping, so a null id becomes the literal 'null'.
        val userId = EventSettings.getUserId(context)

        // status and requestid come from the permanent contacts table for the same registrant. A
        // discovered person therefore shows as sent, pending or connected when such a row exists,
        // and as null otherwise.
        val columnNames = "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, registrant.function, registrant.company," +
                "(SELECT contacts.status FROM contacts JOIN tmp_contacts ON (tmp_contacts.id = contacts.id AND registrant.id = contacts.id)) AS status," +
                "(SELECT contacts.requestid FROM contacts JOIN tmp_contacts ON (tmp_contacts.id = contacts.id AND registrant.id = contacts.id)) AS requestid," +
                "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests JOIN tmp_contacts ON " +
                "((tmp_contacts.id = interests.registrantid) AND (registrant.id = interests.registrantid) AND (interests.isdeleted = '0')))) AS interests"

        // With BADGE the join adds AND tmp_contacts.status = 'BADGE'. With EVENT the clause is
        // empty, so registrants staged by a badge discovery also appear in the event lists.
        val statusFilter = if ("EVENT" == type) "" else " AND tmp_contacts.status = ${DatabaseUtils.sqlEscapeString(type)}"

        // Uses the same null and empty ranking as queryContacts, but the order is ascending even
        // for the dateconnected sorts.
        val selectStatement = "$columnNames from tmp_contacts INNER JOIN registrant " +
                "ON (tmp_contacts.id = registrant.id AND registrant.id != ${DatabaseUtils.sqlEscapeString("$userId")}$statusFilter AND registrant.eventid = ${DatabaseUtils.sqlEscapeString(eventId)}) " +
                "ORDER BY CASE WHEN $column IS NULL THEN 3 WHEN $column = '' THEN 2 ELSE 1 END, " +
                "$column COLLATE NOCASE ASC"

        return DB.rawQueryList(selectStatement)
    }

    /**
     * Default order for refreshed lists: dateconnected ascending, as SQLite compares the stored
     * values.
     */
    private fun queryContactsByDate(eventId: String, status: String): List<TCObject> {
        return queryContacts(eventId, status, "dateconnected", "ASC")
    }

    /**
     * Posts sent requests ordered by dateconnected descending under SORT_MOST_RECENT, with null
     * and empty dates still last. The query runs on the calling thread.
     */
    fun loadSentByDate(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContacts(it, "sent", "dateconnected", "DESC")
            sorted["SORT_MOST_RECENT"] = list as ArrayList<TCObject>
            callback.sentMap.postValue(sorted)
        } ?: return
    }

    /**
     * The name column feeds the SORT_LAST_NAME key, in ascending order ignoring case.
     */
    fun loadSentByLastName(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "sent", "name")
            sorted["SORT_LAST_NAME"] = list as ArrayList<TCObject>
            callback.sentMap.postValue(sorted)
        } ?: return
    }

    /**
     * Posts sent requests sorted by firstname, ascending and ignoring case, under SORT_FIRST_NAME.
     */
    fun loadSentByFirstName(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "sent", "firstname")
            sorted["SORT_FIRST_NAME"] = list as ArrayList<TCObject>
            callback.sentMap.postValue(sorted)
        } ?: return
    }

    /**
     * Contacts without a company come after those with one, because empty and null values rank
     * last.
     */
    fun loadSentByCompany(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "sent", "company")
            sorted["SORT_COMPANY"] = list as ArrayList<TCObject>
            callback.sentMap.postValue(sorted)
        } ?: return
    }

    /**
     * A list is posted on every path: the pending rows by dateconnected ascending, or an empty
     * list when the event id is null or empty, so the observer is cleared and not left with stale
     * rows.
     */
    fun loadPendingContacts(callBack: RequestCallback) {
        val contacts = ArrayList<TCObject>()
        Event.getInstance().id?.let {
            if (it.isNotEmpty()) {
                callBack.pendingContacts.postValue(queryContactsSorted(it, "pending", "dateconnected") as ArrayList<TCObject>)
            } else
                callBack.pendingContacts.postValue(contacts)

        } ?: run {
            callBack.pendingContacts.postValue(contacts)
        }
    }

    /**
     * Counts pending rows directly in contacts, without the registrant join the lists use. The
     * count can be higher than the pending list when some registrants are not stored locally.
     */
    fun getPendingCount(): Int {
        Event.getInstance().id?.let {
            val rawWhere = "eventid=? AND status=?"
            return DB.countFiltered("contacts", rawWhere, arrayOf(it, "pending"))
        } ?: return 0
    }

    /**
     * Returns the registrants staged by badge discovery, sorted by name. getEventContactsByName
     * returns the event-wide list.
     */
    fun getEventContacts(): ArrayList<TCObject> {
        val sortingColumn = "name"
        Event.getInstance().id?.let { eventId ->
            return queryRegistrants(eventId, "BADGE", sortingColumn) as ArrayList<TCObject>
        } ?: return arrayListOf()
    }

    /**
     * Builds one SELECT for a single registrant of the event, with status and requestid from
     * contacts and the interests joined into one string. Both ids are escaped as literals, and a
     * missing registrant gives an empty TCObject, not null.
     */
    private fun getRegistrantDetail(eventId: String, registrantId: String): TCObject {
        val registrantIdLiteral = DatabaseUtils.sqlEscapeString(registrantId)
        val eventIdLiteral = DatabaseUtils.sqlEscapeString(eventId)
        val columnNames = mutableListOf(
                "registrant.id", "registrant.firstname", "registrant.name",
                "registrant.imageurl", "registrant.function", "registrant.company",
                "(SELECT contacts.status FROM contacts JOIN registrant ON $registrantIdLiteral = contacts.id) AS status",
                "(SELECT contacts.requestid FROM contacts JOIN registrant ON $registrantIdLiteral = contacts.id) AS requestid",
                "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests WHERE $registrantIdLiteral = interests.registrantid AND interests.isdeleted = '0')) AS interests"
        )

        // joinToString produces "select a, b, ... from registrant where (...)"; SQLite accepts ==
        // as equality.
        val selectQuery = columnNames.joinToString(prefix = "select ", separator = ", ",
                postfix = " from registrant where (registrant.id == $registrantIdLiteral AND registrant.eventid == $eventIdLiteral)")

        val registrantDetails = DB.rawQueryList(selectQuery)
        return if (registrantDetails.size > 0) {
            registrantDetails[0]
        } else {
            TCObject()
        }
    }

    /**
     * Reads the local table only; fetchContactsAsync refreshes it from the server.
     */
    fun getConnectedContacts(): List<TCObject> {
        Event.getInstance().id?.let {
            return queryContactsByDate(it, "connected")
        } ?: return listOf()
    }

    /**
     * Connected contacts sorted by name, ascending and ignoring case; an empty list when no event
     * is set.
     */
    fun getConnectedByName(): ArrayList<TCObject> {
        Event.getInstance().id?.let {
            return queryContactsSorted(it, "connected", "name") as ArrayList<TCObject>
        } ?: return arrayListOf()
    }

    /**
     * Sent requests sorted by name, read from the local table only.
     */
    fun getSentByName(): ArrayList<TCObject> {
        Event.getInstance().id?.let {
            return queryContactsSorted(it, "sent", "name") as ArrayList<TCObject>
        } ?: return arrayListOf()
    }

    /**
     * Reads everything staged by either discovery type, because EVENT applies no status filter.
     */
    fun getEventContactsByName(): ArrayList<TCObject> {
        Event.getInstance().id?.let {
            return queryRegistrants(it, "EVENT", "name") as ArrayList<TCObject>
        } ?: return arrayListOf()
    }

    /**
     * Counts rows directly in contacts, so it can be true while getConnectedContacts is empty when
     * the registrant rows are missing.
     */
    fun hasConnectedContacts(): Boolean {
        Event.getInstance().id?.let {
            val rawWhere = "eventid=? AND status=?"
            return DB.countFiltered("contacts", rawWhere, arrayOf(it, "connected")) > 0
        } ?: return false
    }

    /**
     * Badge discovery results go to DiscoverCallback.sortedContacts, while the event variants
     * below use sortedByKey, matching notifyDiscoverBadges and notifyDiscoverEvent.
     */
    fun loadBadgeByCompany(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_COMPANY"] = queryRegistrants(it, "BADGE", "company")
            callback.sortedContacts.postValue(sorted)
        } ?: return
    }

    /**
     * Posts the badge-staged registrants under SORT_LAST_NAME, sorted by the name column.
     */
    fun loadBadgeByName(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_LAST_NAME"] = queryRegistrants(it, "BADGE", "name")
            callback.sortedContacts.postValue(sorted)
        } ?: return
    }

    /**
     * queryRegistrants sorts ascending, so this key gets dateconnected ascending, unlike
     * loadConnectedByDate.
     */
    fun loadBadgeByDate(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_MOST_RECENT"] = queryRegistrants(it, "BADGE", "dateconnected")
            callback.sortedContacts.postValue(sorted)
        } ?: return
    }

    /**
     * Posts the badge-staged registrants under SORT_FIRST_NAME, sorted by firstname.
     */
    fun loadBadgeByFirstName(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_FIRST_NAME"] = queryRegistrants(it, "BADGE", "firstname")
            callback.sortedContacts.postValue(sorted)
        } ?: return
    }

    /**
     * The EVENT type includes badge-staged rows, so this list is a superset of the loadBadge*
     * lists for the same staging data.
     */
    fun loadEventByCompany(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_COMPANY"] = queryRegistrants(it, "EVENT", "company")
            callback.sortedByKey.postValue(sorted)
        } ?: return
    }

    /**
     * Posts all staged registrants under SORT_LAST_NAME to sortedByKey.
     */
    fun loadEventByName(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_LAST_NAME"] = queryRegistrants(it, "EVENT", "name")
            callback.sortedByKey.postValue(sorted)
        } ?: return
    }

    /**
     * Posts all staged registrants under SORT_FIRST_NAME to sortedByKey.
     */
    fun loadEventByFirstName(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_FIRST_NAME"] = queryRegistrants(it, "EVENT", "firstname")
            callback.sortedByKey.postValue(sorted)
        } ?: return
    }

    /**
     * dateconnected comes from the contacts columns the join can reach, and rows without it rank
     * last.
     */
    fun loadEventByDate(callback: DiscoverCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, List<TCObject>>()
            sorted["SORT_MOST_RECENT"] = queryRegistrants(it, "EVENT", "dateconnected")
            callback.sortedByKey.postValue(sorted)
        } ?: return
    }

    /**
     * Posts connected contacts sorted by company under SORT_COMPANY to connectedMap, the same
     * field notifyDiscoverResult fills after a fetch.
     */
    fun loadConnectedByCompany(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "connected", "company")
            sorted["SORT_COMPANY"] = list as ArrayList<TCObject>
            callback.connectedMap.postValue(sorted)
        } ?: return
    }

    /**
     * Posts connected contacts sorted by name under SORT_LAST_NAME.
     */
    fun loadConnectedByName(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "connected", "name")
            sorted["SORT_LAST_NAME"] = list as ArrayList<TCObject>
            callback.connectedMap.postValue(sorted)
        } ?: return
    }

    /**
     * Descending dateconnected puts the largest value first, and empty and null dates stay last.
     */
    fun loadConnectedByDate(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContacts(it, "connected", "dateconnected", "DESC")
            sorted["SORT_MOST_RECENT"] = list as ArrayList<TCObject>
            callback.connectedMap.postValue(sorted)
        } ?: return
    }

    /**
     * Posts connected contacts sorted by firstname under SORT_FIRST_NAME.
     */
    fun loadConnectedByFirstName(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            val sorted = HashMap<String, ArrayList<TCObject>>()
            val list = queryContactsSorted(it, "connected", "firstname")
            sorted["SORT_FIRST_NAME"] = list as ArrayList<TCObject>
            callback.connectedMap.postValue(sorted)
        } ?: return
    }

    /**
     * Returns "0" both when the key is missing and when the preferences object is unavailable, so
     * sendRequest always has a value to send.
     */
    private fun getSavedLongitude(): String {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.let { return it.getString("NETWORKING_PREFERENCE_LONG", "0") ?: "0" }
        return "0"
    }

    /**
     * Same fallbacks as getSavedLongitude, for the latitude key.
     */
    private fun getSavedLatitude(): String {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.let { return it.getString("NETWORKING_PREFERENCE_LAT", "0") ?: "0" }
        return "0"
    }

    /**
     * May be null, and is passed as the timezone field without change.
     */
    private fun getTimezone(): String? {
        return TimeZoneUtil.getTimezone()
    }

    /**
     * Stores the coordinates as decimal strings, for example "52.37" and "4.89", in two separate
     * synchronous commits; sendRequest reads them back as they are.
     */
    fun saveLocation(location: Location) {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")?.let {
            it.edit().putString("NETWORKING_PREFERENCE_LAT", location.latitude.toString()).commit()
            it.edit().putString("NETWORKING_PREFERENCE_LONG", location.longitude.toString()).commit()
        }
    }

    // Export connected contacts to CSV and hand the file to the callback
    fun exportContactsCsv(callback: ContactResultCallback) {
        // Only connected contacts are exported, ordered by dateconnected ascending, with an email
        // column and no phone column. A null event id does nothing and posts no result. A file
        // failure posts ERROR_EXPORT_TO_EMAIL instead of calling onExportFile.
        Event.getInstance().id?.let { eventId ->
            val connected = queryContactsByDate(eventId, "connected")
            val rows = connected.map { toCsvRow(it, true, false) }
            // These flags must match the ones passed to toCsvRow above, or the header and data
            // columns will not line up.
            val file = writeContactsCsv(rows, includeEmail = true, includePhone = false)

            if (file == null) {
                callback.result.postValue("ERROR_EXPORT_TO_EMAIL")
            } else {
                callback.onExportFile(file)
            }
        }
    }

    // Write contacts CSV to file
    private fun writeContactsCsv(list: List<Array<String>>, includeEmail: Boolean, includePhone: Boolean): File? {
        // The file always has the same name in the app's own files folder, which other apps
        // cannot read, so each export overwrites the previous one.
        val csvFile = File(context.filesDir, "ContactsExport.csv")
        // Declared outside the try so that finally can close it. Closing the CSVWriter also closes
        // the OutputStreamWriter and the file stream beneath it.
        var writer: CSVWriter? = null
        try {
            val fos = FileOutputStream(csvFile)

            // UTF-8 byte order mark
            fos.write(0xEF)
            fos.write(0xBB)
            fos.write(0xBF)

            // Without a charset, OutputStreamWriter uses the platform default, which is UTF-8 on
            // Android and matches the mark just written. The mark goes straight to the stream, so
            // it comes before the header.
            writer = CSVWriter(OutputStreamWriter(fos))

            // Column order is NAME, optional EMAIL, optional PHONE, TITLE, COMPANY, NOTE, the same
            // order in which toCsvRow fills a row.
            val header: Array<String> = when {
                includeEmail && includePhone -> arrayOf("NAME", "EMAIL", "PHONE", "TITLE", "COMPANY", "NOTE")
                includeEmail -> arrayOf("NAME", "EMAIL", "TITLE", "COMPANY", "NOTE")
                includePhone -> arrayOf("NAME", "PHONE", "TITLE", "COMPANY", "NOTE")
                else -> arrayOf("NAME", "TITLE", "COMPANY", "NOTE")
            }

            writer.writeNext(header)
            for (row in list) {
                writer.writeNext(row)
            }
        } catch (e: Exception) {
            AppConfig.Dev.log("Networking", "exportContactsToEmail error: ${e.message}")
            // Any write error makes the export return null, and the partly written file is left in
            // place.
            return null
        } finally {
            writer?.close()
        }
        return csvFile
    }

    // Convert a contact to a CSV row
    private fun toCsvRow(contact: TCObject, includeEmail: Boolean, includePhone: Boolean): Array<String> {
        // A contact without an id yields an empty row array.
        val contactId = contact.get("id") ?: return emptyArray()
        // First name and name are joined with one space: "X" and "Y" give "X Y", and a missing
        // first name gives " Y" with a leading space.
        val name = listOf(contact.getOrDefault("firstname", ""), contact.getOrDefault("name", "")).joinToString(" ")
        val email = contact.getOrDefault("email", "")
        val phone = contact.getOrDefault("phonenr", "")
        val title = contact.getOrDefault("function", "")
        val company = contact.getOrDefault("company", "")
        // The note is looked up separately for each contact, one database query per row.
        val note = getNoteText(contactId)

        val row = mutableListOf(name)
        if (includeEmail) {
            row.add(email)
        }
        if (includePhone) {
            row.add(phone)
        }
        row.add(title)
        row.add(company)
        row.add(note)

        return row.toTypedArray()
    }

    // Note text for a contact
    private fun getNoteText(contactId: String): String {
        // Reads the first note of type registrants for this contact id. No row, or no text, gives
        // an empty string.
        val noteEntry = DB.queryFirstWhere(
            "note",
            "type =? AND typeid =?",
            arrayOf("registrants", contactId)
        )
        return noteEntry.getOrDefault("text", "")
    }

    /**
     * Only the connected contacts of the current event are added, and nothing happens when no
     * event is set.
     */
    fun saveConnectedContactsToDevice(callback: ContactResultCallback) {
        Event.getInstance().id?.let {
            saveContactsToDevice(callback, queryContactsByDate(it, "connected"))
        }
    }

    /**
     * Calls addDeviceContact once per contact, so 5 contacts give 5 separate batches, not one
     * combined batch.
     */
    private fun saveContactsToDevice(callback: ContactResultCallback, contacts: List<TCObject>) {
        contacts.forEach { contact ->
            addDeviceContact(callback, contact)
        }
    }

    // Build the device contact insert operations for one contact
    private fun addDeviceContact(callback: ContactResultCallback, contact: TCObject) {
        // Builds one batch per contact: the raw contact insert first, then data rows that point
        // back to it.
        val operations = ArrayList<ContentProviderOperation>()

        // Create new raw contact
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )

        // Add name
        val fullName = listOf(
            contact.getOrDefault("firstname", ""),
            contact.getOrDefault("name", "")
        ).joinToString(" ")

        // withValueBackReference(RAW_CONTACT_ID, 0) takes the id from the result of operation 0,
        // the raw contact insert, so that insert must stay first in the list. With a null
        // ACCOUNT_TYPE and ACCOUNT_NAME, the raw contact is not tied to a sync account.
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName)
                .build()
        )

        // Add email
        val email = contact.getOrDefault("email", "")
        // An email row is added only for a non-empty email, and it is marked as a work address.
        if (!email.isNullOrEmpty()) {
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build()
            )
        }

        // Add company and title
        if (!contact.getOrDefault("company", "").isNullOrEmpty() ||
            !contact.getOrDefault("function", "").isNullOrEmpty()) {
            // A single Organization row carries company and title together. It is added when
            // either one is set, and each field is written only when non-empty; a title with no
            // company gives a row with TITLE and TYPE only.
            var org = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            val company = contact.getOrDefault("company", "")
            if (!company.isNullOrEmpty()) {
                org = org.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
            }

            val title = contact.getOrDefault("function", "")
            if (!title.isNullOrEmpty()) {
                org = org.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
            }

            operations.add(org.build())
        }

        // Hand the operations to the callback
        callback.addToDeviceContacts(operations)
    }
    /**
     * Stored in the same preferences file that reset clears, so after a reset the next
     * isFirstLaunch returns true again.
     */
    fun setFirstLaunch(isFirstLaunch: Boolean){
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.edit()?.putBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", isFirstLaunch)?.commit()
    }
    /**
     * Defaults to true when the key is unset, but returns false when the preferences object itself
     * is unavailable.
     */
    fun isFirstLaunch(): Boolean {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.let { return it.getBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", true) }
        return false
    }
    /**
     * Event-level default from networkingSettings. Only the string "1" counts, and a missing row
     * or key gives false.
     */
    fun isDefaultDiscoverable(): Boolean {
        Event.getInstance().id?.let {
            return DB.queryFirstByKey("networkingSettings", "eventid", it).getOrDefault("defaultdiscoverable", "0") == "1"
        }
        return false
    }
    /**
     * The user's own isdiscoverable value wins, and the event default is used only when the
     * registrant has no such key. Event default "1" with user value "0" gives false; event default
     * "1" with no user value gives true.
     */
    fun isDiscoverableByDefault(context: Context):Boolean{
        Event.getInstance().id?.let {
            val discoverable = DB.queryFirstByKey("networkingSettings", "eventid", it).getOrDefault("defaultdiscoverable", "0")

            val registrant = UserModule.getRegistrant(context)
            val status = registrant.getOrDefault("isdiscoverable", discoverable)
            return status == "1"
        }
        return false
    }
    /**
     * True only when three checks pass for the event: showchatondetail in networkingSettings (on
     * by default), feature flag "101", and enablechat in messagingsettings (off by default).
     */
    fun isChatOnDetailEnabled(): Boolean {
        Event.getInstance().id?.let {
            return DB.queryFirstByKey("networkingSettings", "eventid", it).getOrDefault("showchatondetail", "1") == "1" &&
                    FeatureFlags.isEnabled("101") &&
                    DB.queryFirstByKey("messagingsettings", "eventid", it).getOrDefault("enablechat", "0") == "1"
        }
        return false
    }
    /**
     * Defaults to shown when the event has no networkingSettings row or no showemailondetail key.
     */
    fun isEmailOnDetailShown(): Boolean {
        Event.getInstance().id?.let {
            return DB.queryFirstByKey("networkingSettings", "eventid", it).getOrDefault("showemailondetail", "1") == "1"
        }
        return false
    }
    /**
     * Needs both the event allowing interests and the user's own preference, so either one being
     * off hides interests.
     */
    fun canShowInterests(): Boolean{
        return isInterestsShown() && isShowInterest()
    }

    /**
     * Event-level switch that defaults to "1". It is the same setting that getShowInterestsSetting
     * sends to the server.
     */
    fun isInterestsShown(): Boolean {
        Event.getInstance().id?.let {
            return DB.queryFirstByKey("networkingSettings", "eventid", it).getOrDefault("showinterests", "1") == "1"
        }
        return false
    }

    /**
     * The user's preference, true when unset and false when the preferences object is unavailable.
     */
    fun isShowInterest(): Boolean {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.let { return it.getBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", true) }
        return false
    }
    /**
     * Written to the preferences file that reset clears.
     */
    fun setShowInterests(showInterests: Boolean) {
        SharedPreferenceHelper.getPreferences(context, "NETWORKING_PREFERENCE")
                ?.edit()?.putBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", showInterests)?.commit()
    }
    /**
     * Networking is usable only when FeatureFlags.isEnabled("35") and FeatureFlags.isActive("100")
     * both return true.
     */
    fun canUseNetworking(): Boolean {
        return FeatureFlags.isEnabled("35") && FeatureFlags.isActive("100")
    }

    /**
     * Returns the registrant's non-deleted interests for the event as one comma-separated string
     * under interests. GROUP_CONCAT without GROUP BY gives one row even with no matches, so the
     * result is normally a row whose interests value is null rather than an empty TCObject.
     */
    fun getInterests(eventId: String, registrantId: String): TCObject {
        val observableQuery = "SELECT GROUP_CONCAT(name)AS interests FROM (SELECT * FROM interests where registrantid =${DatabaseUtils.sqlEscapeString(registrantId)} AND isdeleted = '0' AND eventid=${DatabaseUtils.sqlEscapeString(eventId)})"
        val interestList = DB.rawQueryList(observableQuery)

        if (interestList.size > 0) {
            return interestList[0]
        }
        return TCObject()
    }
    /**
     * Same pattern as getInterests but on the mood table, returning a row whose moods column holds
     * a comma-separated list, or null when the registrant has no mood rows.
     */
    fun getEventContactsForRegistrant(eventId: String, registrantId: String): TCObject {
        val moodQuery = "SELECT GROUP_CONCAT(name)AS moods FROM (SELECT * FROM mood where registrantid =${DatabaseUtils.sqlEscapeString(registrantId)}  AND isdeleted = '0' AND eventid=${DatabaseUtils.sqlEscapeString(eventId)}) "

        val moodList = DB.rawQueryList(moodQuery)
        return if (moodList.size > 0) {
            moodList[0]
        } else {
            TCObject()
        }
    }
    /**
     * The registrant query runs once, at call time, and a missing registrant is wrapped as an
     * empty TCObject.
     */
    fun getRegistrantLiveData(eventId: String, registrantId: String): LiveData<TCObject> {
        var registrantQuery = "select * from registrant where (registrant.id == ${DatabaseUtils.sqlEscapeString(registrantId)} AND registrant.eventid == ${DatabaseUtils.sqlEscapeString(eventId)})"

        var registrantDetail = TCObject()
        val registrantList = DB.rawQueryList(registrantQuery)
        if (registrantList.size > 0) {
            registrantDetail = registrantList[0]
        }
        return TCObject.getMutableLiveTCObject(registrantDetail)
    }
    /**
     * The local note is deleted, by guid, only after the server reply matches. An empty reply or
     * any other text keeps it, so the local copy stays when the server refuses.
     */
    fun removeNoteRemote(remoteId: String) {
        val list = ArrayList<NameValuePair>()

        list.add(BasicNameValuePair("appid", AppConfig.appId))
        list.add(BasicNameValuePair("guid", remoteId))
        // Uses the three-argument request form with an action name, unlike the networking calls
        // above, which pass a method and a path.
        val response = Internet.request("removeNote", list, context)
        AppConfig.Dev.log("Networking", "Response remove request : $response")
        try {
            if (!StringUtils.isEmpty(response)) {
                // This holds when the response contains "success", ignoring case.
                if (response.contains("success", true)) {
                    DB.deleteWhereEquals("note", "guid", remoteId)
                    AppConfig.Dev.log("Networking", "Note  Removed from server")
                } else {
                    AppConfig.Dev.log("Networking", "Note not  Removed from server")
                }
            }
        } catch (ex: Exception) {
            AppConfig.Dev.log("Networking", "Not not Removed : ${ex.message}")
        }
    }
    /**
     * Sends the note for the current event and returns "success" only for a JSON reply whose
     * status is "200". An empty body, another status or unparsable JSON give "error". The local
     * table is not touched here; saveNoteLocal handles that.
     */
    fun addNoteRemote(id: String, title: String, text: String, type: String, typeId: String, userId: String, guId: String, moduleTypeId: String): String {
        val list = ArrayList<NameValuePair>()
        list.add(BasicNameValuePair("appid", AppConfig.appId))
        list.add(BasicNameValuePair("objectid", typeId))
        list.add(BasicNameValuePair("object", type))
        list.add(BasicNameValuePair("title", title))
        list.add(BasicNameValuePair("message", text))
        list.add(BasicNameValuePair("guid", guId))
        list.add(BasicNameValuePair("userid", userId))
        // The email field is looked up from the current user id through UserModule.
        list.add(BasicNameValuePair("email", UserModule.getEmail(EventSettings.getUserId(context))))
        list.add(BasicNameValuePair("eventid", Event.getInstance().id))
        val response = Internet.request("addNote", list, context)
        AppConfig.Dev.log("Networking", "Response add request  : $response")
        if (StringUtils.isEmpty(response)) {
            return "error"
        }
        return try {
            if (JSONObject(response).optString("status") == "200") {
                AppConfig.Dev.log("Note  Added to server", "")
                "success"
            } else {
                AppConfig.Dev.log("Note not  Added to server", "")
                "error"
            }
        } catch (ex: Exception) {
            AppConfig.Dev.log("Networking", "Not not Added ${ex.message}")
            "error"
        }
    }
    /**
     * Existence is checked by guid, but the update targets the row whose id equals the given id,
     * so the caller must pass the id and guid of the same note. A new note is inserted with both
     * id and guid plus the type, text and event columns set above.
     */
    fun saveNoteLocal(id: String, title: String, text: String, type: String, typeId: String, userId: String, guId: String, moduleTypeId: String) {

        val values = ContentValues()

        values.put("type", type)
        values.put("typeid", typeId)
        values.put("title", title)
        values.put("text", text)
        values.put("moduletypeid", moduleTypeId)
        values.put("eventid", Event.getInstance().id)

        if (DB.countRows("note", "guid", guId) != 0) {

            val where = "id=${DatabaseUtils.sqlEscapeString(id)}"
            DB.updateRows("note", values, where)
        } else {
            values.put("id", id)
            values.put("guid", guId)
            DB.insertRow("note", values)
        }
    }
    fun getNoteLiveData(typeId: String,moduleTypeId: String): LiveData<TCObject> {
        // type like 'registrant%' matches both registrant and registrants rows.
        val where = "typeid =${DatabaseUtils.sqlEscapeString(typeId)} AND type like 'registrant%' AND moduletypeid =${DatabaseUtils.sqlEscapeString(moduleTypeId)} AND eventid"
        return TCObject.getMutableLiveTCObject(DB.queryFirstByKey("note", where, Event.getInstance().id))
    }
    fun getNote(typeId: String): TCObject {
        // Same filter as getNoteLiveData without the module type, so a note from any module for
        // this registrant can match, and the first one found is returned.
        val where = "typeid =${DatabaseUtils.sqlEscapeString(typeId)} AND type like 'registrant%'  AND eventid"
        return DB.queryFirstByKey("note", where, Event.getInstance().id)
    }
}
