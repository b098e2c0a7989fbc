package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.permissions.RequestPermissionObject;
import com.melvovio.app.utils.LinkLauncher;
import com.melvovio.app.utils.TCObject;

import java.util.Iterator;

/**
 * The base of the attendee screens: the attendee shown, whose action cells its listeners serve.
 */
public abstract class AttendeeBaseFragment extends BaseFragment {

    /** The attendee's row of the table attendees. */
    TCObject attendee = new TCObject();
    String attendeeId;
    /** Shown while a chat with the attendee is being created. */
    ProgressDialog chatProgressDialog;

    /**
     * Null while the fragment is not attached.
     */
    Activity hostActivity() {
        return getActivity();
    }

    /**
     * The storage permissions asked for a document (code 80) were answered: once both are
     * granted, the queued document opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This starts false for an empty result, as when the dialog is dismissed. Every entry must
        // be granted: one denial of two keeps the document closed.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The iterator allows removal while walking. Every queued request with this code is
        // dropped, and each code-80 request opens its own document.
        for (Iterator<RequestPermissionObject> iterator = permissionRequests.iterator(); iterator.hasNext(); ) {
            RequestPermissionObject request = iterator.next();
            if (request.getRequestCode() == requestCode) {
                iterator.remove();
                if (requestCode == 80 && granted) {
                    LinkLauncher.openDocument(hostActivity(), request.getPayload());
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
