package com.obretia.server.util;

/**
 * IPv4 address conversion.
 */
public class IpCovert {

	/**
	 * Dotted IPv4 to its unsigned 32-bit value, the scale of start_ipn/end_ipn, e.g. "10.0.0.1" gives
	 * 167772161. Anything that is not a dotted IPv4 address gives 0.
	 */
	public static long ipToLong(String ip) {
		if (ip == null) {
			return 0L;
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return 0L;
		}
		long ipn = 0L;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) {
				return 0L;
			}
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9') {
					return 0L;
				}
			}
			int n = Integer.parseInt(part);
			if (n > 255) {
				return 0L;
			}
			ipn = (ipn << 8) | n;
		}
		return ipn;
	}
}
