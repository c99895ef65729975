package com.mivorio.dev603083.app934728;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. It sets the content view through the setContentView() hook, sets up the
 * action bar, colours the controls once the screen is built, handles the Up arrow and binds the
 * audio cache service.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether the parent screen can be reached from a screen of the given theme.
     */
    static class ThemeChecker {
        boolean isReachable(Context context, String theme) {
            // Only the "material" theme reaches the parent; any other theme, or null, gives false.
            return "material".equals(theme);
        }
    }

    /**
     * The screen's views exist when this returns: screens look them up right after
     * super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so code that runs while the views are built can use
        // ConnectivityUtil. The application context is stored rather than the screen itself.
        AppInfo.appContext = getApplicationContext();
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up is shown only when onOptionsItemSelected has a parents[0] to go to.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    /**
     * Runs after the screen's onCreate, so the music controls it inflated from its ViewStub can
     * be coloured.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Up returns to the first parent screen, reusing it if it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP finishes the screens above an existing parent instead of stacking a
                // new copy. finish() removes this screen even when the parent was not in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No common items are added; the flag is ignored.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when a late ad source is ready. There is none, so nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Starts the audio cache service (so a download started through the binder finishes after
     * the screen stops), binds it and registers the receiver for its DOWNLOADED and DELETED
     * broadcasts.
     */
    protected void bindCache(ServiceConnection connection, BroadcastReceiver receiver) {
        // Both starting and binding use this one intent.
        Intent intent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.START", null, this,
                AudioCacheService.class);
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.DELETED");
        // Broadcasts that carry the DEFAULT category match; broadcasts with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected void unbindCache(ServiceConnection connection, BroadcastReceiver receiver) {
        // Undoes bindCache and needs the same connection and receiver. unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
    }

    /**
     * The screens override this and call super; android.app.Activity has no such method.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
