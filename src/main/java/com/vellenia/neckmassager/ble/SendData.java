/*
 * Builds a frame of "AA", a tag, an eight-byte content field and "FF", then appends a CRC-8
 * computed over the bytes of that whole frame. setContentStr must run before getSendCmd, or
 * StringBuffer appends the text "null" in place of the content.
 */
package com.vellenia.neckmassager.ble;

import com.vellenia.blelibrary.utils.StringHexUtils;

public class SendData {
    private String topString = "AA";
    private String endString = "FF";
    private String tagString;
    private String contentStr;

    public SendData(String mTag){
        tagString = mTag;
    }

    public String getSendCmd(){
        StringBuffer stringBuffer = new StringBuffer(topString);
        stringBuffer.append(tagString);
        stringBuffer.append(contentStr);
        stringBuffer.append(endString);
        String string = stringBuffer.toString();
        byte[] temp = StringHexUtils.hexStr2Bytes(string);
        String crcString = CRC8(temp);
        stringBuffer.append(crcString);
        return stringBuffer.toString();
    }

    public void setContentStr(String string){
        contentStr = string;
        // For example, "0102" is padded with twelve zeros to "0102000000000000". Content that is
        // already 16 characters or longer is kept as is.
        int contentLen = contentStr.length();
        /**
         * 命令长度是8个字节，不到16个字符的用0填补
         */
        if (contentStr.length() < 16){
            for (int i=0;i<16 - contentLen;i++){
                contentStr = contentStr + "0";
            }
        }

    }
    private String CRC8(byte[] bytes) {
        // A right-shifting CRC that starts at zero and mixes in 0x8c whenever the bit shifted out
        // is 1. A single byte 0x01 ends as 0x5e.
        int crc = 0;
        for (int j = 0; j < bytes.length; j++) {
            int b = 0xff & bytes[j];
            crc = crc ^ b;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    crc = (crc >> 1) ^ 0x8c;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        String CheckoutHex = StringHexUtils.ten2Sixteen(crc);
        // Values below 16 come back as one digit and get a leading zero, so the check takes two
        // characters.
        if (CheckoutHex.length() < 2){
            CheckoutHex = "0" + CheckoutHex;
        }
        return CheckoutHex;
    }
}
