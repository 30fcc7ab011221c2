package com.obretia.server;

import com.obretia.server.common.Constants;

/**
 * Starts the data controller once per test JVM, through its own main, against the MariaDB that
 * .ci/run (or .ci/db-setup) built from the schema and the web stand-in's seed.
 */
public class ServerFixture {

	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		DataController.main(new String[0]);
		long end = System.currentTimeMillis() + 120 * 1000L;
		while (!Constants.flag_init && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}
}
