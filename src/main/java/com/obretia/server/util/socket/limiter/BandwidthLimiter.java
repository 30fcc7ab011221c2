/*
 * Throttles stream I/O by sleeping the calling thread for as long as its bytes would take at its
 * share of a global bandwidth cap. The stream limiters call addLink() when created and
 * removeLink() when closed, and limitNextBytes() divides the cap among those registered links.
 */
package com.obretia.server.util.socket.limiter;

import java.io.InterruptedIOException;

import com.obretia.server.common.Constants;

import org.apache.log4j.Logger;

/**
* Description: Bandwidth limiter
*/

public class BandwidthLimiter {

	private final static Logger logger = Logger.getLogger(BandwidthLimiter.class);

	private final static byte[] lock = new byte[0];

	private static int ioNumber = 0;

	/**
	 * Cap in bytes per second from a megabit setting: 10 gives 10*1024*1024/8 = 1310720; unset
	 * gives 0, which disables limiting.
	 */
	private static int maxRate = Constants.MAX_NETWORK_BANDWIDTH == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Constants.MAX_NETWORK_BANDWIDTH * 1024L * 1024 / 8);

	/**
	 * Limit 1 byte
	 */
	public static void limitNextBytes() throws InterruptedIOException {
		limitNextBytes(1);
	}

	/**
	 * Limited to the next len byte
	 *
	 * @param len
	 */
	public static void limitNextBytes(int len) throws InterruptedIOException {
		if (ioNumber <= 0) {
			logger.warn("LinkNumber cannot be calculated for 0. Please execute the BandwidthLimiter. addLink () method first");
			return;
		}
		if (len <= 0) {
			logger.warn("Sent bytes of length 0 cannot be calculated");
			return;
		}
		if (maxRate == 0) return;

		// Halves ioNumber, rounding up: 3 registered streams give 2.
		int linkNumber = ioNumber / 2 + ioNumber % 2;
		// Maximum nanosecond time
		long timeCostPerChunk = (long) (1000000000 * (long) len / (maxRate / linkNumber));
		try {
			Thread.sleep(timeCostPerChunk / 1000000, (int) (timeCostPerChunk % 1000000));
		} catch (InterruptedException e) {
			logger.error("Communication speed limiter execution thread wait failure ."
			             + "Parameter[Total Bandwidth："
			             + maxRate
			             + "KB/s linkNumber："
			             + linkNumber
			             + " Data Length："
			             + len
			             + "Byte Limit Time："
			             + timeCostPerChunk
			             + "nm ]", e);
			// Restores the flag cleared by sleep's exception before reporting the interruption as
			// an I/O error.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("bandwidth limiter interrupted");
		}
	}

	/**
	 * Set a link
	 */
	public static void addLink() {
		synchronized (lock) {
			ioNumber++;
		}
	}

	/**
	 * Remove a link
	 */
	public static void removeLink() {
		synchronized (lock) {
			ioNumber--;
		}
	}
}
