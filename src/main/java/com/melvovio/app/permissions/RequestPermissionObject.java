package com.melvovio.app.permissions;

/**
 * A permission request a screen is waiting on: its request code and what to do with it.
 */
public class RequestPermissionObject {

    /**
     * The code is passed with the request, and the permission result comes back under the same
     * code.
     */
    private final int requestCode;
    private final String payload;

    public RequestPermissionObject(int requestCode, String payload) {
        this.requestCode = requestCode;
        this.payload = payload;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getPayload() {
        return payload;
    }
}
