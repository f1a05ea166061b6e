/* Stand-in for the Moto Mod service (a device accessory not here): no service binder, so no mods. */
package com.motorola.mod;

import android.content.Context;

public class ModManager {
    public ModManager(Context context, IModManager service) {
    }
}
