/*
 * Declares the events a device connection reports to its user: whether connecting succeeded, data
 * received while notifications are enabled (as raw bytes, a parsed command or a barcode), and
 * whether a write succeeded.
 */
package com.brivavio.blecom.callback;

public interface DeviceCallback
{
    void onConnectionSuccess();

    void onConnectionFailed();

    /**
     * 当设备处于开启通知状态时，上传数据回调
     */
    void onReadRawData(final byte[] data);

    /**
     * 当设备处于开启通知状态时，上传数据回调
     */
    void onReadCmdData(final int id, final int flag, final int length, final byte[] data);

    /**
     * 当设备处于开启通知状态时，上传条码回调
     */
    void onReadBarcode(final String barcode);

    /**
     * 当指令发送成功时，需要返回结果的事件发生时回调
     */
    void onWriteSuccess();

    /**
     * 当指令发送失败时，需要返回结果的事件发生时回调
     */
    void onWriteFailed(final int reason);
}
