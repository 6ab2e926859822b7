package network.bluetooth;

import android.bluetooth.BluetoothDevice;

import game.RemoteDevice;

/**
 * A remote device reached over Bluetooth, known by its address.
 */
public abstract class RemoteBluetoothDevice extends RemoteDevice {

    private final BluetoothDevice device;

    public RemoteBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String getIdString() {
        // The address serves as the id and as the key the control handler passes to getBLERemote.
        return device.getAddress();
    }
}
