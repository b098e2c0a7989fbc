// Stand-in for the Loopd badge SDK's scanned beacon (the SDK is on no registry): b() is the badge
// id and d() whether the badge carries contact data, as ContactManager uses them.
package com.loopd.sdk.beacon.model;

public class Beacon {

    private final String id;
    private final boolean withData;

    public Beacon(String id, boolean withData) {
        this.id = id;
        this.withData = withData;
    }

    public String b() {
        return id;
    }

    public boolean d() {
        return withData;
    }
}
