/*
 * Tracks attached Moto Mod hardware through the ModManager obtained from DemoActivity and through
 * receivers for attach and detach broadcasts, and lets a scene react when a mod is attached. init
 * must be called before any broadcast can be handled; it registers both receivers on the
 * application context. Each query method re-reads the manager and inspects the first connected
 * mod, so its result reflects the current attachment, while the public fields hold only details
 * from the last attach broadcast. A scene and JSON action stored through
 * setModTypeChangedPromptAction run on attach, gated by showmodPrompt and lastModType.
 */
package com.welvatro.demo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welvatro.util.Log;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModDisplay;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;

import java.util.List;

import org.json.JSONArray;

public class MotoModUtil {
    final public static String LOG_ID = "MotoModUtil";
    /**
     * Shared instance whose fields are written from receiver callbacks and read by other callers.
     */
    public static final MotoModUtil inst = new MotoModUtil();

    /**
     * vid and pid come from the attach intent extras and fall back to 0 when an extra is absent.
     */
    public int vid;
    public int pid;
    public String vendor;
    public String product;
    public String type;
    public String cat;
    /**
     * Only the value 1 enables the type-change prompt on attach.
     */
    public int showmodPrompt;
    private Context mContext;

    private Scene currentScene;

    private JSONArray modChangePromptAction;
    /**
     * Type code from getModeType recorded after the last prompt; attach compares against it so the
     * prompt runs only when the type differs.
     */
    public  int lastModType;

    //Moto Mods
    private ModManager currentMods;



    public void init(Context context) {

        currentMods  = DemoActivity.getModManager();

        // The application context keeps the receiver registrations independent of the caller's
        // context.
        mContext  = context.getApplicationContext();

        final BroadcastReceiver modAttachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if (action != null ) {
                    if( action.equals("com.motorola.mod.action.MOD_ATTACH")) {

                        vid         = intent.getIntExtra("vid",0);
                        pid         = intent.getIntExtra("pid",0);
                        vendor      = intent.getStringExtra("vendor");
                        product     = intent.getStringExtra("product");
                        type        = intent.getStringExtra("type");
                        cat         = intent.getStringExtra("category");
                        Logger.inst.addEventIfSessionActive("ModAttached productid "+pid);

                        Log.i(LOG_ID, "motoMod action:" + action + " Vendor: " + vendor + " " + vid + " product: " + product + " " + pid + " Category: " + cat + " type: " + type );

                        // Example: lastModType 0 and a projector now attached gives type 2, so the
                        // prompt runs and lastModType becomes 2; a second projector attach then
                        // skips it.
                        if (showmodPrompt == 1 && getModeType() != lastModType) {
                            modTypeChangedPrompt();
                        }

                        // Independent of showmodPrompt: whenever a scene is registered, the action
                        // array runs here as well, after any prompt above.
                        if (currentScene != null) {
                            Log.i(LOG_ID, "motoMod screen action show prompt " + showmodPrompt );
                            try {
                                currentScene.doActionArray(modChangePromptAction);
                                Log.i(LOG_ID, "motoMod screen action " + modChangePromptAction.toString());
                            } catch (Exception e) {
                                Log.i(LOG_ID, "motoMod screen action error");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        mContext.registerReceiver(modAttachReceiver, new IntentFilter("com.motorola.mod.action.MOD_ATTACH"));

        final BroadcastReceiver modDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if (action != null ) {
                    if( action.equals("com.motorola.mod.action.MOD_DETACH")) {
                        Logger.inst.addEventIfSessionActive("ModDetached");
                        // vid and pid keep their last values; only the string fields are cleared.
                        currentMods =  null;
                        vendor      = null;
                        product     = null;
                        type        = null;
                        cat         = null;

                        Log.i(LOG_ID, "motoMod action: ModDetached");
                        // The returned type is discarded, but the call goes through
                        // getModAttached, which reassigns currentMods from DemoActivity.
                        getModeType();
                    }
                }
            }
        };

        mContext.registerReceiver(modDetachReceiver, new IntentFilter("com.motorola.mod.action.MOD_DETACH"));

    }


    public  ModDevice getModAttached() {
        try {
            currentMods = DemoActivity.getModManager();

            // Only element 0 is ever returned. A null manager throws here, and the catch turns
            // that into a null result.
            List<ModDevice> connectedList = currentMods.getModList(true);
            if (connectedList == null) {
                Log.i(LOG_ID, "motoMod connectedList is null");
                return null;
            } else if (connectedList.size() == 0) {
                Log.i(LOG_ID, "motoMod connectedList is empty");
                return null;
            } else {
                Log.i(LOG_ID, "motoMod connectedList has one mod");
                return  (ModDevice) connectedList.get(0);
            }
        }
        catch (Exception  e) {
            Log.i(LOG_ID, "motoMod connectedList exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public  int getModeType() {
        // Checks run in a fixed order so later matches win: audio overrides projector, projector
        // overrides battery, and camera returns 3 at once. A mod declaring battery and audio gives
        // 4; one declaring camera and audio gives 3.
        int res = 0; // 0: no mod, 1 battery, 2 projector, 3 camera, 4 audio
        ModDevice mod = getModAttached();
        if (mod !=null ){
            if (mod.hasDeclaredProtocol(ModProtocol.Protocol.BATTERY)) {
                Log.i(LOG_ID, "motoMod has battery");
                res = 1;
            }

            if (mod.hasDeclaredProtocol(ModProtocol.Protocol.MODS_DISPLAY )) {
                Log.i(LOG_ID, "motoMod has projector");
                res = 2;
            }

            if (mod.hasDeclaredProtocol(ModProtocol.Protocol.CAMERA_EXT )) {
                Log.i(LOG_ID, "motoMod has camera");
                return 3;
            }
            if (mod.hasDeclaredProtocol(ModProtocol.Protocol.MODS_AUDIO )) {
                Log.i(LOG_ID, "motoMod has audio");
                res = 4;
            }
        }
        return res;
    }

    /**
     * Product id of the first attached mod, or 0 when none is attached or the lookup failed.
     */
    public  int getModeID() {
        int res = 0;
        ModDevice mod = getModAttached();
        if (mod !=null)
            res = mod.getProductId();

        return res;
    }

    public  String getModeProductName() {
        String res = null;
        ModDevice mod = getModAttached();
        if (mod !=null)
            res = mod.getProductString();

        return res;
    }
    public void turnOnModProject() {
        ModDevice mod = getModAttached();
        if (mod !=null && mod.hasDeclaredProtocol(ModProtocol.Protocol.MODS_DISPLAY )) {
            // currentMods was just refreshed by getModAttached, so the display manager comes from
            // the current ModManager.
            final ModDisplay modDisplay = (ModDisplay) currentMods.getClassManager(ModProtocol.Protocol.MODS_DISPLAY);
            modDisplay.setModDisplayState(2);
        }
    }
    public void turnOffModProject() {


        ModDevice mod = getModAttached();
        if (mod !=null && mod.hasDeclaredProtocol(ModProtocol.Protocol.MODS_DISPLAY )) {
            final ModDisplay modDisplay = (ModDisplay) currentMods.getClassManager(ModProtocol.Protocol.MODS_DISPLAY);
            modDisplay.setModDisplayState(0);
        }
    }

    public void logModID() {
        int modID= 0;
        ModDevice mod = getModAttached();
        if (mod !=null)
            modID =  mod.getProductId();
        else
            modID =  0;
        // Logs through addEvent rather than addEventIfSessionActive as the receivers do, and
        // records 0 when no mod is attached.
        Logger.inst.addEvent("AttachedMod productid "+modID);

    }

    /**
     * Must be called before an attach for either scene action to run; a null scene skips the
     * second run in the attach receiver.
     */
    public void setModTypeChangedPromptAction(Scene scene, JSONArray action) {
            modChangePromptAction =action;
            currentScene = scene;
    }

    private void modTypeChangedPrompt() {
        try {

            // Any failure, including a null scene, is caught so lastModType is still updated
            // below.
            currentScene.doAction(modChangePromptAction);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-queries the attached mod instead of reusing the value the attach receiver compared.
        lastModType = getModeType();
    }
}
