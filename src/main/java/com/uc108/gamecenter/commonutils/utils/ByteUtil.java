/*
 * Validates UTF-8 by walking the array one encoded character at a time. Each multi-byte sequence
 * is decoded to its code point, and that code point's range is checked.
 */
package com.uc108.gamecenter.commonutils.utils;

/**
 * 字节工具
 */
public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * bytes 是否为合法的 UTF-8 编码：多字节序列的后续字节须为 10xxxxxx，
     * 不接受过长编码、代理区（U+D800-U+DFFF）和大于 U+10FFFF 的码点；null 不合法
     */
    public static boolean isUTF8(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        int i = 0;
        while (i < bytes.length) {
            // Masks the signed Java byte to 0..255; without the mask, 0xE4 would read as -28 and
            // take the ASCII branch.
            int b = bytes[i] & 0xFF;
            int count;
            int codePoint;
            int min;
            if (b < 0x80) {
                i++;
                continue;
            } else if ((b & 0xE0) == 0xC0) {
                count = 1;
                codePoint = b & 0x1F;
                min = 0x80;
            } else if ((b & 0xF0) == 0xE0) {
                count = 2;
                codePoint = b & 0x0F;
                min = 0x800;
            } else if ((b & 0xF8) == 0xF0) {
                count = 3;
                codePoint = b & 0x07;
                min = 0x10000;
            } else {
                // Reached by a continuation byte 0x80-0xBF in lead position, and by 0xF8-0xFF.
                return false;
            }
            // The last continuation byte sits at i + count, so that index must be below the
            // length. For example, a lone trailing 0xE4 (count 2) fails here.
            if (i + count >= bytes.length) {
                return false;
            }
            for (int k = 1; k <= count; k++) {
                int next = bytes[i + k] & 0xFF;
                if ((next & 0xC0) != 0x80) {
                    return false;
                }
                codePoint = (codePoint << 6) | (next & 0x3F);
            }
            // Rejects overlong forms: 0xC0 0x80 decodes to 0, which is below min 0x80, so it
            // fails.
            if (codePoint < min || codePoint > 0x10FFFF
                    || (codePoint >= 0xD800 && codePoint <= 0xDFFF)) {
                return false;
            }
            i += count + 1;
        }
        return true;
    }
}
