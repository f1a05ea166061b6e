/* Stand-in for LibVLC, a native video renderer that is not available here: no CPU is reported compatible, and a player only reports an error. */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {
    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    public LibVLC(ArrayList<String> options) {
    }

    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
    }

    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
    }

    public void release() {
    }
}
