/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/** The paired watch is the one node, if there is one. */
public class NodeApi {
    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            public List<Node> getNodes() {
                return Watch.PAIRED == null ? Collections.<Node>emptyList() : Collections.<Node>singletonList(Watch.PAIRED);
            }

            public Status getStatus() {
                return Watch.PAIRED == null ? Status.FAILED : Status.SUCCESS;
            }
        });
    }
}
