/*
 * Runs the running-sensor service. Each onStart puts a fresh RunningSpeedCadenceServiceFragment on
 * screen, opens a GATT server, adds the fragment's services one at a time and advertises the first
 * two; onStop undoes those steps. The server callback keeps connected devices in a shared set,
 * answers reads from the stored values, hands characteristic writes to the fragment, and turns its
 * notifications on or off when a client writes a configuration descriptor. The fragment calls back
 * sendNotificationToDevices, which notifies every device in the set. The options menu opens the
 * other screens in a ScreenPage by fragment class name.
 */
package it.valnotro.treadmillrscservice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuItem;

import it.valnotro.treadmillrscservice.fragments.CreditsFragment;
import it.valnotro.treadmillrscservice.fragments.HelpFragment;
import it.valnotro.treadmillrscservice.fragments.RunningSpeedCadenceServiceFragment;
import it.valnotro.treadmillrscservice.fragments.SettingsFragment;
import it.valnotro.treadmillrscservice.fragments.TreadmillCalibrationFragment;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The start: shows the service screen, puts its services on a GATT server and advertises them, so
 * that a watch or a training app takes this phone for a running sensor and a treadmill.
 */
public class ServicePage extends Activity implements ServiceFragment.ServiceFragmentDelegate {

    /**
     * Clients write this descriptor to switch notifications or indications.
     * getClientCharacteristicConfigurationDescriptor builds descriptors with it, and
     * onDescriptorWriteRequest recognises them by it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The menu's screens, each opened in a ScreenPage; the item id is the index
    private static final Class<?>[] SCREENS = { SettingsFragment.class, TreadmillCalibrationFragment.class, HelpFragment.class, CreditsFragment.class };

    /**
     * Runs parallel to SCREENS, with the same length and order, because onCreateOptionsMenu
     * indexes both arrays with one counter.
     */
    private static final int[] SCREEN_TITLES = { R.string.title_settings, R.string.title_calibration, R.string.title_help, R.string.title_credits };

    /**
     * Replaced on every onStart. The server callbacks and onRequestPermissionsResult reach the
     * fragment through this field, so they always address the current one.
     */
    private RunningSpeedCadenceServiceFragment mServiceFragment;

    /**
     * Opened in onStart and closed in onStop; the callbacks answer requests through it.
     */
    private BluetoothGattServer mGattServer;

    private BluetoothLeAdvertiser mAdvertiser;

    /**
     * Services still waiting to be added. onStart fills it, addNextService drains it, and onStop
     * clears it so that a stop in the middle of adding leaves nothing behind for the next start.
     */
    private final LinkedList<BluetoothGattService> mServicesToAdd = new LinkedList<>();

    // Changed by the server's callbacks and read by the fragment's sender thread
    private final Set<BluetoothDevice> mBluetoothDevices = new CopyOnWriteArraySet<>();

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Any state other than connected removes the device. A repeated connect adds nothing
            // new, because the collection is a set.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                mBluetoothDevices.add(device);
            else
                mBluetoothDevices.remove(device);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // The status is not checked: each completed add, whatever its result, moves on to the
            // next queued service.
            addNextService();
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // Every read succeeds and returns the value the fragment last stored on the
            // characteristic, with the requested offset echoed back.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The fragment decides the status. The response carries only that status and no value.
            int status = mServiceFragment.writeCharacteristic(characteristic, offset, value);
            if (responseNeeded)
                mGattServer.sendResponse(device, requestId, status, 0, null);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Only configuration descriptor writes change any state; other descriptor writes are
            // still answered with success below, but nothing is stored.
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)) {
                // The value is stored so that a later onDescriptorReadRequest returns what the
                // client set.
                descriptor.setValue(value);
                // Any value other than the disable one counts as enabling. indicate is true only
                // for the exact indication value, so the notification value enables with indicate
                // false.
                if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                    mServiceFragment.notificationsDisabled(descriptor.getCharacteristic());
                else
                    mServiceFragment.notificationsEnabled(descriptor.getCharacteristic(),
                            Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            }
            if (responseNeeded)
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
    };

    /**
     * Has no overrides, so the result of starting is not observed. The same instance must be
     * passed to stopAdvertising so the advertiser can match the advertisement.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment reads the saved settings only when it makes its view, so a fresh one takes
        // up what Settings or the calibration saved meanwhile.
        mServiceFragment = new RunningSpeedCadenceServiceFragment();
        // replace rather than add, so a start that follows a stop swaps out the previous fragment
        // instead of stacking a second one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mServiceFragment).commit();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mGattServer = bluetoothManager.openGattServer(this, mGattServerCallback);
        // The queue is filled only after the server exists, because addNextService calls it
        // straight away.
        mServicesToAdd.addAll(mServiceFragment.getBluetoothGattServices());
        addNextService();

        // The advertisement is connectable so that clients can open a connection to the GATT
        // server.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .build();
        // The first two services, Running Speed and Cadence and Fitness Machine, are the ones a
        // watch or a training app looks for.
        AdvertiseData.Builder data = new AdvertiseData.Builder();
        // Needs the fragment to return at least two services; with fewer, subList throws
        // IndexOutOfBoundsException.
        for (BluetoothGattService service : mServiceFragment.getBluetoothGattServices().subList(0, 2))
            data.addServiceUuid(new ParcelUuid(service.getUuid()));
        // The adapter supplies an advertiser only while Bluetooth is on.
        mAdvertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        mAdvertiser.startAdvertising(settings, data.build(), mAdvertiseCallback);
    }

    /**
     * A phone takes one service at a time and tells of each in onServiceAdded; a server that holds
     * the service at once tells nothing, so the next one follows straight away.
     */
    private void addNextService() {
        while (!mServicesToAdd.isEmpty()) {
            BluetoothGattService service = mServicesToAdd.remove();
            mGattServer.addService(service);
            // Null means the add is still pending, so the method returns and onServiceAdded calls
            // it again. For example, with three services queued on a phone that adds them
            // asynchronously, each call adds one, and three callbacks empty the queue; the last
            // callback finds the queue empty and does nothing.
            if (mGattServer.getService(service.getUuid()) == null)
                return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the same callback instance that startAdvertising was given.
        mAdvertiser.stopAdvertising(mAdvertiseCallback);
        // Emptied with the server, so that sendNotificationToDevices targets no device of the
        // closed server.
        mBluetoothDevices.clear();
        mServicesToAdd.clear();
        mGattServer.close();
    }

    @Override
    public void sendNotificationToDevices(BluetoothGattCharacteristic characteristic) {
        // Iterates over a snapshot of the copy-on-write set, so a connect or disconnect during the
        // loop does not disturb it. confirm false sends a notification, not an indication.
        for (BluetoothDevice device : mBluetoothDevices)
            mGattServer.notifyCharacteristicChanged(device, characteristic, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Goes straight to the current service fragment, without calling super.
        mServiceFragment.callbackRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id and order equal its index i, and onOptionsItemSelected relies on this to
        // index SCREENS with the item id.
        for (int i = 0; i < SCREENS.length; i++)
            menu.add(Menu.NONE, i, i, SCREEN_TITLES[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ScreenPage receives the class name for Fragment.instantiate and the item's title as its
        // own title.
        startActivity(new Intent(this, ScreenPage.class)
                .putExtra(ScreenPage.EXTRA_FRAGMENT, SCREENS[item.getItemId()].getName())
                .putExtra(Intent.EXTRA_TITLE, item.getTitle()));
        return true;
    }

    /**
     * Builds a new descriptor on each call, so every characteristic gets its own instance and its
     * own stored value. The descriptor can be read and written.
     */
    public static BluetoothGattDescriptor getClientCharacteristicConfigurationDescriptor() {
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Starts out disabled, so a read before any client write reports notifications off.
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return descriptor;
    }
}
