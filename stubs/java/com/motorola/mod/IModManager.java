/* Stand-in for the Moto Mod service (a device accessory not here): no service binder, so no mods. */
package com.motorola.mod;

import android.os.IBinder;

public interface IModManager {
    abstract class Stub {
        /** @return null: no Mod service answers here. */
        public static IModManager asInterface(IBinder binder) {
            return null;
        }
    }
}
