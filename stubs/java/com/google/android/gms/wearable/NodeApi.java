/* Stand-in for Google Play services (no Play services or paired watch here): the client never connects, so nothing is sent or received. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/** No watch is paired: there are never any nodes. */
public class NodeApi {
    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            public List<Node> getNodes() {
                return Collections.emptyList();
            }

            public Status getStatus() {
                return Status.FAILED;
            }
        });
    }
}
