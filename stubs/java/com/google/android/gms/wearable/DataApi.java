/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/** No watch is there to take data items: they are dropped. */
public class DataApi {
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
    }
}
