/*
 * Widens an int to long without sign extension.
 */
package com.obretia.server.util;

public class MathUtil {

	public static long getUnsignedIntt(int data) { // 将int转成无符号数
		// Masking the low 32 bits reads the int as unsigned: -1 becomes 4294967295, and
		// non-negative values are unchanged.
		return data & 0x0FFFFFFFFl;
	}

}
