/*
 * Receives devices found while scanning, and notice when scanning completes.
 */
package com.brivavio.blecom.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback
{
    /**
     * 扫描中返回结果
     */
    void onScanning(BluetoothDevice device, int rssi, byte[] data);

    /**
     * 扫描完成回调
     */
    void onCompleted();
}
