/*
 * Opens an item's document link on tap when both external storage read and write permissions are
 * held. Otherwise it records the link with request code 80 in the owner's permissionRequests and
 * then asks for both permissions under that same code.
 */
package com.melvovio.app.modules.attendees;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.permissions.RequestPermissionObject;
import com.melvovio.app.utils.LinkLauncher;
import com.melvovio.app.utils.TCObject;

class DocumentClickListener implements View.OnClickListener {

    final AttendeeBaseFragment owner;
    final TCObject item;

    DocumentClickListener(AttendeeBaseFragment owner, TCObject item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        if (ContextCompat.checkSelfPermission(owner.hostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(owner.hostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LinkLauncher.openDocument(owner.hostActivity(), item.get("documentlink"));
        } else {
            // The code stored here matches the one passed to requestPermissions below, pairing
            // this pending link with the permission result.
            owner.permissionRequests.add(new RequestPermissionObject(80, item.get("documentlink")));
            ActivityCompat.requestPermissions(owner.hostActivity(), new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 80);
        }
    }
}
