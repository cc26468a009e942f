/*
 * Runs one full session against the library on Robolectric. A scan sees the ScannerStandIn's
 * advertisement, the device accepts a connection, a framed command goes out, a framed barcode
 * comes back as a notification, and the link is closed. The BleController singleton holds the
 * state from step to step, so the order matters: accept takes the gatt that connect opened, and
 * send and getLatestWrittenBytes use that gatt. The callbacks only print, so the run checks
 * nothing.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.brivavio.blecom.BleController;
import com.brivavio.blecom.CodecHelper;
import com.brivavio.blecom.callback.DeviceCallback;
import com.brivavio.blecom.callback.ScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import scanner.ScannerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the library, with Robolectric as the phone and the scanner stand-in as the
 * device: scan, connect, send a command, receive a barcode, disconnect.
 * Run: mvn -B -ntp test -Dtest=ScannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScannerStandIn scanner = new ScannerStandIn(adapter, "AA:BB:CC:DD:EE:01");
        BleController ble = BleController.getInstance(context);

        // advertise calls each registered scan callback at once, so the "seen" line prints before
        // the clock moves.
        ble.scanBleDevices(1000, new ScanCallback() {
            public void onScanning(BluetoothDevice device, int rssi, byte[] data) {
                System.out.println("seen " + device.getAddress() + " rssi " + rssi);
            }
            public void onCompleted() {
                System.out.println("scan completed");
            }
        });
        scanner.advertise(-58, new byte[] {2, 1, 6});
        // Moving the shadow clock runs nothing by itself; idling every looper runs the delayed
        // handler tasks that have come due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();

        // onWriteSuccess reads back the last bytes the device side received, so it prints the
        // whole frame and not the bare command.
        ble.connect(scanner.getDevice().getAddress(), 3000, false, new DeviceCallback() {
            public void onConnectionSuccess() { System.out.println("connected"); }
            public void onConnectionFailed() { System.out.println("connection failed"); }
            public void onReadRawData(byte[] data) { System.out.println("raw " + CodecHelper.bytesToHexString(data)); }
            public void onReadCmdData(int id, int flag, int length, byte[] data) {
                System.out.println("command 0x" + Integer.toHexString(id) + " flag " + flag + " data " + CodecHelper.bytesToHexString(data));
            }
            public void onReadBarcode(String barcode) { System.out.println("barcode " + barcode); }
            public void onWriteSuccess() { System.out.println("written " + CodecHelper.bytesToHexString(scanner.getLatestWrittenBytes())); }
            public void onWriteFailed(int reason) { System.out.println("write failed " + reason); }
        });
        // Answers the newest gatt to this device, offers the service and reports the link, which
        // leads to onConnectionSuccess.
        scanner.accept();

        // writePacket wraps the 8-byte command (7 header bytes plus 1 data byte) in 0x55, a 4-byte
        // checksum and 0xAA, 14 bytes in all.
        ble.writePacket(CodecHelper.assebleCMD(0x0102, CodecHelper.FLAG_OK, 1, new byte[] {1}));

        byte[] barcode = "4006381333931".getBytes();
        byte[] cmd = CodecHelper.assebleCMD(CodecHelper.SCANNER_DATA_READ_ID, CodecHelper.FLAG_OK, barcode.length, barcode);
        // The device side frames the command itself; the listener gets it raw first and then
        // decoded if the frame checks out.
        scanner.send(CodecHelper.encodePacket(cmd, cmd.length));

        ble.disconnect();
        System.out.println("disconnected");
    }
}
