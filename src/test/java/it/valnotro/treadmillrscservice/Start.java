package it.valnotro.treadmillrscservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as the host: a phone with Bluetooth on and the three sensors
 * the service screen reads. It shows ServicePage, prints what the screen shows and the GATT
 * services it opened, and ends. Run by name (see README), not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY })
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));

        ActivityController<ServicePage> controller = Robolectric.buildActivity(ServicePage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("ServicePage shows:");
        printTexts(controller.get().getWindow().getDecorView());
        System.out.println("GATT services opened:");
        BluetoothGattServer server = ReflectionHelpers.getField(controller.get(), "mGattServer");
        for (BluetoothGattService service : server.getServices())
            System.out.println("  " + service.getUuid());

        controller.pause().stop().destroy();
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
