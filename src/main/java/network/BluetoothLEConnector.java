package network;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;

import app.CoreApplication;
import app.PermissionsHelper;

import game.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import network.bluetooth.RemoteBLEDevice;
import network.bluetooth.RemoteBluetoothDevice;

import org.json.JSONObject;

//######################################################
//
// BLUETOOTH LOW ENERGY CONNECTOR
//
//######################################################
public class BluetoothLEConnector extends BluetoothConnector {

    /**
     * Static, so every instance shares one manager and adapter. The constructor overwrites both
     * each time a connector is built.
     */
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * These connection states are stored on each RemoteBLEDevice through setConnState(). In the
     * server callbacks only NONE and CONNECTED are ever set.
     */
    static public final int NEON_BLE_STATE_NONE = 0;        // we're doing nothing
    static public final int NEON_BLE_STATE_CONNECTING = 1;  // now initiating an outgoing connection
    static public final int NEON_BLE_STATE_CONNECTED = 2;  // now connected to a remote device

    // Constants used in the Neon GATT server
    private final String NEON_SERVICE_UUID = "75577b17-5d27-4587-2323-d5f7d2327077";
    /**
     * The identity JSON is returned from this characteristic's read, and sendRemoteMessage()
     * pushes app messages through it.
     */
    private final String CHAR_FOR_READ_UUID = "75577b23-5d27-4587-2323-d5f7d2327077";
    /**
     * Writes to this UUID are forwarded to the app. Writes to any other characteristic get
     * GATT_FAILURE.
     */
    private final String CHAR_FOR_WRITE_UUID = "75577b25-5d27-4587-2323-d5f7d2327077";
    /**
     * Writing the descriptor under this characteristic triggers the identity push in
     * sendIndicate().
     */
    private final String CHAR_FOR_INDICATE_UUID = "75577b27-5d27-4587-2323-d5f7d2327077";
    /**
     * This descriptor sits under the read characteristic; centrals write it to subscribe to the
     * messages. Reads and writes of it get the same answer as the indicate descriptor.
     */
    private final String DESC_FOR_READ_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Only a write to this descriptor marks the central CONNECTED and sends the identity.
     */
    private final String DESC_FOR_INDICATE_UUID = "00002902-0000-1000-8000-00805f9b34fb";


    //######################################################
    // Adapter Neon class object
    //######################################################
    private BluetoothLeAdvertiser bleAdvertiser = null;
    private AdvertiseCallback bleAdvertiseCallback = null;

    private BluetoothGattServer bleGattServer = null;
    private final BluetoothGattServerCallback bleGattServerCallback;
    /**
     * Keyed by device address. A central whose address is not in this map gets
     * bleGattServer.connect() when it connects.
     */
    private final Map<String,RemoteBluetoothDevice> connectedCentralsMap = new HashMap<>();         // Connected centrals list

    //######################################################
    // Remote BLE device map - empty at first
    //######################################################
    private final Map<String, RemoteBLEDevice> remoteBleDeviceMap = new HashMap<>();

    /**
     * Parts of a prepared (long) write, keyed by device address, kept until the central executes
     * or cancels it.
     */
    private final Map<String, ByteArrayOutputStream> preparedWritesMap = new HashMap<>();


    //######################################################
    // BLUETOOTH LOW ENERGY CONSTRUCTOR
    //######################################################
    public BluetoothLEConnector(ControlHandler handler) {
        // The base class must be set up first, because the callbacks below use getHandler() from
        // it.
        super(handler);

        // In case we are running in BLE Server mode then we need a GATT server object
        bleGattServerCallback = new BluetoothGattServerCallback() {

            //######################################################
            // IMPLEMENT: BluetoothGattServerCallback interface
            //######################################################
            // Callback indicating when a remote device has been connected or disconnected to/from our server
            @Override
            public void onConnectionStateChange(BluetoothDevice remoteDevice, final int status, int newState) {
                // Only a GATT_SUCCESS status is read as a real state change. Any other status
                // falls through to the disconnect branch.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    if(newState == BluetoothProfile.STATE_CONNECTED) {

                        // Centrals not yet listed in connectedCentralsMap get connect(..., false),
                        // a direct connection with no auto-reconnect. Connection state is recorded
                        // either way.
                        if(!connectedCentralsMap.containsKey(remoteDevice.getAddress())) {
                            try {
                                // This needs bleGattServer to be non-null. The callback is only
                                // registered with the server in startBleGattServer(), so it is set
                                // by then.
                                bleGattServer.connect(remoteDevice, false);
                            } catch(SecurityException e) {
                                CoreApplication.logMsg("BluetoothGattServerCallback: onConnectionStateChange() error "+e.getMessage(), true);
                            }
                        }

                        // getBLERemote() creates and stores the device entry if it is missing.
                        // After this, descriptor reads from this address answer ENABLE.
                        handleDeviceConnected(remoteDevice);

                    } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The entry stays in remoteBleDeviceMap after a disconnect. Only its state
                        // goes back to NONE.
                        handleDeviceDisconnected(remoteDevice);
                    }
                } else {
                    // Any non-success status is treated as a disconnect
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback: Device '%s' disconnected with status %d",
                            getDeviceName(remoteDevice), status), true);

                    // Even a status error on a connect event ends up here, so the device is left
                    // in state NONE.
                    handleDeviceDisconnected(remoteDevice);
                }
            }

            //######################################################
            // Handle device connects and disconnects
            //######################################################
            private void handleDeviceConnected(BluetoothDevice remoteDevice) {
                // Log only. The state change below is what other code relies on.
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.handleDeviceConnected: Central '%s' (%s) connected", getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                RemoteBLEDevice rd = getBLERemote(remoteDevice);
                rd.setConnState(NEON_BLE_STATE_CONNECTED);
            }

            private void handleDeviceDisconnected(BluetoothDevice remoteDevice) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.handleDeviceDisconnected: Central '%s' (%s) disconnected", getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                // Looking up a device that was never seen creates a new entry here, even on
                // disconnect.
                RemoteBLEDevice rd = getBLERemote(remoteDevice);
                rd.setConnState(NEON_BLE_STATE_NONE);
                // A prepared write that the disconnect cut off is dropped.
                preparedWritesMap.remove(remoteDevice.getAddress());
            }

            //######################################################
            // A remote client has requested to read a Characteristic
            //######################################################
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice remoteDevice, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                // If the UUID string cannot be parsed, UUIDfromString() returns null. equals(null)
                // is then false, so the read is refused.
                boolean charSuccess = characteristic.getUuid().equals(UUIDfromString(CHAR_FOR_READ_UUID));
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onCharacteristicReadRequest: Device '%s' (%s) from UUID='%s' (%s)",
                        getDeviceName(remoteDevice), remoteDevice.getAddress(), characteristic.getUuid().toString(), charSuccess ? "Success" : "Failure"), true);
                try {
                    if (charSuccess) {
                        CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicReadRequest: Success", true);
                        // The identity is built fresh on each read, so it reflects the current app
                        // state.
                        JSONObject info = getHandler().getIdentityInfo();
                        String infoStr = info.toString();
                        // This call registers the reader in remoteBleDeviceMap if it is not there
                        // yet.
                        getBLERemote(remoteDevice);
                        byte[] value = infoStr.getBytes(StandardCharsets.UTF_8);
                        // A long read asks again with growing offsets. The reply carries the UTF-8
                        // identity JSON from the requested offset on.
                        value = Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                   } else {
                        CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicReadRequest: Failure", true);
                        // Reads of any other characteristic are answered with GATT_FAILURE and no
                        // data.
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                } catch(SecurityException e) {
                    CoreApplication.logMsg("BluetoothGattServerCallback: onConnectionStateChange() error "+e.getMessage(), true);
                }
            }

            //######################################################
            // A remote client has requested to write to a Characteristic
            //######################################################
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice remoteDevice, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // Only the write characteristic is accepted. A plain write's value is taken as one
                // whole message; the parts of a prepared write are gathered in order.
                boolean charSuccess = characteristic.getUuid().equals(UUIDfromString(CHAR_FOR_WRITE_UUID));
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.v: Device '%s' (%s) from UUID='%s' (%s)",
                        getDeviceName(remoteDevice), remoteDevice.getAddress(), characteristic.getUuid().toString(), charSuccess ? "Success" : "Failure"), true);
                try {
                    if (charSuccess) {
                        CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicWriteRequest: Success", true);
                        RemoteBLEDevice rd = getBLERemote(remoteDevice);
                        String msg = "";
                        // A null payload becomes an empty string. sendMsgToApp() still delivers
                        // it, as a lone newline.
                        if(value!=null) {
                            msg = new String(value, StandardCharsets.UTF_8);
                        }
                        if(preparedWrite) {
                            // onExecuteWrite() hands the gathered parts on as one message.
                            ByteArrayOutputStream parts = preparedWritesMap.get(remoteDevice.getAddress());
                            if(parts==null) {
                                parts = new ByteArrayOutputStream();
                                preparedWritesMap.put(remoteDevice.getAddress(), parts);
                            }
                            parts.write(value, 0, value.length);
                        } else {
                            // The app is handed the message before the central gets its response.
                            sendMsgToApp(rd, msg);
                        }
                        // A success response is sent even when responseNeeded is false. It echoes
                        // the offset and value, which a prepared write's response must carry.
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                    } else {
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                } catch(SecurityException e) {
                    CoreApplication.logMsg("BluetoothGattServerCallback: onCharacteristicWriteRequest() error "+e.getMessage(), true);
                }
            }

            //######################################################
            // A remote client has executed or cancelled its prepared writes
            //######################################################
            @Override
            public void onExecuteWrite(BluetoothDevice remoteDevice, int requestId, boolean execute) {
                ByteArrayOutputStream parts = preparedWritesMap.remove(remoteDevice.getAddress());
                try {
                    // Only an execute hands the parts to the app; a cancel drops them.
                    if(execute && parts!=null) {
                        sendMsgToApp(getBLERemote(remoteDevice), new String(parts.toByteArray(), StandardCharsets.UTF_8));
                    }
                    bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                } catch(SecurityException e) {
                    CoreApplication.logMsg("BluetoothGattServerCallback: onExecuteWrite() error "+e.getMessage(), true);
                }
            }

            //######################################################
            // Callback indicating a remote device has requested to read a Descriptor.
            //######################################################
            @Override
            public void onDescriptorReadRequest(BluetoothDevice remoteDevice, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                try {
                    // Both descriptor UUIDs get the same handling. descName is only used for
                    // logging.
                    boolean descIdentitySuccess = descriptor.getUuid().equals(UUIDfromString(DESC_FOR_INDICATE_UUID))
                            && descriptor.getCharacteristic().getUuid().equals(UUIDfromString(CHAR_FOR_INDICATE_UUID));
                    boolean descReadSuccess = descriptor.getUuid().equals(UUIDfromString(DESC_FOR_READ_UUID));
                    String descName = "";
                    if(descIdentitySuccess) descName = "Ident";
                    else if(descReadSuccess) descName = "Read";
                    if(descIdentitySuccess || descReadSuccess) {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onDescriptorReadRequest: " + descName +" descriptor read; device='%s' (%s)",
                                getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                        byte[] returnValue;
                        // The answer depends on whether this address has been seen before, not on
                        // any stored descriptor value. Known devices read ENABLE and unknown ones
                        // read DISABLE.
                        if(remoteBleDeviceMap.containsKey(remoteDevice.getAddress())) {
                            returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }
                        // The value is sent whole from offset 0, whatever offset was requested.
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, returnValue);
                    } else {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onDescriptorReadRequest: Unknown descriptor read; device='%s' (%s)",
                                getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                } catch(SecurityException e) {
                    CoreApplication.logMsg("BluetoothLEConnector.onDescriptorReadRequest() error "+e.getMessage(), true);
                }
            }

            //######################################################
            // Callback indicating a remote device has requested to write a Descriptor.
            //######################################################
            @Override
            public void onDescriptorWriteRequest(BluetoothDevice remoteDevice, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onDescriptorWriteRequest: Device '%s' (%s)",
                        getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                try {
                    boolean descIdentitySuccess = descriptor.getUuid().equals(UUIDfromString(DESC_FOR_INDICATE_UUID))
                            && descriptor.getCharacteristic().getUuid().equals(UUIDfromString(CHAR_FOR_INDICATE_UUID));
                    boolean descReadSuccess = descriptor.getUuid().equals(UUIDfromString(DESC_FOR_READ_UUID));
                    String descName = "";
                    if(descIdentitySuccess) descName = "Ident";
                    else if(descReadSuccess) descName = "Read";
                    if (descIdentitySuccess || descReadSuccess) {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onDescriptorWriteRequest: " + descName + " descriptor write; device='%s' (%s)",
                                getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                        byte[] returnValue;
                        // The reply echoes the known/unknown state. The bytes the central wrote in
                        // value are not stored or checked.
                        if (remoteBleDeviceMap.containsKey(remoteDevice.getAddress())) {
                            returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }
                        // The write response goes out before the identity indication, so the
                        // central finishes its descriptor write first.
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, returnValue);
                        // Only a write to the indicate descriptor promotes the central to
                        // CONNECTED and pushes the identity. A write to the read descriptor is
                        // only acknowledged.
                        if (descIdentitySuccess) {
                            RemoteBLEDevice rd = getBLERemote(remoteDevice);
                            rd.setConnState(NEON_BLE_STATE_CONNECTED);
                            sendIndicate(remoteDevice);
                        }
                    } else {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothGattServerCallback.onDescriptorWriteRequest: Unknown descriptor read; device='%s' (%s)",
                                getDeviceName(remoteDevice), remoteDevice.getAddress()), true);
                        bleGattServer.sendResponse(remoteDevice, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                } catch(SecurityException e) {
                    CoreApplication.logMsg("BluetoothLEConnector.onDescriptorReadRequest() error "+e.getMessage(), true);
                }
            }
        };

        // The adapter and manager are static, refreshed on every instantiation
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getSystemService() gives back a BluetoothManager, which startBleGattServer() needs to
        // open the GATT server.
        bluetoothManager = (BluetoothManager) CoreApplication.instance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    //######################################################
    // BLUETOOTH ON/OFF OVERRIDE
    //######################################################
    @Override
    void bluetoothStateOn() {
        // The inherited on-handling runs first. After that, a server app also brings up the GATT
        // server and advertising.
        super.bluetoothStateOn();

        // If application is in server mode then then start advertising
        // Only needed for server
        if(CoreApplication.instance().isServerApp()) {
            // We need to check for permissions before starting the server
            PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(), (resultCode, resultData) -> {
                // Only result code 1 starts anything. Any other result leaves both the server and
                // advertising stopped, with nothing logged.
                if(resultCode == 1) {
                    // The GATT server is started before advertising, so a central that finds the
                    // advert can connect to a registered service.
                    try {
                        // start the GATT server
                        startBleGattServer();
                        // start advertising
                        startBleAdvertising();
                    } catch(SecurityException e) {
                        CoreApplication.logMsg("BluetoothLEConnector.bluetoothStateOn() error "+e.getMessage(), true);
                    }

                }
            });
        }
    }

    //######################################################
    // Stop advertising and the GATT server before the inherited shutdown
    //######################################################
    @Override
    synchronized void bluetoothStateOff() {
        // Only needed for server
        if(CoreApplication.instance().isServerApp()) {
            // Advertising stops first, so no new central is invited while the server is closing.
            stopBleAdvertising();
            // close() leaves the bleGattServer field set. A later sendRemoteMessage() would use
            // the closed instance.
            stopBleGattServer();
        }
        // The base shutdown runs last, after the BLE-specific parts are stopped.
        super.bluetoothStateOff();
    }

    //######################################################
    // TERMINATE OVERRIDE
    //######################################################
    @Override
    public void terminateBluetooth() {

        // Do our things then continue on to inherited class
        stopBleAdvertising();

        // Call the super class
        super.terminateBluetooth();
    }


    //######################################################
    // Helper function to create a new UUID from a string
    //######################################################
    private static UUID UUIDfromString(String name) {
        // A malformed string gives null instead of an exception, so callers comparing UUIDs simply
        // get no match.
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    //######################################################
    // Function to create a new remote device - note this will NOT connect
    //######################################################
    private RemoteBLEDevice createBLERemote(BluetoothDevice device) {
        // This only builds the wrapper and notifies the base class through
        // onRemoteDeviceCreated(). It is not stored here and no connection is made.
        RemoteBLEDevice rd = new RemoteBLEDevice(this, device);
        onRemoteDeviceCreated(rd);
        return rd;
    }

    //######################################################
    // Getter for remote BLE device - creates and stores it if not existing; note this will NOT connect
    //######################################################
    @SuppressWarnings({"unused", "SameParameterValue"})    // Suppressed Warnings
    public RemoteBLEDevice getBLERemote(BluetoothDevice bluetoothDevice) {
        String rdAddr = bluetoothDevice.getAddress();
        // The lookup and the insert below take the lock separately. Two callers racing on a new
        // address can each create an entry, and the last put wins.
        RemoteBLEDevice rd = getBLERemote(rdAddr);
        if(rd==null) {
            rd = createBLERemote(bluetoothDevice);
            synchronized (remoteBleDeviceMap) {
                remoteBleDeviceMap.put(rdAddr, rd);
            }
        }
        return rd;
    }

    //######################################################
    // Function to get remote BLE device by ID - will return NULL if not existing
    //######################################################
    @Override
    public RemoteBLEDevice getBLERemote(String rdIdString) {
        // Null means the address has never been seen. Callers that need an entry use the
        // BluetoothDevice overload, which creates one.
        RemoteBLEDevice rd = null;
        synchronized(remoteBleDeviceMap) {
            if (remoteBleDeviceMap.containsKey(rdIdString)) {
                rd = remoteBleDeviceMap.get(rdIdString);
            }
            return rd;
        }
    }

    //######################################################
    // GENERAL BLE ADVERTISING
    //######################################################
    @SuppressLint("MissingPermission")
    public void startBleAdvertising() {
        // Advertising only available in SDK 21 and up
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // Make sure we have the advertise callback object
        if(bleAdvertiseCallback==null) {
            // init the bleAdvertiseCallback object
            bleAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    CoreApplication.logMsg("BluetoothLEConnector: Advertise Started. appRandomId=" + CoreApplication.getAppRandomIdStr(), true);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    CoreApplication.logMsg("BluetoothLEConnector: Advertise Failed." , true);
                }
            };
        }

        // Make sure we have the advertiser object
        if(bleAdvertiser==null) {
            // The advertiser is fetched once and cached. It stays null if the adapter could not
            // supply one, and then the server runs without advertising.
            bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if(bleAdvertiser==null) return;
        }

        // Now begin advertising
        byte[] appRandomId = CoreApplication.getAppRandomId();

        // With connectable advertising and no timeout, the device stays discoverable until
        // stopBleAdvertising() runs.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                // set to true if the advertisement will be considered connectable.
                .setConnectable(true)
                // always advertize, do not set a timeout.
                .setTimeout(0)
                // determines the power level for BLE broadcasts
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                // Set advertise mode to control the advertising power and latency
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .build();

        // The service UUID lets scanners filter for this app. The device name and TX power are
        // left out to save space in the advert.
        AdvertiseData data = new AdvertiseData.Builder()
                // do not include the device name
                .setIncludeDeviceName(false)
                // do not include the power level
                .setIncludeTxPowerLevel(false)
                // set Neon GATT uuid
                .addServiceUuid(new ParcelUuid(UUIDfromString(NEON_SERVICE_UUID)))
                // add manufacturer data with id 0x0000, our data is appRandomId
                .addManufacturerData(0x0000, appRandomId)
                // build our data object
                .build();

        // We can now start advertising with this data
        try {
            // The same callback object must be passed to stopAdvertising() to end this advertising
            // set.
            bleAdvertiser.startAdvertising(settings, data, bleAdvertiseCallback);
        } catch(SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.initBleAdvertiser() error "+e.getMessage(), true);
        }
    }

    //######################################################
    // GENERAL BLE ADVERTISING STOP
    //######################################################
    @SuppressLint("MissingPermission")
    private void stopBleAdvertising() {
        // This matches the API-level guard in startBleAdvertising(), so stop is never called where
        // start could not run.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // If advertising never started there is nothing to stop, and the call returns quietly.
        if(bleAdvertiser==null) return;
        try {
            bleAdvertiser.stopAdvertising(bleAdvertiseCallback);
        } catch(SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.stopBleAdvertising() error "+e.getMessage(), true);
        }
    }


    //######################################################
    // START NEON GATT SERVER (FOR PERIPHERAL)
    //######################################################
    @SuppressLint("MissingPermission")
    private void startBleGattServer() {

        // Create the GATT server by passing in the callbacks
        try {
            // A null result means the server could not be opened. The method logs and returns, and
            // the service is not added.
            bleGattServer = bluetoothManager.openGattServer(CoreApplication.instance().getApplicationContext(), bleGattServerCallback);
            if (bleGattServer == null) {
                CoreApplication.logMsg("BluetoothLEConnector: Unable to create GATT server", true);
                return;
            }
            // register the Neon GATT service
            boolean result = bleGattServer.addService(createNeonGattService());
            // A false result is only logged. Advertising still starts without the service.
            CoreApplication.logMsg("BluetoothLEConnector: bleGattServer.addService" + (result ? "true" : "false"), true);
        } catch(SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.startBleGattServer() error "+e.getMessage(), true);
        }
   }


    //######################################################
    // STOP NEON GATT SERVER (FOR PERIPHERAL)
    //######################################################
    @SuppressLint("MissingPermission")
    private void stopBleGattServer() {
        // Calling this twice is allowed. The second close() acts on the same instance.
        if(bleGattServer==null) return;
        try {
            bleGattServer.close();
        } catch(SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.stopBleGattServer() error "+e.getMessage(), true);
        }
    }

    //######################################################
    // BLE SERVICE DISCLOSING NEON PROPERTIES AND CHARACTERISTICS
    //######################################################
    private BluetoothGattService createNeonGattService() {
        CoreApplication.logMsg("BluetoothLEConnector.createNeonGattService()", true);

        // This represents our Neon Gatt service
        BluetoothGattService gattService = new BluetoothGattService(UUIDfromString(NEON_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // The characteristics are defined here

        // read
        BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(
                UUIDfromString(CHAR_FOR_READ_UUID), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
        );

        // add read descriptor
        BluetoothGattDescriptor readCCCDescriptor = new BluetoothGattDescriptor(UUIDfromString(DESC_FOR_READ_UUID),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Centrals read the identity from the read characteristic in onCharacteristicReadRequest(),
        // and write this descriptor to subscribe to the messages notified on it.
        readCharacteristic.addDescriptor(readCCCDescriptor);

        // write
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
                UUIDfromString(CHAR_FOR_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
        );

        // indicate
        BluetoothGattCharacteristic indicateCharacteristic = new BluetoothGattCharacteristic(
                UUIDfromString(CHAR_FOR_INDICATE_UUID), BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ
        );

        // add indicate descriptor
        BluetoothGattDescriptor indicateCCCDescriptor = new BluetoothGattDescriptor(UUIDfromString(DESC_FOR_INDICATE_UUID),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Centrals write this descriptor to subscribe. That write triggers sendIndicate().
        indicateCharacteristic.addDescriptor(indicateCCCDescriptor);

        // Add the characteristics to the service
        gattService.addCharacteristic(readCharacteristic);
        // The write characteristic has no descriptor, so centrals cannot subscribe to it.
        gattService.addCharacteristic(writeCharacteristic);
        gattService.addCharacteristic(indicateCharacteristic);

        // Return the service back to the calling fuction
        return gattService;
    }

    //######################################################
    // PASS DATA WRITTEN BY A BLE REMOTE ON TO THE APP
    //######################################################
    public void sendMsgToApp(RemoteBLEDevice rd, String msgStr) {
        // The counter goes up even for empty messages.
        rd.rxPacketCounter++;
        Message msg = getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BLE.getValue());
        Bundle bundle = new Bundle();
        // A trailing newline is added so each BLE write reaches the app as one line, matching what
        // sendRemoteMessage() sends out.
        bundle.putString("MSG", msgStr+"\n");
        // The device id goes in the same bundle, so the handler can route the message back to the
        // sender.
        bundle.putString("BLE", rd.getIdString());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    public void sendRemoteMessage(RemoteDevice rem,String msg) {
        // A null remote is silently ignored.
        if(rem == null) return;
        // Only RemoteBLEDevice goes over GATT. Other remote types use the inherited
        // classic-Bluetooth path.
        if(!(rem instanceof RemoteBLEDevice)) {
            super.sendRemoteMessage(rem, msg);
        } else {
            RemoteBLEDevice devBle = (RemoteBLEDevice) rem;
            BluetoothDevice device = devBle.getDevice();
            // The timestamp and counter are updated before sending, so they count attempts even
            // when the notify throws.
            rem.updateTxTimestamp();
            rem.txPacketCounter++;
            byte[] bytes = (msg + "\n").getBytes();
            // bleGattServer must already be open and have the Neon service. Otherwise this chain
            // throws before any send.
            BluetoothGattCharacteristic characteristic = bleGattServer.getService(UUIDfromString(NEON_SERVICE_UUID)).getCharacteristic(UUIDfromString(CHAR_FOR_READ_UUID));
            // The characteristic value is shared by all centrals. Each send overwrites it before
            // notifying the target.
            characteristic.setValue(bytes);
            try {
                // false sends a notification, with no confirmation from the central.
                bleGattServer.notifyCharacteristicChanged(device, characteristic, false);
            } catch(SecurityException e) {
                CoreApplication.logMsg("BluetoothLEConnector.sendRemoteMessage() error "+e.getMessage(), true);
            }
        }
    }

    /**
     * This pushes the current identity JSON to one central after it subscribes. It uses the
     * indicate characteristic, not the read one.
     */
    private void sendIndicate(BluetoothDevice device) {
        JSONObject info = getHandler().getIdentityInfo();
        String infoStr = info.toString();
        byte[] bytes = infoStr.getBytes(StandardCharsets.UTF_8);
        BluetoothGattCharacteristic characteristic = bleGattServer.getService(UUIDfromString(NEON_SERVICE_UUID)).getCharacteristic(UUIDfromString(CHAR_FOR_INDICATE_UUID));
        characteristic.setValue(bytes);
        try {
            // true sends an indication, as the characteristic declares.
            bleGattServer.notifyCharacteristicChanged(device, characteristic, true);
        } catch(SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.sendRemoteMessage() error "+e.getMessage(), true);
        }
    }
}
