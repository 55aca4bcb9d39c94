package com.vellenia.blelibrary.utils;

/**
 * Hex string helpers for the device's command frames.
 */
public class StringHexUtils {

    /**
     * Bytes to upper-case hex, two characters a byte.
     */
    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Hex, in either case, to bytes.
     */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Hex to int, e.g. "0384" gives 900.
     */
    public static int sixteenStr2Ten(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Int to hex without padding.
     */
    public static String ten2Sixteen(int value) {
        return Integer.toHexString(value);
    }

    public static String ten2SixteenOfOneByte(int value) {
        return String.format("%02x", value & 0xff);
    }

    public static String ten2SixteenOfTwoByte(int value) {
        return String.format("%04x", value & 0xffff);
    }

    /**
     * Puts a "0" before a one-character string, e.g. "3" gives "03".
     */
    public static String getdoubleString(String str) {
        return str.length() == 1 ? "0" + str : str;
    }
}
