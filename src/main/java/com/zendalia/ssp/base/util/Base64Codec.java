/*
 * Converts bytes to and from Base64 text. decode skips whitespace anywhere, strips '=' padding at
 * the end and returns null on any other foreign byte. encode puts a newline byte after every 76
 * encoded characters and builds the String in the given charset.
 */
package com.zendalia.ssp.base.util;

import java.io.UnsupportedEncodingException;

/**
 * A very simple implementation of Base64 encoding algorithm.
 */
public final class Base64Codec {

    /**
     * Indexed by a 6-bit value from 0 to 63, so every lookup in encode first masks or shifts down
     * to that range.
     */
    private static final byte[] ALPHABET = new byte[] { 65, 66, 67, 68, 69, 70,
            71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87,
            88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107,
            108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
            121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

    /**
     * Input shorter than 4 bytes yields an empty array; otherwise the result is trimmed to the
     * bytes actually written.
     */
    public static byte[] decode(byte[] source) {
        // decode source size
        int sourceLength = source.length;
        // calculate destination size
        int destLength = sourceLength / 4 * 3;
        // destLength is taken from the raw length, before padding and whitespace are removed, so
        // it is only an upper bound and the copy at the end trims it.
        if (destLength == 0) {
            return new byte[0];
        }
        // destination byte array
        byte[] dest = new byte[destLength];
        // padding size
        int sizeOfPadding = 0;
        // skip trailing spaces and count padding chars '='
        while (sourceLength > 0) {
            // Trailing whitespace and '=' are stripped in any mix, and each '=' later stands for
            // one missing output byte.
            byte lastByte = source[sourceLength - 1];
            if (lastByte == '\n' || lastByte == '\r' || lastByte == ' ' || lastByte == '\t') {
                sourceLength--;
            } else if (lastByte == '=') {
                sizeOfPadding++;
                sourceLength--;
            } else {
                break;
            }
        }
        // writing index
        int destIndex = 0;
        // counter chunk size 4
        int counterChunk = 0;
        // accumulated bits
        int placeHolder = 0;
        // read chars
        for (int sourceIndex = 0; sourceIndex < sourceLength; sourceIndex++) {
            // read one char
            byte sourceByte = source[sourceIndex];
            // skip spaces
            if (sourceByte == '\n' || sourceByte == '\r' || sourceByte == ' ' || sourceByte == '\t') {
                continue;
            }
            // Each accepted character becomes its 6-bit value; whitespace is skipped above, and
            // any other byte aborts the whole decode with null.
            if (sourceByte >= 'A' && sourceByte <= 'Z') {
                sourceByte -= 'A';
            } else if (sourceByte >= 'a' && sourceByte <= 'z') {
                sourceByte = (byte)(sourceByte - 'a' + 26);
            } else if (sourceByte >= '0' && sourceByte <= '9') {
                sourceByte = (byte)(sourceByte - '0' + 52);
            } else if (sourceByte == '+') {
                sourceByte = 62;
            } else if (sourceByte == '/') {
                sourceByte = 63;
            } else {
                // unsupported character
                return null;
            }
            // append
            placeHolder = (placeHolder << 6) | sourceByte;

            // Every fourth character completes 24 bits and emits three bytes. Older bits shift out
            // of the top of the int, which does no harm because the byte casts keep only bits
            // 16-23, 8-15 and 0-7.
            if (counterChunk % 4 == 3) {
                dest[destIndex++] = (byte)(placeHolder >> 16);
                dest[destIndex++] = (byte)(placeHolder >> 8);
                dest[destIndex++] = (byte)placeHolder;
            }

            counterChunk++;
        }
        
        // padding
        if (sizeOfPadding > 0) {
            // Example "TWE=": after stripping, T=19, W=22 and E=4 hold 18 bits, and shifting by 6
            // fills out 24 bits, giving bytes 77 and 97. One '=' emits two bytes here and two '='
            // emit one.
            placeHolder = placeHolder << (6 * sizeOfPadding);
            dest[destIndex++] = (byte)(placeHolder >> 16);
            if (sizeOfPadding == 1) {
                dest[destIndex++] = (byte)(placeHolder >> 8);
            }
        }
        byte[] res = new byte[destIndex];
        System.arraycopy(dest, 0, res, 0, destIndex);

        return res;
    }

    public static String encode(byte[] source, String encodingName)
            throws UnsupportedEncodingException {

        // len is about four output characters per three input bytes; the extra 3 covers the padded
        // last group and len/76 covers the inserted newlines.
        int len = (source.length << 2) / 3;
        byte[] out = new byte[len + 3 + len / 76];
        int d = 0;
        // Counts the newlines already written, so d - altri is the number of encoded characters.
        int altri = 0;
        // e drops the 1 or 2 leftover bytes, so the loop handles only whole 3-byte groups and the
        // switch handles the rest.
        int e = source.length - (source.length % 3);

        for (int i = 0; i < e; i += 3) {
            out[(d++)] = ALPHABET[((source[i] & 0xFF) >> 2)];
            out[(d++)] = ALPHABET[((source[i] & 0x3) << 4 | (source[(i + 1)] & 0xFF) >> 4)];
            out[(d++)] = ALPHABET[((source[(i + 1)] & 0xF) << 2 | (source[(i + 2)] & 0xFF) >> 6)];
            out[(d++)] = ALPHABET[(source[(i + 2)] & 0x3F)];
            // Example: after 19 groups d is 76, so newline byte 10 goes at index 76; the next one
            // comes when d reaches 153, because 153 - 1 = 152.
            if (((d - altri) % 76 == 0) && (d != 0)) {
                out[(d++)] = 10;
                altri++;
            }
        }

        // One leftover byte gives two characters plus two padding bytes 61; two leftover bytes
        // give three characters plus one.
        switch (source.length % 3) {
        case 1:
            out[(d++)] = ALPHABET[((source[e] & 0xFF) >> 2)];
            out[(d++)] = ALPHABET[((source[e] & 0x3) << 4)];
            out[(d++)] = 61;
            out[(d++)] = 61;
            break;
        case 2:
            out[(d++)] = ALPHABET[((source[e] & 0xFF) >> 2)];
            out[(d++)] = ALPHABET[((source[e] & 0x3) << 4 | (source[(e + 1)] & 0xFF) >> 4)];
            out[(d++)] = ALPHABET[((source[(e + 1)] & 0xF) << 2)];
            out[(d++)] = 61;
        }

        // A null charset falls back to UTF-8; an unknown name throws UnsupportedEncodingException.
        if (encodingName == null) {
            return new String(out, 0, d, "UTF-8");
        } else {
            return new String(out, 0, d, encodingName);
        }
    }

    public static String encode(byte[] source) throws UnsupportedEncodingException {
        return encode(source, null);
    }
}
