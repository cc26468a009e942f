/*
 * Checks CodecHelper's framing both ways on fixed bytes. assebleCMD lays out id, flag, length and
 * data. encodePacket wraps them in 0x55, a 4-byte sum of the data bytes and 0xAA. decodePacket
 * checks a frame and copies the inner command into a buffer that the getCmd_ accessors read, and
 * it returns false for each kind of damage.
 */
package com.brivavio.blecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecHelperTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * The buffer is as long as the frame, more than the command needs; decode(good) passes, so a
     * larger buffer is accepted.
     */
    private static boolean decode(byte[] frame) {
        return CodecHelper.decodePacket(frame, frame.length, new byte[frame.length], frame.length);
    }

    @Test
    public void encodesAndDecodesAFrame() {
        byte[] cmd = CodecHelper.assebleCMD(0x2603, 0, 3, bytes(0x01, 0x02, 0xFF));
        byte[] frame = CodecHelper.encodePacket(cmd, cmd.length);
        // The checksum is 0x01 + 0x02 + 0xFF = 258 = 0x0102, stored as 02 01 00 00.
        assertArrayEquals(bytes(0x55, 0x03, 0x26, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x02, 0xFF,
                0x02, 0x01, 0x00, 0x00, 0xAA), frame);

        // The frame less its head, checksum and tail: 16 - 6 = 10 bytes.
        byte[] decoded = new byte[frame.length - 6];
        assertTrue(CodecHelper.decodePacket(frame, frame.length, decoded, decoded.length));
        assertEquals(0x2603, CodecHelper.getCmd_ID(decoded));
        assertEquals(0, CodecHelper.getCmd_FLAG(decoded));
        assertEquals(3, CodecHelper.getCmd_LEN(decoded));
        assertArrayEquals(bytes(0x01, 0x02, 0xFF), CodecHelper.getCmd_DATA(decoded, 3));

        // no DATA: zero checksum; a flag of 0xFF comes back as -1
        byte[] empty = CodecHelper.assebleCMD(0x0102, 0xFF, 0, new byte[0]);
        frame = CodecHelper.encodePacket(empty, empty.length);
        assertArrayEquals(bytes(0x55, 0x02, 0x01, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0xAA), frame);
        decoded = new byte[7];
        assertTrue(CodecHelper.decodePacket(frame, frame.length, decoded, decoded.length));
        assertEquals(0x0102, CodecHelper.getCmd_ID(decoded));
        assertEquals(-1, CodecHelper.getCmd_FLAG(decoded));
        assertEquals(0, CodecHelper.getCmd_LEN(decoded));
    }

    @Test
    public void decodeRefusesMalformedFrames() {
        byte[] good = bytes(0x55, 0x03, 0x26, 0x00, 0x01, 0, 0, 0, 0x41, 0x41, 0, 0, 0, 0xAA);
        assertTrue(decode(good));

        byte[] head = good.clone();
        head[0] = 0x54;
        assertFalse(decode(head));
        byte[] tail = good.clone();
        tail[13] = (byte) 0xAB;
        assertFalse(decode(tail));
        byte[] checksum = good.clone();
        checksum[9] = 0x42;
        assertFalse(decode(checksum));
        // Length 0, so bytes 8 to 11 are read as the checksum; they hold 1, where an empty data
        // sum gives 0.
        assertFalse(decode(bytes(0x55, 0x03, 0x26, 0, 0, 0, 0, 0, 0x01, 0, 0, 0, 0xAA)));
        assertFalse(decode(bytes(0x55, 0x03, 0x26, 0, 0, 0, 0, 0, 0, 0, 0, 0xAA)));
        // A 14-byte frame holds an 8-byte command, so a 7-byte buffer is refused.
        assertFalse(CodecHelper.decodePacket(good, good.length, new byte[7], 7));
    }

    @Test
    public void hexStringOfBytes() {
        // Each byte is written as uppercase hex followed by a space; an empty array gives null.
        assertEquals("0A FF ", CodecHelper.bytesToHexString(bytes(0x0A, 0xFF)));
        assertNull(CodecHelper.bytesToHexString(new byte[0]));
    }
}
