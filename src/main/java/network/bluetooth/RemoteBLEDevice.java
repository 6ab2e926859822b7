package network.bluetooth;

import android.bluetooth.BluetoothDevice;

import network.BluetoothLEConnector;
import network.ControlHandler;

/**
 * A central connected to the Neon GATT server.
 */
public class RemoteBLEDevice extends RemoteBluetoothDevice {

    private final BluetoothLEConnector connector;
    /**
     * Set from the GATT server callbacks and read by the control handler, so the field is
     * volatile.
     */
    private volatile int connState = BluetoothLEConnector.NEON_BLE_STATE_NONE;

    public RemoteBLEDevice(BluetoothLEConnector connector, BluetoothDevice device) {
        super(device);
        this.connector = connector;
    }

    /**
     * Called from the GATT server callbacks; a change is reported to the control handler.
     */
    public void setConnState(int state) {
        // A repeated state sends no message.
        if (connState == state) return;
        connState = state;
        // what is HANDLER_CONN, arg1 is the new state and obj is this device; ControlHandler reads
        // only obj.
        connector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_CONN.getValue(), state, 0, this).sendToTarget();
    }

    @Override
    public boolean isConnected() {
        return connState == BluetoothLEConnector.NEON_BLE_STATE_CONNECTED;
    }
}
