/*
 * Builds and checks the byte frames exchanged with the device: a 0x55 head, a seven-byte header
 * (two-byte ID, one-byte flag, four-byte length, little-endian), the payload, a four-byte
 * little-endian sum of the payload bytes and a 0xAA tail. assebleCMD lays out header and payload,
 * encodePacket wraps them, and decodePacket verifies a received frame and strips it back to header
 * and payload for the getCmd_ accessors.
 */
package com.brivavio.blecom;

import android.util.Log;

public class CodecHelper {

    private static String TAG = "BRIVAVIO_BLE_Lib_CodecHelper";
    /**
     * FLAG_ERR is compared with the flag byte masked to unsigned; SCANNER_DATA_READ_ID marks a
     * notification BleController reports as a barcode.
     */
    public static final int FLAG_OK = 0x0;
    public static final int FLAG_ERR = 0xFF;
    public static final int SCANNER_DATA_READ_ID = 0x2603;
    public static final int SCANNER_CODETYPE_PARAM_SIZE = 32;

     /////////////////////////////////////////
     ///// Protocol Function
     ////////////////////////////////////////

     public static byte[] encodePacket(byte[] srcArray, int srcLen) {
         // Send cmd structure
         // ----------------------------------------------------------------------------
         // Feature:  CODE          ID      FLAG         LEN                DATA      CHECKSUM
         // Byte:   0x55    0x00 0x00       0x00    0x00 0x00 0x00 0x00     ......    0x00 0x00 0x00 0x00    0xAA
         // ----------------------------------------------------------------------------
         int sendPos = 0;
         // srcArray must already hold header and payload; six bytes are added. The checksum sums
         // bytes from index 7 and ignores the length field, so a 7-byte or shorter input gets four
         // zero bytes. Example: ID 0x2603, flag 0, length 2, payload 10 20 sums to 0x30, giving 55
         // 03 26 00 02 00 00 00 10 20 30 00 00 00 AA, 15 bytes.
         int encodePacketLen = 1 + srcLen + 4 + 1;
         byte[] encodeArray = new byte[encodePacketLen];

         encodeArray[sendPos++] = (byte) 0x55;
         System.arraycopy(srcArray, 0, encodeArray, sendPos, srcLen);
         sendPos += srcLen;
         if (srcLen == 7) {
             encodeArray[sendPos++] = 0x00;
             encodeArray[sendPos++] = 0x00;
             encodeArray[sendPos++] = 0x00;
             encodeArray[sendPos++] = 0x00;
         } else {
             int sum = 0;
             for (int i = 7; i < srcLen; i++) {
                 sum += (srcArray[i] & 0xFF);
             }
             encodeArray[sendPos++] = (byte) (sum & 0xFF);
             encodeArray[sendPos++] = (byte) ((sum >> 8) & 0xFF);
             encodeArray[sendPos++] = (byte) ((sum >> 16) & 0xFF);
             encodeArray[sendPos++] = (byte) ((sum >> 24) & 0xFF);
         }
         encodeArray[sendPos++] = (byte) 0xAA;

         return encodeArray;
     }

     /**
      * Rejects frames under 13 bytes (head, header, checksum, tail, no payload), a length past the
      * array, or a destination shorter than encodeLen - 6. The header's length field is not
      * compared with the real payload size; BleController checks it after decoding.
      */
     public static boolean decodePacket(byte[] encodeArray, int encodeLen, byte[] dstArray, int dstLen) {
         int recvPos = 0;
         if (encodeArray == null || dstArray == null || encodeLen < 13 || encodeLen > encodeArray.length
                 || dstLen < encodeLen - 6 || dstArray.length < encodeLen - 6) {
             Log.e(TAG, "*****DecodePacket length err. len = " + encodeLen);
             return false;
         }
         if (encodeArray[recvPos] != (byte) 0x55 || encodeArray[encodeLen - 1] != (byte) 0xAA) {
             Log.e(TAG, "*****DecodePacket head or tail err. head,tail = " + encodeArray[0] + "," + encodeArray[encodeLen - 1]);
             return false;
         }

         // 输入数据格式
         // ----------------------------------------------------------------------------
         // Feature:  CODE          ID      FLAG         LEN                DATA      CHECKSUM
         // Byte:     0x55    0x00 0x00       0x00    0x00 0x00 0x00 0x00     ......    0x00 0x00 0x00 0x00    0xAA
         // check sum: DATA字节累加和
         if (encodeLen == 13) {  // no data
             if (encodeArray[encodeLen - 2] != (byte) 0x00 || encodeArray[encodeLen - 3] != (byte) 0x00
                     || encodeArray[encodeLen - 4] != (byte) 0x00 || encodeArray[encodeLen - 5] != (byte) 0x00) {
                 Log.e(TAG, "*****DecodePacket expect no data cmd-format,but err");
                 return false;
             }
         } else {
             // checksum
             int expectLen = 7;
             int temp = 0;
             // Sums the encodeLen - 13 payload bytes; for a 15-byte frame, bytes 8 and 9.
             for (int j = 0; j < (encodeLen - (expectLen + 6)); j++) {
                 temp += encodeArray[j + 8] & 0xFF;  // 8 = first DATA byte (after '55' and the 7-byte header)
             }
             int checksum = (encodeArray[encodeLen - 5] & 0xFF) | ((encodeArray[encodeLen - 4] & 0xFF) << 8) | ((encodeArray[encodeLen - 3] & 0xFF) << 16) | ((encodeArray[encodeLen - 2] & 0xFF) << 24);
             if (temp != checksum) {
                 Log.e(TAG, "*****DecodePacket checksum err. temp,check= " + temp + "," + checksum);
                 return false;
             }
         }
         // Drops head, checksum and tail, leaving header plus payload at dstArray[0]; 15 bytes
         // give 9.
         System.arraycopy(encodeArray, 1, dstArray, 0, encodeLen - 6);
         return true;
     }

     /**
      * Bytes framing adds: head, four checksum bytes and tail.
      */
     public static int getFrameSubCmdLen() {
         return 6;
     }

     /**
      * Least significant byte first from index 0; with four bytes a top byte of 0x80 or more gives
      * a negative int, so FF FF FF FF is -1.
      */
     public static int byte2Int_LE(byte[] raw, int byteNum) {
         int result = 0;
         for (int i = 0; i < byteNum; i++) {
             result |= ((raw[i] & 0xFF) << (i * 8));
         }
         return result;
     }

     // in range: read[begin, begin+len)
     public static byte[] subByte(byte[] raw, int begin, int len) {
         // Throws when the range leaves raw (System.arraycopy) or len is negative (array
         // creation).
         byte[] sub = new byte[len];
         System.arraycopy(raw, begin, sub, 0, len);
         return sub;
     }

     public static int getCmd_ID(byte[] cmdArray) {
         return byte2Int_LE(cmdArray, 2);
     }

     /**
      * Sign-extended: a flag byte of 0xFF comes back as -1, not FLAG_ERR.
      */
     public static int getCmd_FLAG(byte[] cmdArray) {
         return cmdArray[2];
     }

     public static int getCmd_LEN(byte[] cmdArray) {
         return byte2Int_LE(subByte(cmdArray, 3, 4), 4);
     }

     public static byte[] getCmd_DATA(byte[] cmdArray, int datLen) {
         return subByte(cmdArray, 7, datLen);
     }

     /**
      * len sets both the length field and how much of value is copied, so it must not exceed
      * value.length; id and flag keep only their low 16 and 8 bits, so id 0x2603 becomes 03 26.
      */
     public static byte[] assebleCMD(int id, int flag, int len, byte[] value) {
         byte[] dstArray = new byte[len + 7];
         int pos = 0;
         for (int i = 0; i < 2; i++)    // idLen=2
             dstArray[i + pos] = (byte) ((id >> i * 8) & 0xFF);
         pos += 2;
         dstArray[pos++] = (byte) flag;
         for (int i = 0; i < 4; i++)
             dstArray[i + pos] = (byte) ((len >> i * 8) & 0xFF); //lenLen=4
         pos += 4;
         System.arraycopy(value, 0, dstArray, pos, len);
         return dstArray;
     }

     /**
      * Returns null, not an empty string, for null or empty input; otherwise each byte becomes two
      * uppercase hex digits and a space, trailing one included, so {0x0A, 0xFF} gives "0A FF ".
      */
     public static String bytesToHexString(byte[] source) {
         StringBuilder stringBuilder = new StringBuilder("");
         if (source == null || source.length <= 0) {
             return null;
         }
         for (int i = 0; i < source.length; i++) {
             int v = source[i] & 0xFF;
             String hv = Integer.toHexString(v);
             if (hv.length() < 2) {
                 stringBuilder.append(0);
             }
             stringBuilder.append(hv.toUpperCase()).append(" ");
         }
         return stringBuilder.toString();
     }

 }
