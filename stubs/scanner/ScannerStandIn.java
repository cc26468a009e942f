package scanner;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE barcode scanner, which no machine here has. It plays the device's side
 * through Robolectric's Bluetooth shadows and nothing more: it advertises, accepts a connection
 * with service 6e400001, keeps what is written to it and sends the notifications its caller gives
 * it.
 */
public class ScannerStandIn {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public ScannerStandIn(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Shows this device to every scan that is running. */
    public void advertise(int rssi, byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Answers the newest gatt opened to this device: offers the service and reports the link. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    public byte[] getLatestWrittenBytes() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends a notification on 6e400003 as Android delivers it. */
    public void send(byte[] value) {
        notifyCharacteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    /** Drops the link unasked. */
    public void notifyDisconnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
