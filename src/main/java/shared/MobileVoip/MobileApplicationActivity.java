/*
 * Base activity that ties a BroadcastHub to the activity lifecycle and logs each lifecycle step.
 * Subclasses declare their broadcast listeners in registerSubscriptions, which onCreate calls
 * once. onResume registers the hub and onPause unregisters it, so listeners hear broadcasts only
 * while the activity is in the foreground; onDestroy unregisters the hub if it is still
 * registered. The menu comes from menuResId only when hasMenu is set; otherwise the default menu
 * is used.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.CLock;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import logging.AppLogger;
import logging.DebugLog;

public abstract class MobileApplicationActivity extends AppCompatActivity {

    private int menuResId = 0;
    private boolean hasMenu = false;
    protected BroadcastHub broadcastHub = null;

    public MobileApplicationActivity() {
        // The activity is passed as context before onCreate; the hub calls registerReceiver only
        // later, from onResume, once the context is attached.
        broadcastHub = new BroadcastHub(this);
        hasMenu = false;
    }

    /**
     * Receives the hub through its subscribe-only interface; subscriptions made here take effect
     * at the first onResume.
     */
    protected abstract void registerSubscriptions(BroadcastSubscription broadcastSubscription);

    @Override
    protected void onDestroy() {

        try {
            // Logs the current call stack with one frame per line; any failure while building it
            // is ignored, so destruction goes on.
            AppLogger.log(
                "MOBAPPACT",
                "Stack trace: " + Arrays.toString(Thread
                    .currentThread().getStackTrace()).replace(
                    ",", ",\n"));
        } catch (Exception e) {
        }

        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onDestroy");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onDestroy();
        // Checked so that a hub already unregistered by onPause is not unregistered twice;
        // unregister itself would only log in that case.
        if (broadcastHub.isRegistered()) {

            broadcastHub.unregister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (hasMenu) {
            // Lets a subclass consume the item by returning true; otherwise the base class handles
            // it.
            if (onCustomOptionsItemSelected(item.getItemId())) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onPause");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onPause();

        broadcastHub.unregister();
    }

    @Override
    protected void onRestart() {
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onRestart");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "[" + getClass().getName() + "] > onResume()");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onResume();
        broadcastHub.register();
    }

    @Override
    protected void onStart() {
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onStart");
        } finally {
            CLock.getInstance().myUnlock();
        }


        super.onStart();
    }

    @Override
    protected void onStop() {
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onStop");
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hasMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuResId, menu);
            return true;
        }

        // Provide default menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hook for subclasses, reached only when hasMenu is set; the default consumes nothing.
     */
    protected boolean onCustomOptionsItemSelected(int menuId) {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onCreated - savedInstanceState=%s",
                savedInstanceState);
        } finally {
            CLock.getInstance().myUnlock();
        }

        super.onCreate(savedInstanceState);

        registerSubscriptions(broadcastHub);
    }


}
