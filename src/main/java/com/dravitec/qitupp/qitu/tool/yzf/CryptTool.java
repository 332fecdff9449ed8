package com.dravitec.qitupp.qitu.tool.yzf;

import java.security.MessageDigest;

/**
 * Digests for the BestPay order's MAC.
 */
public class CryptTool {

    /** MD5 of the UTF-8 bytes of text, as lower-case hex. */
    public static String md5Digest(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
