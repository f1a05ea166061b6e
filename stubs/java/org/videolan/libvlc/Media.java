/* Stand-in for LibVLC, a native video renderer that is not available here: no CPU is reported compatible, and a player only reports an error. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public Media(LibVLC libVLC, Uri uri) {
    }
}
