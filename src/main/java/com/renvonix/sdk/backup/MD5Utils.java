/*
 * Computes MD5 digests as 32-character lowercase hex, either from a trimmed string's UTF-8 bytes
 * or from a file's contents read in 1 KB chunks. Failures are swallowed: the string version
 * returns an empty string, and the file versions print the stack trace and return null.
 */
package com.renvonix.sdk.backup;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    /**
     * 获取字符串的md5值
     *
     * @param str 字符串
     * @return md5值，失败时返回空字符串
     */
    public static String getMD5FromString(String str) {
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 计算后获得字节数组,这就是那128位了
            byte[] bs = messageDigest.digest(str.trim().getBytes("UTF-8"));
            // 把数组每一字节（一个字节占八位）换成16进制连成md5字符串
            StringBuffer hexValue = new StringBuffer();
            int val;
            for (int i = 0; i < bs.length; i++) {
                val = bs[i] & 0xff;
                // Values below 16 give a single hex digit and get a leading zero, so 0x0a becomes
                // 0a and the output stays 32 characters.
                if (Integer.toHexString(val).length() == 1) {
                    hexValue.append("0").append(Integer.toHexString(val));
                } else {
                    hexValue.append(Integer.toHexString(val));
                }
            }
            return hexValue.toString();
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * 获取文件的md5值
     *
     * @param filePath 文件路径
     * @return md5值，失败时返回null
     */
    public static String getMD5FromFile(String filePath) {
        // Try-with-resources closes the stream even when hashing fails.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return getMD5FromInputStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getMD5FromInputStream(InputStream inputStream) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Only the bytes actually read are fed in, so a short last chunk adds no leftover
                // buffer bytes.
                messageDigest.update(buffer, 0, read);
            }
            return bytesToHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte's unsigned value as two lowercase digits, matching the string
            // version's output.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

}
