package com.obretia.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader that skips a leading byte order mark and decodes with the charset it names, or with
 * defaultEnc when there is none. The BOM is looked for on the first read, not in the constructor,
 * so getEncoding() is null until then and the stream is left untouched.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private PushbackInputStream internalIn;
	private InputStreamReader decoder = null;
	private String defaultEnc;
	private String encoding = null;

	public UnicodeReader(InputStream in, String defaultEnc) {
		this.internalIn = new PushbackInputStream(in, BOM_SIZE);
		this.defaultEnc = defaultEnc;
	}

	/**
	 * The charset in use: from the BOM, else defaultEnc; null before the first read.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Reads up to four bytes, takes the charset from a BOM and pushes back whatever is not BOM.
	 */
	protected void init() throws IOException {
		if (decoder != null) {
			return;
		}
		byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		int r;
		while (n < BOM_SIZE && (r = internalIn.read(bom, n, BOM_SIZE - n)) != -1) {
			n += r;
		}
		int unread;
		if (n >= 4 && bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
			encoding = "UTF-32BE";
			unread = n - 4;
		} else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
			encoding = "UTF-32LE";
			unread = n - 4;
		} else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
			encoding = "UTF-8";
			unread = n - 3;
		} else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
			encoding = "UTF-16BE";
			unread = n - 2;
		} else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
			encoding = "UTF-16LE";
			unread = n - 2;
		} else {
			encoding = defaultEnc;
			unread = n;
		}
		if (unread > 0) {
			internalIn.unread(bom, n - unread, unread);
		}
		decoder = new InputStreamReader(internalIn, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		init();
		return decoder.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (decoder != null) {
			decoder.close();
		} else {
			internalIn.close();
		}
	}
}
