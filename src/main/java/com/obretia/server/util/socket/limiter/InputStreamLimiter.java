package com.obretia.server.util.socket.limiter;

import java.io.IOException;
import java.io.InputStream;

/**
* Description: InputStream rate limiter
*/

public class InputStreamLimiter extends InputStream{
	private InputStream is = null;
	private boolean closed = false;

	/**
	 * Please set a value of 2 ^ n to avoid too long waiting time because the block size is too small or the speed is too slow
	 * For example, there are currently 10 links available for 10MB of total bandwidth, and each Link takes the maximum time for N bytes
	 * T = 1000000000 * N / (1024 * 1024 * 10 / 2 / 8);
	 */
	private final int BUFF_SIZE = 1024;

	/**
	 * Registers a link for the limiter; close must be called once to unregister it.
	 */
	public InputStreamLimiter(InputStream is) {
		this.is = is;
		BandwidthLimiter.addLink();
	}

	@Override
	public int read() throws IOException {
		// Waits before the read, even when the read then hits end of stream.
		BandwidthLimiter.limitNextBytes();
		return is.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		//Each read in a BUFF_SIZE for speed limit
		int len2 = 0;
		int c = -1;
		// Reads in chunks of at most BUFF_SIZE and waits after each one for the bytes actually
		// read. len 0 returns 0 without reading.
		while (len > 0) {
			int p = len < BUFF_SIZE ? len : BUFF_SIZE;
			c = is.read(b, off, p);

			// End of stream: keep the bytes already read
			if (c < 0) {
				return len2 == 0 ? -1 : len2;
			}

			off += c;
			len2 += c;
			// Subtracting p is exact, because the loop only continues when c == p.
			len -= p;

			BandwidthLimiter.limitNextBytes(c);

			//If c < p is considered to have no data to read, the loop ends
			if (c < p) {
				break;
			}
		}

		return len2;
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			BandwidthLimiter.removeLink();
		}
		is.close();
	}
}
