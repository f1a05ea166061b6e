/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Channels open only to the paired watch; what is written to one reaches the watch when it is
 * closed. The watch writes nothing back.
 */
public class ChannelApi {
    public interface OpenChannelResult extends Result {
        Channel getChannel();
    }

    public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, final String nodeId, final String path) {
        final Channel channel = Watch.PAIRED == null || !Watch.PAIRED.getId().equals(nodeId) ? null : new Channel() {
            private final ByteArrayOutputStream written = new ByteArrayOutputStream();

            public String getNodeId() {
                return nodeId;
            }

            public String getPath() {
                return path;
            }

            public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
                return new PendingResult<GetInputStreamResult>(new GetInputStreamResult() {
                    public InputStream getInputStream() {
                        // Always empty in this stub; in Play services this stream carries the
                        // bytes that the other node sends over the channel.
                        return new ByteArrayInputStream(new byte[0]);
                    }

                    public Status getStatus() {
                        return Status.SUCCESS;
                    }
                });
            }

            public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
                return new PendingResult<GetOutputStreamResult>(new GetOutputStreamResult() {
                    public OutputStream getOutputStream() {
                        return written;
                    }

                    public Status getStatus() {
                        return Status.SUCCESS;
                    }
                });
            }

            public void close(GoogleApiClient client) {
                Watch.PAIRED.receive(path, written.toByteArray());
            }
        };
        return new PendingResult<OpenChannelResult>(new OpenChannelResult() {
            public Channel getChannel() {
                return channel;
            }

            public Status getStatus() {
                return channel == null ? Status.FAILED : Status.SUCCESS;
            }
        });
    }
}
