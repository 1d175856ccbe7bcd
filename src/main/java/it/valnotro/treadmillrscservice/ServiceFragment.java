package it.valnotro.treadmillrscservice;

import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * A screen that serves GATT services: ServicePage puts its services on the GATT server and hands
 * it what connected devices ask of them.
 */
public abstract class ServiceFragment extends Fragment {

    /**
     * Services in the order they are added to the server. ServicePage advertises the first two, so
     * the list must hold at least two.
     */
    public abstract List<BluetoothGattService> getBluetoothGattServices();

    /**
     * indicate is true only for the exact indication value. Any other enabling value means
     * notifications.
     */
    public abstract void notificationsEnabled(BluetoothGattCharacteristic characteristic, boolean indicate);

    public abstract void notificationsDisabled(BluetoothGattCharacteristic characteristic);

    /** Returns the GATT status to answer the write with. */
    public abstract int writeCharacteristic(BluetoothGattCharacteristic characteristic, int offset, byte[] value);

    /**
     * ServicePage implements this by notifying every connected device.
     */
    public interface ServiceFragmentDelegate {
        void sendNotificationToDevices(BluetoothGattCharacteristic characteristic);
    }
}
