/*
 * Sets up a simulated phone for the Robolectric tests: a Bluetooth adapter turned on, a GATT
 * server shadow that records each notification, and helpers that start ServicePage, open its menu
 * screens, feed sensor events and wait for notifications. Subclasses start the page with
 * startServicePage, drive the sensors through sense or runTreadmill, then read what was sent with
 * nextNotification or server().sent; closePage shuts the page down after each test. Waiting is
 * done on the wall clock with real sleeps.
 */
package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The phone as the tests set it up, and what they share: ServicePage, its menu, sensors and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingGattServer.class)
public abstract class AppTest {

    static final UUID RSC_MEASUREMENT = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    static final UUID TREADMILL_DATA = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb");

    /** Robolectric's server does not record notifications; this one does. */
    @Implements(BluetoothGattServer.class)
    public static class RecordingGattServer extends ShadowBluetoothGattServer {
        /**
         * notified and values are parallel lists: entry i of values holds the bytes sent with
         * entry i of notified.
         */
        final List<BluetoothGattCharacteristic> notified = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        @Implementation
        protected synchronized boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            notified.add(characteristic);
            // clone keeps the bytes as they were at send time, even if the same array is changed
            // afterwards.
            values.add(characteristic.getValue().clone());
            return true;
        }

        /**
         * Synchronized with the recording method, because notifications are recorded from the
         * fragment's sender thread while the test thread reads them here.
         */
        synchronized List<byte[]> sent(UUID uuid) {
            List<byte[]> sent = new ArrayList<>();
            for (int i = 0; i < notified.size(); i++)
                if (notified.get(i).getUuid().equals(uuid))
                    sent.add(values.get(i));
            return sent;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
    ActivityController<ServicePage> controller;
    ServicePage page;

    @Before
    public void setUpPhone() {
        // Runs before each test so that no test sees purchases or flow outcomes an earlier test
        // set through setOwnedPurchases or setFlowOutcome.
        BillingClient.reset();
        // The adapter must be on before ServicePage.onStart, which asks it for an advertiser.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void closePage() {
        // Stops the fragment's 3 s sender with it
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * sense looks sensors up through getDefaultSensor, so each type must be added here before
     * events of that type are sent.
     */
    void addSensors(int... types) {
        for (int type : types)
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    void startServicePage() {
        // setup runs the activity through create, start and resume, so onStart has opened the GATT
        // server and started advertising; idle then runs the main-thread work those steps queued.
        controller = Robolectric.buildActivity(ServicePage.class).setup();
        page = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    BluetoothGattServer gattServer() {
        // Reads the private field by its name, so the name here has to match ServicePage's field.
        return ReflectionHelpers.getField(page, "mGattServer");
    }

    RecordingGattServer server() {
        return Shadow.extract(gattServer());
    }

    void connectDevice() {
        // Reports the device as connected to the server's callback, so that ServicePage's device
        // set, which notifications go to, contains it.
        server().notifyConnection(device);
    }

    /** Opens one of ServicePage's menu items as the user does, in the activity it starts. */
    Activity openFromMenu(int index) {
        // The menu is filled by the page itself, so item i carries id i and maps to SCREENS[i].
        Menu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onOptionsItemSelected(menu.getItem(index));
        // Builds the screen from the Intent the page just started, with its fragment class name
        // and title extras.
        return Robolectric.buildActivity(ScreenPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Values go in x, y, z order, so sense(type, 0, 0, 120) puts 120 on the z axis.
     */
    void sense(int type, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).build());
    }

    /**
     * Feeds the magnetometer (a resting field of 40, a magnet pass of 120) and the accelerometer
     * (a step peak of 20) in real time, as the app reads them on the wall clock; an interval of 0
     * means none. Returns each status that ServicePage showed, in order.
     */
    List<String> runTreadmill(long durationMs, long magnetIntervalMs, long stepIntervalMs) throws InterruptedException {
        List<String> statuses = new ArrayList<>();
        long start = System.currentTimeMillis();
        long nextMagnet = start;
        long nextStep = start;
        // Each pass takes about 5 ms. Adding the interval to the due time, rather than to now,
        // keeps passes on schedule: with a 500 ms magnet interval over 2000 ms, passes fall due at
        // 0, 500, 1000 and 1500 ms.
        for (long now = start; now - start < durationMs; now = System.currentTimeMillis()) {
            boolean magnet = magnetIntervalMs > 0 && now >= nextMagnet;
            if (magnet)
                nextMagnet += magnetIntervalMs;
            sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, magnet ? 120 : 40);
            if (stepIntervalMs > 0) {
                boolean step = now >= nextStep;
                if (step)
                    nextStep += stepIntervalMs;
                sense(Sensor.TYPE_ACCELEROMETER, 0, 0, step ? 20 : 9.8f);
            }
            // The status view can be absent before the page has built its view, so such passes
            // record nothing.
            if (page != null && page.findViewById(R.id.status) != null) {
                String status = text(page, R.id.status);
                // A status is recorded only when it differs from the last one, so a run of equal
                // readings appears once.
                if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status))
                    statuses.add(status);
            }
            Thread.sleep(5);
        }
        return statuses;
    }

    /** Waits for the next notification of the characteristic, sent every 3 s, and returns its value. */
    byte[] nextNotification(UUID uuid) throws InterruptedException {
        // Counts the values already sent for this characteristic, so that the value at index count
        // is the first one sent after the call.
        int count = server().sent(uuid).size();
        long start = System.currentTimeMillis();
        while (server().sent(uuid).size() <= count) {
            // Fails the test after 4 s, which allows one missed beat of the 3 s sender.
            assertTrue("no notification within 4 s", System.currentTimeMillis() - start < 4000);
            Thread.sleep(20);
        }
        return server().sent(uuid).get(count);
    }

    static int uint16(byte[] value, int offset) {
        // Reads little-endian: the bytes 0x34 then 0x12 give 0x1234, which is 4660.
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8;
    }
}
