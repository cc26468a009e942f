/*
 * Adapts the platform's LE scan callback to ScanCallback by forwarding each result's device,
 * signal strength and raw scan record unchanged to the listener given at construction.
 */
package com.brivavio.blecom.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleDevScanCallback implements BluetoothAdapter.LeScanCallback
{
    private ScanCallback scanCallback;

    public BleDevScanCallback(ScanCallback scanCallback)
    {
        this.scanCallback = scanCallback;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // With a null listener, scan results are dropped without error.
        if (scanCallback != null)
        {
            scanCallback.onScanning(device, rssi, scanRecord);
        }
    }
}
