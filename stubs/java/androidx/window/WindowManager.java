/* Stand-in for the foldable posture sensor (a device not here): the posture is always unknown (0). */
package androidx.window;

import android.content.Context;

public class WindowManager {
    public WindowManager(Context context, Object windowBackend) {
    }

    public DeviceState getDeviceState() {
        return new DeviceState();
    }
}
