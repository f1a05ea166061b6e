/* Stand-in for the foldable posture sensor (a device not here): the posture is always unknown (0). */
package androidx.window;

public class DeviceState {
    public static final int POSTURE_UNKNOWN = 0;

    public int getPosture() {
        return POSTURE_UNKNOWN;
    }
}
