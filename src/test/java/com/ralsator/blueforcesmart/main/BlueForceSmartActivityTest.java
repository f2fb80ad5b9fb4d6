/*
 * Robolectric tests that drive the launcher activity through its life cycle and check how it
 * reacts to the Bluetooth adapter state, its menu, its web view and local URL broadcasts. launch
 * sets the shadow adapter's state before building the activity from the package's launch intent.
 * Each test then reads the results back through the shadows: started and stopped services,
 * activities started for a result, dialogs, and web view history. launch and webView are shared
 * with the service tests, which use the running activity to see loaded URLs.
 */
package com.ralsator.blueforcesmart.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralsator.blueforcesmart.R;
import com.ralsator.blueforcesmart.main.services.BlueForceSmartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static com.ralsator.blueforcesmart.BlueForceSmartDefs.ACTION_URL;
import static com.ralsator.blueforcesmart.BlueForceSmartDefs.KEY_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueForceSmartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /* Start the app as the launcher does: the manifest's launcher activity */
    @SuppressWarnings("unchecked")
    public static ActivityController<BlueForceSmartActivity> launch(boolean bluetoothOn) throws Exception {
        // The adapter state is set before the activity is built, so its creation already sees
        // Bluetooth on or off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Application app = RuntimeEnvironment.getApplication();
        // The class is resolved from the manifest's launch intent rather than named directly, so
        // the tests follow whichever activity the launcher would open.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume, and makes the activity visible, as a
        // real launch does.
        return Robolectric.buildActivity((Class<BlueForceSmartActivity>) activity, intent).setup();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static ShadowWebView shadowWebView(Activity activity) {
        return shadowOf(webView(activity));
    }

    private void broadcast(Intent intent, boolean local) {
        // A local broadcast reaches only receivers registered with LocalBroadcastManager; the
        // other branch reaches receivers registered on the application.
        if (local) LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        else app.sendBroadcast(intent);
        // Running the main looper's queued work delivers the broadcast before the caller asserts.
        shadowOf(app.getMainLooper()).idle();
    }

    private void assertService(Intent intent) {
        assertEquals(BlueForceSmartService.class.getName(), intent.getComponent().getClassName());
    }

    private void assertEnableRequest(BlueForceSmartActivity activity) {
        // Takes the next activity started for a result from the shadow's queue, so a later call
        // finds only later requests.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The screen must be locked to portrait while the enable request is open.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void startOpensScreenWithTitleAndHiddenWebView() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        assertEquals("Blue Force Smart 1.0", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_container).getVisibility());
    }

    @Test
    public void bluetoothOffAtStartAsksToEnableInPortrait() throws Exception {
        assertEnableRequest(launch(false).get());
        // With Bluetooth off, no service may be started at launch.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void answerToEnableRequestUnlocksOrientationAndShowsDialogWhenCancelled() throws Exception {
        BlueForceSmartActivity activity = launch(false).get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering with RESULT_OK must unlock the orientation and show no dialog.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Locking again by hand lets the cancelled answer prove that it unlocks the orientation
        // too.
        activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Pending main-thread work runs before the latest dialog is looked up.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.enable_bluetooth_for_communicate), shadowOf(dialog).getMessage());
    }

    @Test
    public void bluetoothStateChangeStartsAndStopsService() throws Exception {
        launch(false);
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // putExtra replaces EXTRA_STATE on the same intent, so the two broadcasts carry STATE_ON
        // and then STATE_OFF.
        broadcast(stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON), false);
        // Bluetooth was off at launch, so the next started service can only come from this
        // broadcast.
        assertService(shadowApp.getNextStartedService());
        broadcast(stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF), false);
        assertService(shadowApp.getNextStoppedService());
    }

    @Test
    public void bluetoothMenuOpensSettingsOrAsksToEnable() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_bluetooth));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Turning the adapter off after launch sends the same menu item down the enable-request
        // branch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_bluetooth));
        assertEnableRequest(activity);
    }

    @Test
    public void progressBarShowsWhileLoadingAndHidesWithSpinnerAtEnd() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        View progressBar = activity.findViewById(R.id.web_view_progress_bar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        // The spinner is turned on first, so the final check shows that finished loading turned it
        // off.
        swipe.setRefreshing(true);
        // At 40 percent the bar must be shown; at 100 it must be hidden and the spinner stopped.
        shadowWebView(activity).getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowWebView(activity).getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void swipeReloadsWebView() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        /* The listener that the activity gave the layout, called as a finished swipe calls it */
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_layout))).onRefresh();
        assertEquals(1, shadowWebView(activity).getReloadInvocations());
    }

    @Test
    public void backAndForwardButtonsWalkHistoryButNeverBackToBlank() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        ViewGroup buttons = activity.findViewById(R.id.web_view_buttons);
        ShadowWebView history = shadowWebView(activity);
        // Child 0 is the back button and child 1 the forward button; clicking back with an empty
        // history must not fail.
        buttons.getChildAt(0).performClick(); // no history at all
        history.pushEntryToHistory("about:blank");
        history.pushEntryToHistory("https://example.com/a");
        // With history blank then a, going back would land on the blank page, so no goBack call
        // may be made.
        buttons.getChildAt(0).performClick(); // would reach about:blank
        assertEquals(0, history.getGoBackInvocations());

        history.pushEntryToHistory("https://example.com/b");
        // With blank, a and b in history, back reaches a, and forward then returns to b.
        buttons.getChildAt(0).performClick();
        assertEquals("https://example.com/a", webView(activity).getUrl());
        buttons.getChildAt(1).performClick();
        assertEquals("https://example.com/b", webView(activity).getUrl());
    }

    @Test
    public void rotationKeepsWebViewWithoutNewRequestOrService() throws Exception {
        ActivityController<BlueForceSmartActivity> controller = launch(false);
        // The enable request from launch is consumed here, so the check after recreation sees only
        // new requests.
        shadowOf(controller.get()).getNextStartedActivityForResult();
        // The URL arrives as a local broadcast, and the shadow web view gets the matching history
        // entry.
        broadcast(new Intent(ACTION_URL).putExtra(KEY_URL, "https://example.com/"), true);
        shadowWebView(controller.get()).pushEntryToHistory("https://example.com/");

        // recreate runs the full destroy and create cycle of a rotation; the container must stay
        // visible with the same URL, and neither an enable request nor a service may be started
        // again.
        BlueForceSmartActivity activity = controller.recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view_container).getVisibility());
        assertEquals("https://example.com/", webView(activity).getUrl());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void leavingStopsServiceAndUnregistersReceivers() throws Exception {
        ActivityController<BlueForceSmartActivity> controller = launch(true);
        // Pressing back must stop the service before the activity is torn down.
        controller.get().onBackPressed();
        assertService(shadowApp.getNextStoppedService());

        controller.pause().stop().destroy();
        // After destroy, no receiver may remain for the adapter's state changes.
        assertFalse(shadowApp.hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        broadcast(new Intent(ACTION_URL).putExtra(KEY_URL, "https://example.com/"), true);
        // A URL broadcast after destroy must reach no receiver, so the web view records no load.
        assertNull(shadowWebView(controller.get()).getLastLoadedUrl());
    }
}
