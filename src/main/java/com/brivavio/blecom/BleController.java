/*
 * Drives one Bluetooth LE link to a device through a process-wide instance: scanBleDevices runs a
 * timed LE scan, connect opens a GATT client, and the inner GattCallback walks the link through
 * service discovery, enabling notifications on the receive characteristic and an MTU request.
 * Discovery fills a map of service UUID to characteristics, which writeRaw searches for the
 * transmit characteristic; writePacket frames data with CodecHelper first. Incoming notifications
 * are unframed by CodecHelper and handed to the DeviceCallback as raw bytes, as a decoded command
 * and, for scanner reads, as a barcode string. Scan and connect timeouts run on one shared
 * background HandlerThread.
 */
package com.brivavio.blecom;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.brivavio.blecom.callback.BleDevScanCallback;
import com.brivavio.blecom.callback.DeviceCallback;
import com.brivavio.blecom.callback.ScanCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleController {
    /**
     * Set once by getInstance; initialize is private and only getInstance calls it, so an object
     * from the public constructor has no adapter or GATT callback.
     */
    private static BleController instance;
    private boolean logEnabled = true;
    private static String TAG = "BrivavioBleLib";
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current GATT client; connect and scanBleDevices close the previous one, and the connect
     * timeout compares against it to ignore runs left from an earlier connect.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private GattCallback gattCallback;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only after discovery has queued the notification-enable write; resetState clears it,
     * and the connect timeout reads false as still connecting.
     */
    private boolean connected = false;
    private DeviceCallback callback;
    /**
     * Service UUID to (characteristic UUID to characteristic), keyed by UUID.toString(), which is
     * lowercase, so lookups must pass lowercase strings. Rebuilt by onServicesDiscovered and
     * emptied by resetState.
     */
    private HashMap<String, Map<String, BluetoothGattCharacteristic>> serviceCharacteristics = new HashMap<String, Map<String, BluetoothGattCharacteristic>>();
    private HandlerThread handlerThread;
    /**
     * While true, a STATE_DISCONNECTED event and the pending connect timeout report no failure;
     * connect, STATE_CONNECTED and a timeout that finds nothing to do set it back to false.
     */
    private boolean disconnectRequested = false;
    /**
     * 20 matches the 23-byte default ATT MTU less its header; a granted request for 192 makes it
     * 189. Only getMtuPayloadSize exposes it, and writeRaw sends data unsplit.
     */
    private int mtuSize = 20;

    public static final int FAILED_BLUETOOTH_DISABLE = 1; // Bluetooth turned off
    public static final int FAILED_INVALID_SERVICE = 2; // Bluetooth device doesn't have the correct service
    public static final int FAILED_INVALID_CHARACTER = 3; // server doesn't have the correct characteristic
    public static final int FAILED_OPERATION = 4; // Any other type of failure

    public BleController(){
    }

    /**
     * Synchronized so concurrent first calls build one instance; the context only matters on the
     * first call and later calls ignore it.
     */
    public static synchronized BleController getInstance(Context context) {
        if (instance == null) {
            instance = new BleController();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed, so the singleton holds no
     * Activity; the null check on context makes a second call do nothing.
     */
    private BleController initialize(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) Log.e(TAG, "BluetoothManager init error!");
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            if (this.bluetoothAdapter == null) Log.e(TAG, "BluetoothManager init error!");
            gattCallback = new GattCallback();
        }
        return this;
    }

    private boolean isBluetoothEnabled() {
        return this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled();
    }

    /**
     * Leaves writeCharacteristic alone; connect() and disconnect() clear that cache.
     */
    private void resetState() {
        this.connected = false;
        serviceCharacteristics.clear();
    }

    /**
     * Asks the stack to drop the link but leaves the GATT object open for connect or
     * scanBleDevices to close; state is cleared at once rather than on STATE_DISCONNECTED.
     */
    private void closeConnection() {
        if (this.bluetoothAdapter != null && this.bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            resetState();
        } else Log.e(TAG, "disconnection error maybe no init");
    }

    /**
     * Enabling takes two steps: setCharacteristicNotification so the stack delivers
     * onCharacteristicChanged, and a write to the standard Client Characteristic Configuration
     * descriptor (0x2902) so the peripheral starts sending. True means that write was queued; its
     * result arrives in onDescriptorWrite.
     */
    private boolean setNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothGatt != null && characteristic != null) {
            boolean state = this.bluetoothGatt.setCharacteristicNotification(characteristic, enable);
            if (!state) return false;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor == null) return false;
            if (enable) descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            Log.i(TAG, "enable  notification");
            return this.bluetoothGatt.writeDescriptor(descriptor);
        } else return false;
    }

    /**
     * Dumps the discovered tree with services at info, characteristics at debug and descriptors at
     * verbose level; Arrays.toString prints "null" for a value not yet held.
     */
    private void logServices(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            for (final BluetoothGattService service : services) {
                Log.i(TAG, "service: " + service.getUuid());
                for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.d(TAG, "  characteristic: " + characteristic.getUuid() + " value: " + Arrays.toString(characteristic.getValue()));
                    for (final BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        Log.v(TAG, "        descriptor: " + descriptor.getUuid() + " value: " + Arrays.toString(descriptor.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no GATT client, the service was not discovered or the
     * characteristic is absent; matching is exact string equality, so UUIDs must be lowercase as
     * stored. Throws instead when Bluetooth is off, which writeRaw avoids by checking first.
     */
    private BluetoothGattCharacteristic findCharacteristic(String servicesUUID, String characteristicUUID) {
        if (!this.isBluetoothEnabled()) {
            throw new IllegalArgumentException(" Bluetooth is no enable please call BluetoothAdapter.enable()");
        } else if (this.bluetoothGatt == null) {
            Log.e(TAG, "mBluetoothGatt is null");
            return null;
        } else {
            Map<String, BluetoothGattCharacteristic> mapCharacteristic = serviceCharacteristics.get(servicesUUID);
            if (mapCharacteristic == null) {
                Log.e(TAG, "Not found the serviceUUID!");
                return null;
            }
            BluetoothGattCharacteristic target = null;
            Iterator<Map.Entry<String, BluetoothGattCharacteristic>> iterator = mapCharacteristic.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BluetoothGattCharacteristic> entry = iterator.next();
                if (characteristicUUID.equals(entry.getKey())) {
                    target = entry.getValue();
                    break;
                }
            }
            return target;
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        /**
         * STATE_CONNECTED is only half the work: discovery runs next and success is reported from
         * onServicesDiscovered. Clearing disconnectRequested here means a later unrequested drop
         * is reported again.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                disconnectRequested = false;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!disconnectRequested) notifyConnectionFailed();
                resetState();
            }
        }

        /**
         * Rebuilds the service map and, on meeting the receive characteristic, enables its
         * notifications; success is reported as soon as that descriptor write is queued, before
         * the peripheral confirms it. A failed discovery status fires neither callback.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            int serviceCount;
            if (bluetoothGatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = bluetoothGatt.getServices();
                serviceCount = services.size();
                for (int i = 0; i < serviceCount; i++) {
                    List<BluetoothGattCharacteristic> service_characteristic;
                    int characteristicCount;
                    HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
                    String uuid = services.get(i).getUuid().toString();
                    service_characteristic = services.get(i).getCharacteristics();
                    characteristicCount = service_characteristic.size();
                    for (int j = 0; j < characteristicCount; j++) {
                        characteristics.put(service_characteristic.get(j).getUuid().toString(),
                                service_characteristic.get(j));
                        if (service_characteristic.get(j).getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                            if (setNotification(true, service_characteristic.get(j))) {
                                connected = true;
                                // The MTU is negotiated per connection, so the default applies
                                // until onDescriptorWrite asks for a larger one.
                                mtuSize = 20;
                                notifyConnectionSuccess();
                            } else {
                                notifyConnectionFailed();
                            }
                        }
                    }
                    serviceCharacteristics.put(uuid, characteristics);
                }
                if (logEnabled)
                    logServices(bluetoothGatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "onMtuChanged(): MTU=" + mtu + ", status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS){
                // A failed request keeps the previous value. The ATT header takes three bytes of
                // the reported MTU, so the payload is three bytes less.
                mtuSize = mtu - 3;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorRead() status=" + status + ", descriptor= " + descriptor.getUuid());
        }

        /**
         * The MTU request is chained here so it follows the descriptor write, since the Android
         * GATT client runs one operation at a time; it is sent for any descriptor and any status.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite() status=" + status + ", descriptor= " + descriptor.getUuid());
            setMtuPayloadSize(192); // after enable notification
        }

        /**
         * Completes a write writeRaw queued; nothing is reported once disconnect has dropped the
         * listener.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess();
                    Log.i(TAG, "Send data success!");
                } else {
                    callback.onWriteFailed(FAILED_OPERATION);
                    Log.e(TAG, "Send data failed! err state=" + status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (logEnabled) {
                Log.i(TAG, "Read data success!");
            }
        }


        /**
         * Each notification goes to onReadRawData before any check, so listeners also see packets
         * that later fail length, framing, checksum or length-field checks.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (callback != null) {
                byte[] valueRaw = characteristic.getValue();
                if (valueRaw == null) {
                    Log.e(TAG, "Read empty notification");
                    return;
                }
                if (logEnabled) {
                    Log.i(TAG, "Read byte[" + valueRaw.length + "]=" + CodecHelper.bytesToHexString(valueRaw));
                    Log.i(TAG, "Read ASIIC[" + valueRaw.length + "]=" + new String(valueRaw));
                }

                callback.onReadRawData(valueRaw);

                // 7 = ID(2) + FLAG(1) + LEN(4)
                if (valueRaw.length < CodecHelper.getFrameSubCmdLen() + 7) {
                    Log.e(TAG, "Read packet too short: " + valueRaw.length);
                    return;
                }
                // Framing adds 6 bytes, so the buffer holds only header plus payload; a 15-byte
                // notification gives 9 bytes, 2 of them payload. The 13-byte floor above equals
                // decodePacket's own minimum.
                byte[] decodeArray = new byte[valueRaw.length - CodecHelper.getFrameSubCmdLen()];
                if (!CodecHelper.decodePacket(valueRaw, valueRaw.length, decodeArray, decodeArray.length)) {
                    Log.e(TAG, "Read packet decode failed");
                    return;
                }
                int cmd_ID = CodecHelper.getCmd_ID(decodeArray);
                int cmd_FLAG = CodecHelper.getCmd_FLAG(decodeArray);
                int cmd_LEN = CodecHelper.getCmd_LEN(decodeArray);
                // cmd_LEN comes from four little-endian bytes and turns negative when the top bit
                // is set; it must fit after the 7-byte header, so in the 9-byte example anything
                // over 2 is refused before getCmd_DATA copies.
                if (cmd_LEN < 0 || cmd_LEN > decodeArray.length - 7) {
                    Log.e(TAG, "Read packet length field invalid: " + cmd_LEN);
                    return;
                }
                byte[] cmd_DAT = CodecHelper.getCmd_DATA(decodeArray, cmd_LEN);
                if (logEnabled) {
                    Log.i(TAG, " read decode: cmdid = 0x" + Integer.toHexString(cmd_ID) + ", flag=0x" + Integer.toHexString(cmd_FLAG) + ", dat_len=0x" + Integer.toHexString(cmd_LEN) + ", cmd_dat[]=0x " + CodecHelper.bytesToHexString(cmd_DAT));
                }
                // answer CMD
                callback.onReadCmdData(cmd_ID, cmd_FLAG, cmd_LEN, cmd_DAT);

                // the flag is a signed byte, so compare it unsigned
                if(((cmd_FLAG & 0xFF) != CodecHelper.FLAG_ERR) && (cmd_ID == CodecHelper.SCANNER_DATA_READ_ID)){
                    if (logEnabled) {
                        Log.i(TAG, "scanner barcode =" + new String(cmd_DAT));
                    }
                    callback.onReadBarcode(new String(cmd_DAT));   // answer barcode
                }

            }
        }
    }

    /**
     * Used for unrequested drops, failed notification setup and connect timeouts; the error is
     * logged even with no listener.
     */
    private void notifyConnectionFailed() {
        if (this.callback != null) {
            this.callback.onConnectionFailed();
            Log.i(TAG, "Ble connect failed callback!");
        }
        Log.e(TAG, "Ble disconnect or connect failed!");
    }

    private void notifyConnectionSuccess() {
        if (this.callback != null) {
            this.callback.onConnectionSuccess();
            Log.i(TAG, "Ble connect success callback!");
        }
        Log.i(TAG, "Ble connect success!");
    }

    /**
     * Closes any GATT client first, then scans until the timeout (5000 ms when zero or less) stops
     * it and calls onCompleted on the background thread. If Bluetooth is off it only asks the
     * adapter to turn on and still starts the scan; each call posts its own stop timer.
     */
    @TargetApi(21)
    public void scanBleDevices(int timeout, final ScanCallback callback) {
        if (!isBluetoothEnabled()) {
            this.bluetoothAdapter.enable();
            Log.e(TAG, "Bluetooth is not opened yet!");
        }
        if (this.bluetoothGatt != null) this.bluetoothGatt.close();
        resetState();

        final BleDevScanCallback bleScanCallback = new BleDevScanCallback(callback);
        // stop the scan after the timeout on a background thread
        if(handlerThread == null){
            handlerThread = new HandlerThread("BleController HandlerThread");
            handlerThread.start();
        }
        Handler scanHandler = new Handler(handlerThread.getLooper());
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "stop scanBleDevices() because of timeout");
                    bluetoothAdapter.stopLeScan(bleScanCallback);
                    callback.onCompleted();
                }
            }, timeout <= 0 ? 5000 : timeout);
        this.bluetoothAdapter.startLeScan(bleScanCallback);
    }

    /**
     * Closing the previous client and clearing the cached characteristic keep an earlier device's
     * state from being reused. The outcome arrives through DeviceCallback: success from
     * onServicesDiscovered, failure from a drop, failed notification setup or the timeout below.
     */
    @TargetApi(18)
    public void connect(String deviceAddress, int timeout, final boolean autoConnection, final DeviceCallback callback) {
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.e(TAG, "No device found at this address：" + deviceAddress);
            return;
        }
        if (this.bluetoothGatt != null) this.bluetoothGatt.close();
        resetState();
        writeCharacteristic = null;
        disconnectRequested = false;
        this.callback = callback;

        this.bluetoothGatt = device.connectGatt(context, autoConnection, gattCallback);
        final BluetoothGatt gatt = this.bluetoothGatt;
        Log.i(TAG, "connecting mac-address:" + deviceAddress);

        // check for a connect timeout on a background thread
        if(handlerThread == null){
            handlerThread = new HandlerThread("BleController HandlerThread");
            handlerThread.start();
        }
        // A timeout of zero or less means 6000 ms. The runnable is never cancelled: if a later
        // connect() replaced its gatt, the link came up or disconnect() ran first, it only clears
        // disconnectRequested.
        Handler connectionHandler = new Handler(handlerThread.getLooper());
        connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == bluetoothGatt && !connected && !disconnectRequested) {
                    Log.e(TAG, "connect timeout");
                    closeConnection();
                    notifyConnectionFailed();
                } else {
                    disconnectRequested = false;
                }
            }
        }, timeout <= 0 ? 6000 : timeout);
    }

    /**
     * The listener is dropped, so no later event reaches it. disconnectRequested, set before the
     * stack is asked, keeps STATE_DISCONNECTED and the pending timeout from reporting a failure.
     */
    public void disconnect() {
        disconnectRequested = true;
        closeConnection();
        writeCharacteristic = null;
        bluetoothManager = null;
        callback = null;
    }

    /**
     * Expects data already laid out as ID, flag, length and payload, as assebleCMD builds it, and
     * adds head, checksum and tail; 9 bytes go out as 15.
     */
    public void writePacket(byte[] data) {
        writeRaw(CodecHelper.encodePacket(data, data.length));
    }
    /**
     * Sends the bytes unchanged as one characteristic write, not split by getMtuPayloadSize; each
     * check that fails reports its own FAILED_ code through onWriteFailed and stops.
     */
    public void writeRaw(byte[] data) {
        if (!isBluetoothEnabled()) {
            if(callback != null)
                callback.onWriteFailed(FAILED_BLUETOOTH_DISABLE);
            Log.e(TAG, "FAILED_BLUETOOTH_DISABLE");
            return;
        }

        // Looked up once and cached until the next connect() or disconnect().
        if (writeCharacteristic == null) {
            writeCharacteristic = findCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        }
        if (writeCharacteristic == null) {
            if(callback != null)
                callback.onWriteFailed(FAILED_INVALID_CHARACTER);
            Log.e(TAG, "FAILED_INVALID_CHARACTER");
            return;
        }

        writeCharacteristic.setValue(data);
        // A write the stack does not queue, such as one while another is pending, fails at once;
        // a queued one reports later through onCharacteristicWrite.
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            if(callback != null)
                callback.onWriteFailed(FAILED_OPERATION);
            Log.e(TAG, "FAILED_OPERATION");
            return;
        }
        if (logEnabled) {
            Log.i(TAG, "send:byte[" + data.length + "]：" + CodecHelper.bytesToHexString(data));
            Log.i(TAG, "send: ASCII[" + data.length + "]" + new String(data));
        }
    }

    /**
     * Takes an ATT MTU, not a payload size: the usable payload becomes the granted MTU less three,
     * set in onMtuChanged. False means no request was sent, as when there is no GATT client.
     */
    @TargetApi(21)
    public boolean setMtuPayloadSize(int size) {
        if (this.bluetoothGatt != null) {
            return this.bluetoothGatt.requestMtu(size);
        }
        return false;
    }

    public int getMtuPayloadSize(){
        return mtuSize;
    }
}
