package com.welvatro.demo.lib.actions;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.welvatro.util.Log;

/**
 * Handy little tool that will dismiss the secure keyguard - the thing
 * that pops up asking for a pin/pattern/password.
 *
 * This will set it to run automatically again after 30 seconds, so that
 * if something occurs while we're attempting to unlock the device that
 * pops up again, the screen will be unlocked automatically.
 *
 * For automatic re-run, please note that the instance of the keyguard
 * isn't preserved, so it will be recreated.
 */
public class EnsureDeviceUnlocked extends Action {
  private static final String LOG_ID = EnsureDeviceUnlocked.class.getSimpleName();

  // Will attempt to unlock the keyguard 30 seconds after the first time.
  private static final int RE_RUN_DELAY = (int)DateUtils.SECOND_IN_MILLIS * 30;

  public static final int INITIAL_DELAY = (int)DateUtils.SECOND_IN_MILLIS * 3;

  private final Activity act;
  private final KeyguardManager keyMan;
  private final boolean reRun;

  /**
   * Prepare to dismiss the keyguard.
   *
   * @param act The activity that hosts us.
   */
  public EnsureDeviceUnlocked(Activity act) {
    this(act, true);
  }

  private EnsureDeviceUnlocked(Activity act, boolean reRun) {
    this.act = act;
    this.reRun = reRun;
    keyMan = (KeyguardManager)act.getSystemService(Context.KEYGUARD_SERVICE);
  }

  public static boolean canRun() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  @Override
  public void run() {
    if (!canRun()) {
      return;
    }

    if (act.isFinishing() || act.isDestroyed()) {
      Log.e(LOG_ID, "Cannot touch keyguard / lock screen: activity has gone away.");
      return;
    }

    performUnlock();
  }

  protected String isLockedString() {
    return keyMan.inKeyguardRestrictedInputMode() ? "device is locked" : "device isn't locked anyway";
  }

  protected void performUnlock() {
    Log.i(LOG_ID, "Attempting unlock when "+isLockedString()+", is simple lock screen? "+(!keyMan.isKeyguardSecure())+", is lock screen active? "+keyMan.isKeyguardLocked());
    final EnsureDeviceUnlocked self = this;

    keyMan.requestDismissKeyguard(act, new KeyguardManager.KeyguardDismissCallback() {
      /**
       * Called when Keyguard has been dismissed successfully and is going away.
       */
      @Override
      public void onDismissSucceeded() {
        Log.i(LOG_ID, "Dismissed keyguard / lock screen.");
        if (reRun)  {
          runDelayedBy(new EnsureDeviceUnlocked(self.act, false), RE_RUN_DELAY);
        }
      }

      /**
       * The attempt to dismiss the Keyguard could not be completed. Keyguard will not be dismissed.
       */
      @Override
      public void onDismissError() {
        Log.e(LOG_ID, "Couldn't dismiss keyguard / lock screen. ("+isLockedString()+")");
        if (keyMan.inKeyguardRestrictedInputMode()) {
          runDelayedBy(self, RE_RUN_DELAY);
        } else if (reRun) {
          runDelayedBy(new EnsureDeviceUnlocked(self.act, false), RE_RUN_DELAY);
        }
      }

      /**
       * Called when Keyguard has been cancelled. This means the request to dismiss the
       * keyguard was dismissed, following which the lock screen, if any was previously
       * showing, will be shown again.
       */
      @Override
      public void onDismissCancelled() {
        Log.e(LOG_ID, "Lost keyguard dismissal -- lock screen may show again.");
        if (keyMan.inKeyguardRestrictedInputMode()) {
          runDelayedBy(self, RE_RUN_DELAY);
        } else if (reRun) {
          runDelayedBy(new EnsureDeviceUnlocked(self.act, false), RE_RUN_DELAY);
        }
      }
    });
  }

  protected void runDelayedBy(EnsureDeviceUnlocked task, long delayMillis) {
    Handler hand = new Handler(Looper.getMainLooper());
    hand.postDelayed(task, delayMillis);
  }
}
