/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** No watch is there to open a channel to: the channel is always null. */
public class ChannelApi {
    public interface OpenChannelResult extends Result {
        Channel getChannel();
    }

    public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path) {
        return new PendingResult<OpenChannelResult>(new OpenChannelResult() {
            public Channel getChannel() {
                return null;
            }

            public Status getStatus() {
                return Status.FAILED;
            }
        });
    }
}
