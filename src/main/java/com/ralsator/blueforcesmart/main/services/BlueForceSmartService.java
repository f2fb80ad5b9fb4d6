package com.ralsator.blueforcesmart.main.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.ralsator.blueforcesmart.BlueForceSmartDefs;
import com.ralsator.blueforcesmart.R;

import java.util.Arrays;
import java.util.UUID;

public class BlueForceSmartService extends Service {
    public static final String TAG = BlueForceSmartService.class.getSimpleName();

    /* UUID for Blue Force Smart */
    private static final UUID UUID_SERVICE = UUID.fromString("01B00C7B-153C-45F9-B083-FE135E4E5CA0");
    private static final UUID UUID_READY_CHARACTERISTIC = UUID.fromString("01B20C7B-153C-45F9-B083-FE135E4E5CA0");
    private static final UUID UUID_TEXT_CHARACTERISTIC = UUID.fromString("01B10C7B-153C-45F9-B083-FE135E4E5CA0");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mUrl = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not needed in application
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("Create %s", TAG));
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        /* Start discovery when create service */
        startDiscovery();
        return START_NOT_STICKY;
    }

    /* Check name 'BlueF_S' and try to connect if founded */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, String.format("Find %s", result.toString()));
            /* Connect to device, once while a connection is open or pending */
            if (mBluetoothGatt == null && BlueForceSmartDefs.DEVICE_NAME.equals(result.getDevice().getName())) {
                Log.d(TAG, String.format("Connected to %s", result.getDevice().getAddress()));
                mBluetoothGatt = result.getDevice().connectGatt(getApplicationContext(), false, mBluetoothGattCallback);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, String.format("Scan failed with error %d", errorCode));
        }
    };

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Connection state change...");

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Device connected");
                    /* Stop discovery and start discovery services */
                    stopDiscovery();
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Device disconnected");
                    close();
                    startDiscovery();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "Services discovered...");
            /* Read ready characteristic*/
            gatt.readCharacteristic(gatt.getService(UUID_SERVICE).getCharacteristic(UUID_READY_CHARACTERISTIC));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, String.format("Characteristic read [%s]", characteristic.getUuid().toString()));

            /* If ready characteristic was read, enable notification */
            if (characteristic.getUuid().equals(UUID_READY_CHARACTERISTIC)) {
                Log.d(TAG, "Device is ready");
                /* Notification for URL */
                setUrlNotification(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, String.format("Characteristic changed [%s]", characteristic.getUuid().toString()));

            /* New byte to string - it could be begin of URL string */
            byte[] BYTES = characteristic.getValue();
            final String BYTES_TO_STRING = new String(BYTES);
            Log.d(TAG, String.format("Bytes(%s) String(%s)", Arrays.toString(BYTES), BYTES_TO_STRING));

            /* First 0xFE - clear previous URL */
            if (BYTES[0] == (byte) 0xFE) {
                Log.d(TAG, "First byte, reset URL");
                mUrl = "";
                sendNotify(getApplicationContext().getString(R.string.sending_data));
            }

            /* Construct new URL */
            mUrl += BYTES_TO_STRING;

            /* Last 0xFF - URL finished */
            if (BYTES[BYTES.length - 1] == (byte) 0xFF) {
                mUrl = mUrl.substring(1, mUrl.length() - 1); // Strip start and end markers
                Log.d(TAG, String.format("Last byte, final URL: %s", mUrl));

                if (URLUtil.isNetworkUrl(mUrl)) {
                    /* Valid http or https URL, send it to activity */
                    sendNotify(getApplicationContext().getString(R.string.data_upload_finished));
                    sendURL();
                }
            }

            /* Reset ready characteristic value to device for send the next dat */
            final BluetoothGattCharacteristic readyCharacteristic = gatt.getService(UUID_SERVICE).getCharacteristic(UUID_READY_CHARACTERISTIC);
            readyCharacteristic.setValue(new byte[]{1});
            gatt.writeCharacteristic(readyCharacteristic);

            /* Notification for URL */
            setUrlNotification(gatt);
        }
    };

    /* Stop discovery, the LE scanner is null while Bluetooth is off */
    private void stopDiscovery() {
        Log.d(TAG, "stopDiscovery()");
        if (mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
    }

    /* Start discovery, the LE scanner is null while Bluetooth is off */
    private void startDiscovery() {
        Log.d(TAG, "startDiscovery()");
        if (mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
    }

    /* Enable notification for URL, text characteristic */
    private void setUrlNotification(BluetoothGatt gatt) {
        /* Gat characteristic and enable notification */
        final BluetoothGattCharacteristic TEXT_CHARACTERISTIC = gatt.getService(UUID_SERVICE).getCharacteristic(UUID_TEXT_CHARACTERISTIC);
        gatt.setCharacteristicNotification(TEXT_CHARACTERISTIC, true);
        /* Characteristic descriptor notification */
        final BluetoothGattDescriptor descriptor = TEXT_CHARACTERISTIC.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /* Send URL by intent - picked up by activity */
    private void sendURL() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BlueForceSmartDefs.ACTION_URL).putExtra(BlueForceSmartDefs.KEY_URL, mUrl));
    }

    /* Send notification by intent - picked up by activity */
    private void sendNotify(String notification) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BlueForceSmartDefs.ACTION_NOTIFY).
                putExtra(BlueForceSmartDefs.KEY_NOTIFY, notification));
    }

    /* Close Bluetooth GATT */
    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        stopDiscovery();
        close();
    }
}
