package com.ralsator.blueforcesmart.main;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.ralsator.blueforcesmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueForceSmartActivityTest {

    /* Start the app as the launcher does: the manifest's launcher activity */
    @SuppressWarnings("unchecked")
    static ActivityController<BlueForceSmartActivity> launch(boolean bluetoothOn) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<BlueForceSmartActivity>) activity, intent).setup();
    }

    @Test
    public void startOpensScreenWithTitleAndHiddenWebView() throws Exception {
        BlueForceSmartActivity activity = launch(true).get();
        assertEquals("Blue Force Smart 1.0", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_container).getVisibility());
    }
}
