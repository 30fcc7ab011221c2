package com.obretia.server;

import com.obretia.server.common.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

	/**
	 * The settings of a child server: its own ports, a short pool wait, and the scheduled jobs that
	 * would take queued data or talk to peers turned off, except keep; the disk reader stays on.
	 */
	public static Map<String, String> childSettings(String... keep) {
		Map<String, String> set = new TreeMap<String, String>();
		set.put("ssl.server.port", "60712");
		set.put("snmp.trap.port", "11162");
		set.put("druid.maxwait.millis", "5000");
		for (String flag : Arrays.asList("detec.resove", "alarm.resove", "error.info", "mission", "data.collect", "nmsc", "snmp",
				"ping", "switch", "systemdate", "zip", "file.upload", "change.operations", "nonrlttask.result.collect",
				"delete.files", "email.start")) {
			if (!Arrays.asList(keep).contains(flag)) {
				set.put(flag + ".flag", "0");
			}
		}
		return set;
	}

	/**
	 * Starts main (which calls DataController.main) in a child JVM in dir, with the settings of the
	 * tests changed by set and the key stores of the tests, and waits until its output (dir/tag.out)
	 * shows ready.
	 */
	public static Process child(File dir, String tag, Map<String, String> set, String ready, Class<?> main, String... args)
			throws Exception {
		org.apache.commons.io.FileUtils.copyDirectory(new File(Constants.SSL_DIR), new File(dir, Constants.SSL_DIR));
		File conf = new File(dir, "conf");
		conf.mkdirs();
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(ServerFixture.class.getResource("/myconfig.properties").toURI()).toPath())) {
			String key = line.split("=", 2)[0];
			lines.add(set.containsKey(key) ? key + "=" + set.get(key) : line);
		}
		Files.write(new File(conf, "myconfig.properties").toPath(), lines);
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", conf + File.pathSeparator + System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		File out = new File(dir, tag + ".out");
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		awaitOutput(p, out, ready);
		return p;
	}

	/** Waits up to 120 s until the child's output holds text */
	public static void awaitOutput(Process p, File out, String text) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains(text)) {
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				p.destroyForcibly();
				throw new AssertionError("child did not show " + text + ", see " + out);
			}
			Thread.sleep(200);
		}
	}
}
