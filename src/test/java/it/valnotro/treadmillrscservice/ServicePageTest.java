package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.hardware.Sensor;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ServicePageTest extends AppTest {

    private static final UUID RSC_SERVICE = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");

    private void startCalibrated() {
        prefs().edit().putFloat("beltLengthValue", 3f).commit();
        startServicePage();
    }

    private Fragment fragment() {
        return page.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private int color(int id) {
        return ((TextView) page.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void magnetPulsesGiveTheSpeedShownAndSentUntilTheyStop() throws Exception {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startCalibrated();
        connectDevice();

        // A 3 m belt turning once a second runs at 10.8 km/h.
        List<String> statuses = runTreadmill(13000, 1000, 0);
        assertTrue(statuses.toString(), statuses.indexOf("Initializing") < statuses.indexOf("Started")
                && statuses.indexOf("Started") < statuses.indexOf("OK"));
        assertEquals("OK", statuses.get(statuses.size() - 1));
        assertEquals(10.8, Double.parseDouble(text(page, R.id.speed)), 0.11);
        byte[] rsc = nextNotification(RSC_MEASUREMENT);
        assertEquals(768, uint16(rsc, 1), 8);
        assertEquals(1080, uint16(nextNotification(TREADMILL_DATA), 2), 11);

        runTreadmill(11500, 0, 0);
        assertEquals("No magnet pulse from the belt", text(page, R.id.status));
        assertEquals(page.getColor(R.color.text_error), color(R.id.status));
        List<byte[]> sent = server().sent(RSC_MEASUREMENT);
        assertEquals(0, uint16(sent.get(sent.size() - 1), 1));
    }

    @Test
    public void cadenceFollowsTheStepsWithin25OfTheSpeedsTypicalCadence() throws Exception {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        startCalibrated();
        connectDevice();

        // 60 steps/min at 10.8 km/h, whose typical cadence is 175, is held at 150.
        runTreadmill(13000, 1000, 1000);
        assertEquals(150, nextNotification(RSC_MEASUREMENT)[3] & 0xff);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertEquals("150", text(page, R.id.cadence));
        // 170 steps/min lies within the range and is sent as it is, once the steps at 60 have left
        // the average over two sendings.
        runTreadmill(9500, 1000, 353);
        List<byte[]> sent = server().sent(RSC_MEASUREMENT);
        assertEquals(170, sent.get(sent.size() - 1)[3] & 0xff, 2);
    }

    @Test
    public void inclineIsMeasuredFromTheGravitySensorAfterResetInclination() throws Exception {
        prefs().edit().putInt("orientationValue", 1).commit();
        addSensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY);
        startCalibrated();
        connectDevice();
        assertEquals(View.GONE, page.findViewById(R.id.label_chooseOrientationMessage).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.inclination).getVisibility());

        ((Button) page.findViewById(R.id.button_resetInclination)).performClick();
        Thread.sleep(700);
        sense(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        assertEquals(View.VISIBLE, page.findViewById(R.id.inclination).getVisibility());
        // The top of the phone faces the console, and the belt rises 5 % toward it.
        double angle = Math.atan(0.05);
        for (int i = 0; i < 11; i++)
            sense(Sensor.TYPE_GRAVITY, 0, (float) (9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)));
        assertEquals("5", text(page, R.id.inclination));
        // The Treadmill Data inclination is in tenths of a percent.
        assertEquals(50, uint16(nextNotification(TREADMILL_DATA), 7));
        // Downhill is shown and sent as flat.
        for (int i = 0; i < 11; i++)
            sense(Sensor.TYPE_GRAVITY, 0, (float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)));
        assertEquals("0", text(page, R.id.inclination));
        assertEquals(0, uint16(nextNotification(TREADMILL_DATA), 7));
    }

    @Test
    public void withoutBeltLengthTheCalibrationNoticeShowsUntilSettingsSaveOne() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startServicePage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_calibration).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_service).getVisibility());

        openFromMenu(0).findViewById(R.id.button_saveAndExit).performClick();
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.layout_calibration).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_service).getVisibility());
    }

    @Test
    public void withoutMagnetometerTheNotFoundToastShows() {
        startCalibrated();
        assertEquals("Magnetic sensor not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceFindsTheAdvertisedServicesReadsThemAndSubscribes() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startCalibrated();
        BluetoothLeAdvertiser advertiser = ((BluetoothManager) page.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
        assertEquals(Arrays.asList(new ParcelUuid(RSC_SERVICE), new ParcelUuid(UUID.fromString("00001826-0000-1000-8000-00805f9b34fb"))),
                shadowOf(advertiser).getLastAdvertisingData().getServiceUuids());
        assertEquals(3, gattServer().getServices().size());
        connectDevice();
        BluetoothGattServerCallback callback = server().getGattServerCallback();
        BluetoothGattService rsc = gattServer().getService(RSC_SERVICE);

        BluetoothGattCharacteristic location = rsc.getCharacteristic(UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb"));
        callback.onCharacteristicReadRequest(device, 1, 0, location);
        assertArrayEquals(new byte[] { 0 }, server().getResponses().get(0));
        BluetoothGattCharacteristic feature = rsc.getCharacteristic(UUID.fromString("00002a54-0000-1000-8000-00805f9b34fb"));
        callback.onCharacteristicReadRequest(device, 2, 0, feature);
        assertArrayEquals(feature.getValue(), server().getResponses().get(1));

        BluetoothGattDescriptor configuration = rsc.getCharacteristic(RSC_MEASUREMENT).getDescriptors().get(0);
        callback.onDescriptorWriteRequest(device, 3, configuration, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        callback.onDescriptorReadRequest(device, 4, 0, configuration);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, server().getResponses().get(3));
    }

    @Test
    public void magnetIntervalsAreTakenWholeHalvedOrThirdedAndAnInconsistentOneRestartsTheSeries() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startCalibrated();
        Fragment fragment = fragment();
        ReflectionHelpers.setField(fragment, "lastDetectedMagnetTime", 0L);
        String[] statuses = { "Initializing", "Started", "OK", "OK", "OK", "Initializing", "Started", "Initializing" };
        // 2000 and 3000 after 1000 are a missed pass or two; 500 is too short, 1500 too long.
        long[] times = { 1000, 2000, 3000, 5000, 8000, 8500, 9500, 11000 };
        for (int i = 0; i < times.length; i++) {
            ReflectionHelpers.callInstanceMethod(fragment, "addNewMagnetDetectedTime", ClassParameter.from(long.class, times[i]));
            assertEquals("at " + times[i], statuses[i], text(page, R.id.status));
        }
        assertEquals(Arrays.asList(1000L, 1000L, 1000L), ReflectionHelpers.<LinkedList<Long>>getField(fragment, "mMagnetDetectionTimes"));
    }

    @Test
    public void theFreeVersionMessageShowsUnlessFullVersionIsOwned() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startCalibrated();
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_noLicense).getVisibility());
        assertEquals(page.getString(R.string.billingMessage1FreeVersion), text(page, R.id.text_noLicense));
        closePage();

        BillingClient.setOwnedPurchases(new Purchase("full_version", 1L, Purchase.PurchaseState.PURCHASED, true));
        startServicePage();
        assertEquals(View.GONE, page.findViewById(R.id.text_noLicense).getVisibility());
    }

    @Test
    public void theFreeVersionStopsAfter140Notifications() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        startCalibrated();
        ReflectionHelpers.setField(fragment(), "mSentCount", 140);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertEquals(page.getString(R.string.billingMessage2FreeVersion), text(page, R.id.text_noLicense));
        assertEquals(View.GONE, page.findViewById(R.id.gridLayout_characteristicsValues).getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(fragment(), "mServiceStopped"));
    }
}
