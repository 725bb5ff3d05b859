/*
 * Converts between raw bytes and standard Base64 text using the A-Z, a-z, 0-9, '+', '/' alphabet
 * and '=' padding. The two static methods work independently. encode breaks its output with '\n'
 * after every 76 Base64 characters, and decode skips CR, LF, space and tab anywhere in its input,
 * so it can read encode's output back.
 */
package app.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64编解码
 */
public final class Base64Codec {
	private static final byte[] ALPHABET = { (byte) 'A', (byte) 'B', (byte) 'C',
			(byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
			(byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M',
			(byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
			(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W',
			(byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
			(byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
			(byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q',
			(byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
			(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
			(byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
			(byte) '/' };

	public static byte[] decode(byte[] data) {
		int length = data.length;
		// Sized from the raw length, including whitespace and '='. Because of that, any input
		// under 4 bytes returns an empty array before any character is checked.
		byte[] buffer = new byte[length / 4 * 3];
		if (buffer.length == 0) {
			return new byte[0];
		}
		int padding = 0;
		// 去掉末尾的空白字符和'='，并统计'='的个数
		while (length > 0 && ((data[(length - 1)] == 10)
				|| (data[(length - 1)] == 13)
				|| (data[(length - 1)] == 32)
				|| (data[(length - 1)] == 9)
				|| (data[(length - 1)] == 61))) {
			if (data[(length - 1)] == 61) {
				padding++;
			}
			length--;
		}
		int outLength = 0;
		int bits = 0;
		int digits = 0;
		for (int n = 0; n < length; n++)
			if ((data[n] != 10) && (data[n] != 13)
					&& (data[n] != 32) && (data[n] != 9)) {

				int c = data[n];
				int value;
				// Maps each character to its 6-bit value: 'A'..'Z' to 0..25, 'a'..'z' to 26..51
				// (97 - 71), and '0'..'9' to 52..61 (48 + 4). Any other byte, including an '='
				// before the trailing run, makes the whole decode return null.
				if ((c >= 65) && (c <= 90)) {
					value = (byte) (c - 65);
				}

				else if ((c >= 97) && (c <= 122)) {
					value = (byte) (c - 71);
				}

				else if ((c >= 48) && (c <= 57)) {
					value = (byte) (c + 4);
				}

				else if (c == 43) {
					value = (byte) 62;
				}

				else if (c == 47)
					value = (byte) 63;
				else {
					return null;
				}
				// Each digit shifts six more bits in, and older bits pushed past bit 23 are cut
				// off by the masks below. After every fourth digit three bytes are emitted; e.g.
				// "TWFu" gives 19, 22, 5, 46, which packs to 0x4D616E, the bytes "Man".
				bits = bits << 6 | (byte) value;
				if (digits % 4 == 3) {
					buffer[(outLength++)] = (byte) ((0xFF0000 & bits) >> 16);
					buffer[(outLength++)] = (byte) ((0xFF00 & bits) >> 8);
					buffer[(outLength++)] = (byte) (bits & 0xFF);
				}
				digits++;
			}

		// A padded final group holds only 4 - padding digits in bits. Shifting by 6 per '='
		// realigns them as if the group were full, so one '=' yields two bytes and two yield one.
		if (padding > 0) {
			buffer[(outLength++)] = (byte) ((bits << padding * 6 & 0xFF0000) >> 16);
			if (padding == 1) {
				buffer[(outLength++)] = (byte) ((bits << padding * 6 & 0xFF00) >> 8);
			}

		}

		// Copies out only the filled bytes, since the buffer was sized from the raw input.
		byte[] result = new byte[outLength];
		System.arraycopy(buffer, 0, result, 0, outLength);
		return result;
	}

	public static String encode(byte[] data, String encode)
			throws UnsupportedEncodingException {
		int estimated = data.length * 4 / 3;
		byte[] buffer = new byte[estimated + 3 + estimated / 76];
		// tailStart is the largest multiple of 3 not above the length; e.g. 7 bytes give 6,
		// leaving one byte for the padded tail.
		int tailStart = data.length - data.length % 3;
		int pos = 0;
		int lines = 0;
		for (int m = 0; m < tailStart; m += 3) {
			// Splits three bytes into four 6-bit indexes. The & 0xFF stops a negative byte from
			// sign-extending into the shift.
			buffer[(pos++)] = ALPHABET[((data[m] & 0xFF) >> 2)];
			buffer[(pos++)] = ALPHABET[((data[m] & 0x3) << 4 | (data[(m + 1)] & 0xFF) >> 4)];
			buffer[(pos++)] = ALPHABET[((data[(m + 1)] & 0xF) << 2 | (data[(m + 2)] & 0xFF) >> 6)];
			buffer[(pos++)] = ALPHABET[(data[(m + 2)] & 0x3F)];
			// 每76个字符换行（不计已插入的换行符）
			if ((pos - lines) % 76 != 0)
				continue;
			// pos - lines counts only Base64 characters, so a newline follows every 19 full
			// groups. Input whose length is an exact multiple of 57 bytes therefore ends with
			// '\n'.
			buffer[(pos++)] = '\n';
			lines++;
		}

		// One leftover byte gives two characters plus "==", two leftover bytes give three
		// characters plus "=", and no leftover adds nothing.
		switch (data.length % 3) {
		default:
			break;
		case 1:
			buffer[(pos++)] = ALPHABET[((data[tailStart] & 0xFF) >> 2)];
			buffer[(pos++)] = ALPHABET[((data[tailStart] & 0x3) << 4)];
			buffer[(pos++)] = 61;
			buffer[(pos++)] = 61;
			break;
		case 2:
			buffer[(pos++)] = ALPHABET[((data[tailStart] & 0xFF) >> 2)];
			buffer[(pos++)] = ALPHABET[((data[tailStart] & 0x3) << 4 | (data[(tailStart + 1)] & 0xFF) >> 4)];
			buffer[(pos++)] = ALPHABET[((data[(tailStart + 1)] & 0xF) << 2)];

			buffer[(pos++)] = 61;
		}

		// A null charset name uses the platform default; an unknown name throws
		// UnsupportedEncodingException.
		if (encode != null) {
			return new String(buffer, 0, pos, encode);
		}
		return new String(buffer, 0, pos);//默认编码则不一样
	}
}
