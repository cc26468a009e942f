/*
 * Checks BleController against the ScannerStandIn, using Robolectric's Bluetooth shadows and
 * shadow clock. setUp gives each test a fresh singleton, adapter and device. The listener records
 * every callback as a string in events, and the tests compare the whole list, so the order and the
 * count of callbacks both matter. Time passes only through advance, which fires the controller's
 * timers. connect() leaves a linked session whose success event is already cleared, and frame
 * builds the bytes a device would send.
 */
package com.brivavio.blecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Looper;

import com.brivavio.blecom.callback.DeviceCallback;
import com.brivavio.blecom.callback.ScanCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Filled in callback order; tests clear it so they check only what follows.
     */
    private final List<String> events = new ArrayList<>();
    private final DeviceCallback listener = new DeviceCallback() {
        public void onConnectionSuccess() { events.add("success"); }
        public void onConnectionFailed() { events.add("failed"); }
        public void onReadRawData(byte[] data) { events.add("raw " + CodecHelper.bytesToHexString(data)); }
        public void onReadCmdData(int id, int flag, int len, byte[] data) {
            events.add("cmd " + Integer.toHexString(id) + " " + flag + " " + len + " " + CodecHelper.bytesToHexString(data));
        }
        public void onReadBarcode(String barcode) { events.add("barcode " + barcode); }
        public void onWriteSuccess() { events.add("written"); }
        public void onWriteFailed(int reason) { events.add("write failed " + reason); }
    };
    private BluetoothAdapter adapter;
    private ScannerStandIn scanner;
    private BleController controller;

    @Before
    public void setUp() throws Exception {
        // the singleton outlives each test, while each test gets a new Application and Bluetooth
        Field instance = BleController.class.getDeclaredField("instance");
        // The field is static, so set takes null as its receiver; getInstance then builds a
        // controller on this test's context.
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = new ScannerStandIn(adapter, ADDRESS);
        controller = BleController.getInstance(context);
    }

    /**
     * advanceBy alone runs nothing, so every looper is idled to run the handler tasks now due; the
     * scan and connect timeouts are reached this way.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    /**
     * Enabling comes first because writes fail on a disabled adapter, and accept must follow
     * connect because it answers the newest gatt.
     */
    private void connect() {
        shadowOf(adapter).setEnabled(true);
        controller.connect(ADDRESS, 0, false, listener);
        scanner.accept();
        events.clear();
    }

    /**
     * Example: id 0x0102, flag 0, data {0x7F} gives 55 02 01 00 01 00 00 00 7F 7F 00 00 00 AA.
     */
    private static byte[] frame(int id, int flag, byte[] data) {
        byte[] cmd = CodecHelper.assebleCMD(id, flag, data.length, data);
        return CodecHelper.encodePacket(cmd, cmd.length);
    }

    @Test
    public void scanReportsDevicesAndStopsAfterTimeout() {
        final List<BluetoothDevice> seen = new ArrayList<>();
        final int[] completed = {0};
        // A duration of 0 ends the scan after 5000 ms, as the two steps below pin down.
        controller.scanBleDevices(0, new ScanCallback() {
            public void onScanning(BluetoothDevice device, int rssi, byte[] data) { seen.add(device); }
            public void onCompleted() { completed[0]++; }
        });
        scanner.advertise(-60, new byte[] {2, 1, 6});
        assertEquals(Arrays.asList(scanner.getDevice()), seen);

        advance(4999);
        assertEquals(0, completed[0]);
        advance(1);
        assertEquals(1, completed[0]);
        // The shadow's callback list is empty, so the scan was also stopped on the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectSucceedsOnceNotificationsAreEnabled() {
        shadowOf(adapter).setEnabled(true);
        controller.connect(ADDRESS, 0, false, listener);
        assertTrue(events.isEmpty());
        scanner.accept();
        // Going past the 6000 ms that a zero timeout gives shows the timer reports nothing after a
        // success.
        advance(6000);
        assertEquals(Arrays.asList("success"), events);
    }

    @Test
    public void connectFailsOnTimeoutAndOnUnaskedDrop() {
        shadowOf(adapter).setEnabled(true);
        controller.connect(ADDRESS, 0, false, listener);
        advance(3000);
        // a second attempt gets its own full timeout, whatever the first one's timer does
        controller.connect(ADDRESS, 0, false, listener);
        // Timeline: the first attempt starts at 0 ms and the second at 3000 ms. At 8999 ms nothing
        // is reported, though the first attempt's 6000 ms mark has passed; at 9000 ms exactly one
        // failure arrives.
        advance(5999);
        assertTrue(events.isEmpty());
        advance(1);
        assertEquals(Arrays.asList("failed"), events);

        connect();
        // connect() cleared its success, so this single failure comes from the drop the controller
        // did not ask for.
        scanner.notifyDisconnection();
        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void disconnectReportsNoFailure() {
        // Snapshot of the threads alive now, so the ones the controller starts can be picked out
        // at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        connect();
        controller.disconnect();
        advance(6000);
        assertTrue(events.isEmpty());

        // a disconnect() after the timer has run still lets the next attempt time out
        connect();
        // The connected session's timer has already run; the next attempt is never accepted, so
        // its own timeout must still report a failure.
        advance(6000);
        controller.disconnect();
        controller.connect(ADDRESS, 0, false, listener);
        advance(6000);
        assertEquals(Arrays.asList("failed"), events);

        // the cycles share one timer thread
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        int timerThreads = 0;
        // Over the three connect calls, exactly one thread with the controller's name is started.
        for (Thread thread : started) if (thread.getName().equals("BleController HandlerThread")) timerThreads++;
        assertEquals(1, timerThreads);
    }

    @Test
    public void writeSendsFramedAndRawBytes() {
        connect();
        controller.writePacket(CodecHelper.assebleCMD(0x0102, 0, 1, new byte[] {0x7F}));
        // 55 head; id as 02 01; flag 00; length 01 00 00 00; data 7F; checksum 7F 00 00 00, the
        // sum of the data bytes; AA tail.
        assertArrayEquals(new byte[] {0x55, 0x02, 0x01, 0, 1, 0, 0, 0, 0x7F, 0x7F, 0, 0, 0, (byte) 0xAA},
                scanner.getLatestWrittenBytes());
        controller.writeRaw(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, scanner.getLatestWrittenBytes());
        assertEquals(Arrays.asList("written", "written"), events);
    }

    @Test
    public void writeReportsEachFailure() {
        controller.connect(ADDRESS, 0, false, listener);
        // Event trace: the connect on a disabled adapter reports nothing. This write fails as
        // Bluetooth disabled. The next one, sent before accept, fails for want of the write
        // characteristic. accept then gives success.
        controller.writeRaw(new byte[] {1});
        shadowOf(adapter).setEnabled(true);
        controller.writeRaw(new byte[] {1});
        scanner.accept();
        BluetoothGatt gatt = shadowOf(scanner.getDevice()).getBluetoothGatts().get(0);
        // Injects a GATT_FAILURE result for a write on the 6e400002 characteristic the scanner
        // offers; the controller reports it as FAILED_OPERATION.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt,
                gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                        .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")),
                BluetoothGatt.GATT_FAILURE);
        // the stack refuses a write while another is pending
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // A write the stack refuses is also reported as FAILED_OPERATION, with no clock advance
        // needed.
        controller.writeRaw(new byte[] {1});
        // a new device's service is not yet discovered, whatever the previous one offered
        controller.connect("AA:BB:CC:DD:EE:02", 0, false, listener);
        // The new address was never accepted, so the write fails for want of a characteristic.
        controller.writeRaw(new byte[] {1});
        assertEquals(Arrays.asList("write failed " + BleController.FAILED_BLUETOOTH_DISABLE,
                "write failed " + BleController.FAILED_INVALID_CHARACTER, "success",
                "write failed " + BleController.FAILED_OPERATION, "write failed " + BleController.FAILED_OPERATION,
                "write failed " + BleController.FAILED_INVALID_CHARACTER), events);
    }

    @Test
    public void notificationsReachTheListener() {
        connect();
        // A valid 0x2603 frame gives three events in order: the raw hex of the whole frame, the
        // decoded id, flag, length and data, and the barcode text.
        scanner.send(frame(0x2603, 0, "AB1".getBytes()));
        assertEquals(Arrays.asList("raw 55 03 26 00 03 00 00 00 41 42 31 B4 00 00 00 AA ",
                "cmd 2603 0 3 41 42 31 ", "barcode AB1"), events);

        events.clear();
        // Neither frame gives a barcode: 0x2603 with flag 0xFF (shown as -1) and 0x0102 both stop
        // at the command event.
        scanner.send(frame(0x2603, 0xFF, new byte[] {1}));
        scanner.send(frame(0x0102, 0, new byte[] {1}));
        assertEquals(Arrays.asList("raw 55 03 26 FF 01 00 00 00 01 01 00 00 00 AA ", "cmd 2603 -1 1 01 ",
                "raw 55 02 01 00 01 00 00 00 01 01 00 00 00 AA ", "cmd 102 0 1 01 "), events);

        events.clear();
        // Twelve bytes, one short of the 13 that a frame with no data takes.
        byte[] tooShort = {0x55, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAA};
        byte[] badChecksum = frame(0x2603, 0, new byte[] {1});
        // Index 9 is the checksum's low byte; the data byte is 1, so 2 no longer matches.
        badChecksum[9] = 2;
        byte[] lenBeyondData = frame(0x2603, 0, new byte[] {1});
        // Index 4 is the low length byte: it now claims 2 data bytes, but only 1 is present.
        lenBeyondData[4] = 2;
        byte[] negativeLen = frame(0x2603, 0, new byte[] {1});
        // Index 7 is the high length byte; 0x80 makes the 32-bit length negative.
        negativeLen[7] = (byte) 0x80;
        for (byte[] value : Arrays.asList(tooShort, badChecksum, lenBeyondData, negativeLen)) scanner.send(value);
        // Each malformed frame gives only its raw event.
        assertEquals(4, events.size());
        for (String event : events) assertTrue(event, event.startsWith("raw "));
    }

    @Test
    public void mtuFollowsTheRequest() {
        // Refused while there is no connection.
        assertFalse(controller.setMtuPayloadSize(100));
        connect();
        assertEquals(20, controller.getMtuPayloadSize());
        assertTrue(controller.setMtuPayloadSize(100));
        // the ATT header takes three bytes of the MTU
        assertEquals(97, controller.getMtuPayloadSize());
    }
}
