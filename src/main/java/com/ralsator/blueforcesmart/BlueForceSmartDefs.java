/*
 * Constants shared by the Bluetooth service and the activity: broadcast action names, their extra
 * keys, and the scanned device name.
 */
package com.ralsator.blueforcesmart;

public class BlueForceSmartDefs {
    public static final String ACTION_URL = "com.ralsator.blueforcesmart.ACTION_URL";
    public static final String KEY_URL = "URL";

    public static final String ACTION_NOTIFY = "com.ralsator.blueforcesmart.ACTION_NOTIFY";
    public static final String KEY_NOTIFY = "NOTIFY";

    public static final String DEVICE_NAME = "BlueF_S";
}
