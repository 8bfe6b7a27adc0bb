/*
 * Formats a byte count as text with one decimal place. It divides by 1024 step by step and stops
 * at the first unit whose next step would have a zero integer part.
 */
package com.renvonix.sdk.backup;

public class FileMemoryUtil {

    private static final int UNIT = 1024;

    /**
     * 将字节单位转换为合适的存储单位并返回字符串
     *
     * @param byteSize 字节数
     * @return 存储大小
     */
    public static String prettyByteSize(long byteSize) {
        // Example: 1536 gives kbSize 1.5, and mbSize is about 0.0015, which floors to 0, so the
        // result is 1.5KB.
        double size = byteSize * 1.0;
        double kbSize = size / UNIT;
        // Any value below 1024 stops here, including zero and negatives: 0 gives 0.0B and 1023
        // gives 1023.0B.
        if ((int) Math.floor(kbSize) <= 0) {
            // 不足1KB，以B为单位
            return format(size, "B");
        }
        double mbSize = kbSize / UNIT;
        // Rounding happens after the unit is chosen, so 1048575 bytes (kbSize 1023.999) prints as
        // 1024.0KB.
        if ((int) Math.floor(mbSize) <= 0) {
            // 不足1MB，以KB为单位
            return format(kbSize, "KB");
        }
        double gbSize = mbSize / UNIT;
        if ((int) Math.floor(gbSize) <= 0) {
            // 不足1GB，以MB为单位
            return format(mbSize, "MB");
        }
        double tbSize = gbSize / UNIT;
        if ((int) Math.floor(tbSize) <= 0) {
            // 不足1TB，以GB为单位
            return format(gbSize, "GB");
        }
        double pbSize = tbSize / UNIT;
        if ((int) Math.floor(pbSize) <= 0) {
            // 不足1PB，以TB为单位
            return format(tbSize, "TB");
        }
        double fbSize = pbSize / UNIT;
        if ((int) Math.floor(fbSize) <= 0) {
            // 不足1024PB，以PB为单位
            return format(pbSize, "PB");
        } else {
            // Reached at 1024 PB and above; Long.MAX_VALUE is about 8192 PB.
            return ">PB";
        }
    }

    /**
     * 将数值格式化为保留一位小数的字符串并附加单位
     *
     * @param number   对应单位下的大小
     * @param keywords 单位
     * @return 存储大小
     */
    private static String format(double number, String keywords) {
        int saveDecimalPlaces = 1;
        //指定格式
        String format = "%." + saveDecimalPlaces + "f";
        // Each branch appends the unit it was given, and any other unit falls through to B.
        if ("KB".equals(keywords)) {
            return String.format(format, number) + "KB";
        } else if ("MB".equals(keywords)) {
            return String.format(format, number) + "MB";
        } else if ("GB".equals(keywords)) {
            return String.format(format, number) + "GB";
        } else if ("TB".equals(keywords)) {
            return String.format(format, number) + "TB";
        } else if ("PB".equals(keywords)) {
            return String.format(format, number) + "PB";
        } else {
            return String.format(format, number) + "B";
        }

    }
}
