package com.welvatro.demo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The logic of the host's main screen: the host Activity binds itself to it and forwards each
 * of these calls.
 */
public interface ActivityInterface {
    void bindActivity(Activity activity);

    int version();

    void onCreate(Bundle savedState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    /** @return true while work is still running. */
    boolean onDestroy();

    void onNewIntent(Intent intent);

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle saveState);

    void onRestoreInstanceState(Bundle savedState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onAttachFragment(Fragment fragment);

    boolean onCreateOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    /** @return false when the host should handle the key itself. */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
