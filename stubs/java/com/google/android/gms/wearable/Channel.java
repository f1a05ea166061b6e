/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {
    interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }

    String getNodeId();

    String getPath();

    PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client);

    PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client);

    void close(GoogleApiClient client);
}
