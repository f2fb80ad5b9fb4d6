/*
 * Robolectric tests for the Bluetooth LE service, with the test acting as the device. It
 * advertises scan results, answers the service's GATT connection with a service holding a ready
 * and a text characteristic, and feeds text notifications to the callback the service registered.
 * startService launches the activity with Bluetooth on and starts the service from the intent the
 * activity sent, so the service scans at once. connect must run before notifyChunk, since it
 * stores the GATT, characteristics and callback that notifyChunk uses.
 */
package com.ralsator.blueforcesmart.main.services;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;

import com.ralsator.blueforcesmart.R;
import com.ralsator.blueforcesmart.main.BlueForceSmartActivity;
import com.ralsator.blueforcesmart.main.BlueForceSmartActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static com.ralsator.blueforcesmart.BlueForceSmartDefs.DEVICE_NAME;
import static com.ralsator.blueforcesmart.main.BlueForceSmartActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* The test plays the BlueF_S device through Robolectric's Bluetooth shadows */
@RunWith(RobolectricTestRunner.class)
public class BlueForceSmartServiceTest {
    /**
     * Service and characteristic ids the service looks up on the connected device; CLIENT_CONFIG
     * is the descriptor that must receive the enable-notification value.
     */
    private static final UUID SERVICE = UUID.fromString("01B00C7B-153C-45F9-B083-FE135E4E5CA0");
    private static final UUID READY = UUID.fromString("01B20C7B-153C-45F9-B083-FE135E4E5CA0");
    private static final UUID TEXT = UUID.fromString("01B10C7B-153C-45F9-B083-FE135E4E5CA0");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Application app = RuntimeEnvironment.getApplication();
    private BlueForceSmartActivity activity;
    private ShadowBluetoothLeScanner scanner;
    private BluetoothDevice other;
    private BluetoothDevice device;
    private Intent started;
    private ServiceController<BlueForceSmartService> service;
    private BluetoothGattCharacteristic ready;
    private BluetoothGattCharacteristic text;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    /**
     * Last value the service wrote to the ready characteristic, cleared before each chunk.
     */
    private byte[] readyWritten;

    private BluetoothDevice advertise(String address, String name) {
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(found).setName(name);
        // No scan record, with zero signal strength and timestamp; the name set on the shadow
        // device is what the service can match.
        scanner.addScanResult(new ScanResult(found, null, 0, 0));
        return found;
    }

    /* Start the app with Bluetooth on, and the service that it starts */
    @Before
    public void startService() throws Exception {
        activity = BlueForceSmartActivityTest.launch(true).get();
        scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        other = advertise("00:11:22:33:44:55", "Other");
        device = advertise("AA:BB:CC:DD:EE:FF", DEVICE_NAME);
        // A second result for the same device checks that a repeated advertisement does not open a
        // second GATT.
        scanner.addScanResult(new ScanResult(device, null, 0, 1)); // advertises again before connecting
        started = shadowOf(app).getNextStartedService();
        // startCommand with flags 0 and start id 1 delivers the activity's intent, which starts
        // the scan.
        service = Robolectric.buildService(BlueForceSmartService.class, started).create().startCommand(0, 1);
    }

    /* The device answers the connection with its service */
    private void connect() {
        // The ready characteristic can be read and written and holds 1.
        ready = new BluetoothGattCharacteristic(READY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ);
        ready.setValue(new byte[]{1});
        // The text characteristic only notifies, and carries the configuration descriptor the
        // service writes to.
        text = new BluetoothGattCharacteristic(TEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        text.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService gattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(ready);
        gattService.addCharacteristic(text);
        // The GATT the service opened on the device after matching its scan result.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(gattService);
        // Reporting the connection and running the looper lets the service discover services and
        // enable notifications before the callback is swapped.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(app.getMainLooper()).idle();
        /* From here the device calls the service's callback itself, and records what is written to it */
        callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                // Only writes to the ready characteristic are kept, to check the acknowledgment.
                if (written.getUuid().equals(READY)) readyWritten = written.getValue();
            }
        });
    }

    /* The device notifies one chunk, 0xFE and 0xFF written as \u00FE and \u00FF */
    private void notifyChunk(String chunk) {
        byte[] value = chunk.getBytes(StandardCharsets.ISO_8859_1);
        text.setValue(value);
        // Clearing first makes the check below prove that this chunk, not an earlier one, got a
        // write.
        readyWritten = null;
        callback.onCharacteristicChanged(gatt, text, value);
        shadowOf(app.getMainLooper()).idle();
        // Every chunk must be answered by writing 1 to the ready characteristic.
        assertArrayEquals(new byte[]{1}, readyWritten);
    }

    @Test
    public void bluetoothOnAtStartStartsServiceThatScans() {
        assertEquals(BlueForceSmartService.class.getName(), started.getComponent().getClassName());
        // One registered scan callback means the service is scanning.
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void connectsOnlyToBlueForceSmartAndEnablesUrlNotification() {
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        connect();
        // Scanning stops once the device is connected.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                text.getDescriptor(CLIENT_CONFIG).getValue());
    }

    @Test
    public void urlInChunksOpensInWebView() {
        connect();
        notifyChunk("\u00FEhttps://example.com/");
        assertEquals(app.getString(R.string.sending_data), ShadowToast.getTextOfLatestToast());
        notifyChunk("path?q=1");
        notifyChunk("&r=2\u00FF");
        assertEquals(app.getString(R.string.data_upload_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view_container).getVisibility());
        assertEquals("https://example.com/path?q=1&r=2", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void textThatIsNoWebUrlLoadsNothing() {
        connect();
        // Plain text and a file URL are both framed by the markers, yet neither loads, the
        // container stays hidden and the last toast is still the sending one.
        notifyChunk("\u00FEnot a url\u00FF");
        notifyChunk("\u00FEfile:///sdcard/index.html\u00FF");
        assertEquals(app.getString(R.string.sending_data), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_container).getVisibility());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void disconnectionClosesGattAndScansAgain() {
        connect();
        // A disconnect must close the GATT and restart the scan.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, scanner.getScanCallbacks().size());
        /* Bluetooth turned off: the rescan's new GATT disconnects and is closed, with no scan while the LE scanner is gone */
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // The rescan still sees the device's scan results and opens a second GATT on it.
        BluetoothGatt rescanned = shadowOf(device).getBluetoothGatts().get(1);
        callback.onConnectionStateChange(rescanned, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(rescanned).isClosed());
    }

    /* Leaving while the device has not answered yet */
    @Test
    public void destroyingServiceStopsScanAndClosesGatt() {
        // Destroying before the device answers must stop the scan and close the one GATT opened so
        // far.
        service.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
