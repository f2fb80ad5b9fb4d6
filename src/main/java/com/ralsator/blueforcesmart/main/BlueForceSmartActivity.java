/*
 * Shows web pages whose URLs arrive as local broadcasts from BlueForceSmartService, and starts or
 * stops that service as the Bluetooth adapter turns on or off. onCreate sets up the WebView and
 * swipe refresh, registers a system receiver for adapter state and a local receiver for URL and
 * notify broadcasts, then either asks the user to enable Bluetooth or starts the service at once.
 * Both receivers are released in onDestroy. The WebView history and its container visibility
 * survive recreation through the saved instance state. The menu, clickBack and clickForward lead
 * to Bluetooth settings, the enable request, and history navigation that avoids returning to
 * about:blank.
 */
package com.ralsator.blueforcesmart.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralsator.blueforcesmart.R;
import com.ralsator.blueforcesmart.dialogs.MessageDialog;
import com.ralsator.blueforcesmart.main.services.BlueForceSmartService;

import static com.ralsator.blueforcesmart.BlueForceSmartDefs.ACTION_NOTIFY;
import static com.ralsator.blueforcesmart.BlueForceSmartDefs.ACTION_URL;
import static com.ralsator.blueforcesmart.BlueForceSmartDefs.KEY_NOTIFY;
import static com.ralsator.blueforcesmart.BlueForceSmartDefs.KEY_URL;

public class BlueForceSmartActivity extends AppCompatActivity {
    public static final String TAG = BlueForceSmartActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the result of the enable-Bluetooth
     * request.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Bundle key for whether the WebView container was visible, written in onSaveInstanceState and
     * read back in onCreate on recreation.
     */
    private static final String KEY_IS_WEB_VIEW_VISIBLE = "IS_WEB_VIEW_VISIBLE";
    private RelativeLayout mWebViewContainer;
    private WebView mWebView;
    private ProgressBar mWebViewProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Explicit intent built once in onCreate and reused by both startService and stopService, so
     * both calls target the same service.
     */
    private Intent mBluetoothService;

    /* Broadcast receiver to receiver Bluetooth state change */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches no case, so nothing
                // happens.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth on");
                        startBluetoothService();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth off");
                        stopBluetoothService();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Turning Bluetooth off...");
                        break;
                }
            }
        }
    };

    /* Broadcast receiver to receiver notification from service */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_URL)) {
                /* Receive URL from service */
                Log.d(TAG, "Receive URL from service");
                final String URL = intent.getStringExtra(KEY_URL);
                Log.d(TAG, "Load URL");
                // The container's visibility is what onSaveInstanceState records, so once a URL
                // has arrived the page stays shown across rotation.
                mWebViewContainer.setVisibility(View.VISIBLE);
                mWebView.loadUrl(URL);
            } else if (intent.getAction().equals(ACTION_NOTIFY)) {
                /* Receive notification from service */
                Log.d(TAG, "Receive notify from service");
                Toast.makeText(getApplicationContext(), intent.getStringExtra(KEY_NOTIFY), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_force_smart);
        Log.d(TAG, String.format("Create %s", TAG));

        /* ActionBar with Blue Force Smart version */
        getSupportActionBar().setTitle(String.format("%s %s",
                getString(R.string.app_name), getString(R.string.version)));

        /* Web view initialize */
        mWebViewContainer = findViewById(R.id.web_view_container);
        mWebViewProgressBar = findViewById(R.id.web_view_progress_bar);
        mWebView = findViewById(R.id.web_view);
        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        // Wide viewport plus overview mode fit the page width to the screen; built-in zoom allows
        // pinch zoom while the on-screen zoom buttons stay hidden.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100: any value below 100 shows the bar, and 100 hides it
                // and also ends a spinner started by swipe-to-refresh.
                switch (progress) {
                    case 100:
                        mSwipeRefreshLayout.setRefreshing(false);
                        mWebViewProgressBar.setVisibility(View.GONE);
                        break;
                    default:
                        mWebViewProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        /* Swipe to refresh web view */
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is cleared by onProgressChanged once this reload reaches
                // 100.
                mWebView.reload();
            }
        });

        /* Bluetooth adapter, receiver and start service */
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Registered before the start decision below, so after the user accepts the enable request
        // the service is started here by STATE_ON, not by onActivityResult.
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mBluetoothService = new Intent(this, BlueForceSmartService.class);

        /* Intercept filter to receive notification */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_URL);
        intentFilter.addAction(ACTION_NOTIFY);
        // Released in onDestroy together with the system receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        /* Check start of application or recreation */
        if (savedInstanceState == null) {
            /* First start, start Bluetooth service or the Bluetooth request */
            if (!mBluetoothAdapter.isEnabled())
                startBluetoothRequest();
            else
                startBluetoothService();
        } else {
            /* Recreated activity - restore web view visibility and state */
            final boolean IS_WEB_VIEW_VISIBLE = savedInstanceState.getBoolean(KEY_IS_WEB_VIEW_VISIBLE);
            // Restores the visibility saved in onSaveInstanceState. The service is not started
            // again here; a recreated activity keeps the service started on first launch.
            mWebViewContainer.setVisibility(IS_WEB_VIEW_VISIBLE ? View.VISIBLE : View.GONE);
            // Rebuilds the WebView back/forward list from the same Bundle that saveState filled.
            mWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Save WebView visibility and state, e.g screen rotation etc.*/
        outState.putBoolean(KEY_IS_WEB_VIEW_VISIBLE, mWebViewContainer.getVisibility() == View.VISIBLE);
        // Stores the WebView history alongside the visibility flag so onCreate can restore both
        // after rotation.
        mWebView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // The service is not stopped here; it is stopped only by onBackPressed or by the adapter
        // reporting STATE_OFF.
        unregisterReceiver(mBluetoothReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blue_force_smart, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /* Start bluetooth settings or the Bluetooth request */
            case R.id.menu_bluetooth:
                // When Bluetooth is already on, the item opens system Bluetooth settings;
                // otherwise it shows the same enable request used at first start.
                if (mBluetoothAdapter.isEnabled())
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                else
                    startBluetoothRequest();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* Back click */
    public void clickBack(View v) {
        Log.d(TAG, "clickBack()");

        try {
            final WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
            // On the first page getCurrentIndex() - 1 is -1; any failure reaching the previous
            // entry's URL ends in the catch below, which leaves the page unchanged.
            final String HISTORY_URL = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();

            /* Don't go back to about:blank */
            if (!HISTORY_URL.equals("about:blank")) {
                // Going back only to a real page keeps the view off about:blank, e.g. history
                // [about:blank, page1] at index 1 stays on page1.
                mWebView.goBack();
            }
        } catch (Exception e) {
            /* No previous history entry */
        }
    }

    /* Forward click */
    public void clickForward(View v) {
        Log.d(TAG, "clickForward()");
        // canGoForward guards the call, so the tap does nothing at the newest entry.
        if (mWebView.canGoForward()) mWebView.goForward();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed()");
        // Back press both finishes the activity through super and stops the scanning service.
        stopBluetoothService();
    }

    /* Request for Bluetooth */
    private void startBluetoothRequest() {
        Log.d(TAG, "Start bluetooth request");
        // Orientation stays portrait until onActivityResult resets it to UNSPECIFIED for this
        // request code.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // The orientation is reset for both OK and CANCELED, so the lock lasts only while
                // the request is shown.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                switch (resultCode) {
                    case RESULT_OK:
                        // OK only logs, because mBluetoothReceiver starts the service when the
                        // adapter reports STATE_ON.
                        Log.d(TAG, "Request bluetooth - OK");
                        break;
                    case RESULT_CANCELED:
                        Log.d(TAG, "Request bluetooth - CANCELED");
                        final String TITLE = getString(R.string.app_name);
                        final String TEXT = getString(R.string.enable_bluetooth_for_communicate);
                        // The message text doubles as the fragment tag.
                        MessageDialog.newInstance(TITLE, TEXT).show(getFragmentManager(), TEXT);
                        break;
                }
                break;
        }
    }

    /* Start Bluetooth LE service*/
    private void startBluetoothService() {
        Log.d(TAG, "Start Bluetooth service");
        // Calling startService while the service already runs delivers another onStartCommand to
        // the existing instance rather than creating a second one.
        startService(mBluetoothService);
    }

    /* Stop Bluetooth LE service*/
    private void stopBluetoothService() {
        Log.d(TAG, "Stop Bluetooth service");
        // stopService does nothing if the service is not running, so STATE_OFF and a back press
        // can both call it without harm.
        stopService(mBluetoothService);
    }
}
