/*
 * Tracks whether the Bluetooth adapter is on, using a volatile flag shared by the adapter-state
 * broadcast receiver and any thread that reads it. startBluetooth registers the receiver once and
 * also sets the flag at once when the adapter is already enabled; terminateBluetooth clears the
 * flag and unregisters the receiver. This class keeps no remote devices: lookup always yields null
 * and outgoing messages are only logged.
 */
package network;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.CoreApplication;

import game.RemoteDevice;

import network.bluetooth.RemoteBLEDevice;

//######################################################
//
// BLUETOOTH CONNECTOR - follows the adapter state
//
//######################################################
public class BluetoothConnector {

    /**
     * Current state of the blinking Bluetooth LED on the control view.
     */
    public static boolean bluetoothDiscoveringLEDState = false;

    /**
     * RemoteBLEDevice posts its connection changes to this handler through getHandler().
     */
    private final ControlHandler handler;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so every use of adapter checks
     * for null.
     */
    private final BluetoothAdapter adapter;
    private BroadcastReceiver stateReceiver = null;
    /**
     * Volatile so that a write from the receiver callback is seen by any thread reading it.
     */
    private volatile boolean bluetoothOn = false;

    public BluetoothConnector(ControlHandler handler) {
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public ControlHandler getHandler() {
        return handler;
    }

    //######################################################
    // Listen to adapter on/off; turn on now if the adapter already is
    //######################################################
    public void startBluetooth() {
        // Registers at most once, however often startBluetooth runs; terminateBluetooth nulls the
        // field so a later start registers again.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra yields ERROR, which matches neither branch and
                    // is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // The flag checks make each transition act once: a repeated STATE_ON does
                    // nothing, and of TURNING_OFF followed by OFF only the first switches off.
                    if (state == BluetoothAdapter.STATE_ON && !bluetoothOn) {
                        bluetoothStateOn();
                    } else if ((state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) && bluetoothOn) {
                        bluetoothStateOff();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            Context ctx = CoreApplication.instance().getApplicationContext();
            // The RECEIVER_EXPORTED constant exists only from API 33; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(stateReceiver, filter);
            }
        }
        // An adapter that was already on sends no state broadcast, so the flag is synced here.
        if (!bluetoothOn && adapter != null && adapter.isEnabled()) {
            bluetoothStateOn();
        }
    }

    /**
     * True while the adapter is on and the server side has been started.
     */
    public boolean isDiscoverable() {
        // Also checks the adapter itself, so a flag still true before the off broadcast arrives is
        // not reported as discoverable.
        return bluetoothOn && adapter != null && adapter.isEnabled();
    }

    /**
     * getName can throw SecurityException without the Bluetooth connect permission; then, or when
     * the name is null, the hardware address is returned.
     */
    @SuppressLint("MissingPermission")
    String getDeviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null) return name;
        } catch (SecurityException e) {
            // no permission to read the name
        }
        return device.getAddress();
    }

    void onRemoteDeviceCreated(RemoteDevice rd) {
        CoreApplication.logMsg("BluetoothConnector: remote device created " + rd.getIdString());
    }

    void bluetoothStateOn() {
        CoreApplication.logMsg("BluetoothConnector: Bluetooth on", true);
        bluetoothOn = true;
    }

    void bluetoothStateOff() {
        CoreApplication.logMsg("BluetoothConnector: Bluetooth off", true);
        bluetoothOn = false;
    }

    /**
     * Only the BLE connector keeps remote devices.
     */
    public RemoteBLEDevice getBLERemote(String rdIdString) {
        // Always null here, so ControlHandler.handleMessage logs every phone line as coming from
        // an unknown device and drops it.
        return null;
    }

    /**
     * Classic Bluetooth has no link to send over; the message is dropped.
     */
    public void sendRemoteMessage(RemoteDevice rd, String msg) {
        // A null device is ignored without a log entry.
        if (rd == null) return;
        CoreApplication.logMsg("BluetoothConnector: no link to " + rd.getIdString() + ", dropped " + msg);
    }

    public void terminateBluetooth() {
        // Logs the off transition only when the flag was on.
        if (bluetoothOn) {
            bluetoothStateOff();
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the null check; nulling lets startBluetooth register again.
        if (stateReceiver != null) {
            CoreApplication.instance().getApplicationContext().unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }
}
