/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/** Data items are dropped. */
public class DataApi {
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
    }
}
