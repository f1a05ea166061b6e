/* Stand-in for LibVLC, a native video renderer that is not available here: no CPU is reported compatible, and a player only reports an error. */
package org.videolan.libvlc.util;

import android.content.Context;

public class VLCUtil {
    public static class MachineSpecs {
        public boolean is64bits;
        public boolean hasArmV6;
        public boolean hasArmV7;
        public float frequency;
        public int processors;
    }

    public static boolean hasCompatibleCPU(Context ctx) {
        return false;
    }

    public static String getErrorMsg() {
        return "LibVLC is not available";
    }

    /** @return null: the specs are not known. */
    public static MachineSpecs getMachineSpecs() {
        return null;
    }
}
