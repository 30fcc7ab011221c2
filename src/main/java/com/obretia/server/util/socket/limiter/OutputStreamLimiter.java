package com.obretia.server.util.socket.limiter;

import java.io.IOException;
import java.io.OutputStream;

/**
* Description: OutputStream rate limiter
*/

public class OutputStreamLimiter extends OutputStream{
	private OutputStream os = null;
	private boolean closed = false;

	/**
	 * Please set a value of 2 ^ n to avoid the situation where the block is too small and the speed is too slow and the waiting time is too long
	 * For example: There are currently 10 links out of 10MB of total bandwidth, and each Link takes the maximum time for N bytes
	 * T = 1000000000 * N / (1024 * 1024 * 10 / 2 / 8);
	 */
	private final int BUFF_SIZE = 1024;

	/**
	 * Registers a link for the limiter; close must be called once to unregister it.
	 */
	public OutputStreamLimiter(OutputStream os) {
		this.os = os;
		BandwidthLimiter.addLink();
	}

	@Override
	public void write(int b) throws IOException {
		BandwidthLimiter.limitNextBytes();
		os.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Every time a speed is sent, the BUFF_SIZE byte is used for speed limitation
		while (len > BUFF_SIZE) {
			os.write(b, off, BUFF_SIZE);

			off += BUFF_SIZE;
			len -= BUFF_SIZE;

			BandwidthLimiter.limitNextBytes(BUFF_SIZE);
		}

		if (len > 0) {
			os.write(b, off, len);
			BandwidthLimiter.limitNextBytes(len);
		}
	}

	@Override
	public void flush() throws IOException {
		os.flush();
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			BandwidthLimiter.removeLink();
		}
		os.close();
	}
}
