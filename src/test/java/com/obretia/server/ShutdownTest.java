package com.obretia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.thread.DBTestThread;
import com.obretia.server.thread.overrunData.DataFileReaderManagerThread;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 14, 16 and 17 with MariaDB stopped and started again: DBTestThread's flag and a job that
 * waits on it, and the exit hook of a second server (DataController.main in a child JVM, stopped
 * with SIGTERM) holding queued detection data, an alarm and a task result.
 */
public class ShutdownTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void dbFlagFollowsMariaDbAndTheDiskReaderWaitsForIt() throws Exception {
		File csv = new File(Constants.OVERRUN_DETEC_FILE_DIR, "shutdown-test/" + System.currentTimeMillis() + ".csv");
		stopDb();
		try {
			new DBTestThread().run();
			assertFalse(Common.isDbConnected());
			FileUtils.wirteBytesToFile(detectRecord("flag", System.currentTimeMillis()), csv.getPath());
			new DataFileReaderManagerThread().run();
			assertTrue(csv.exists());
		} finally {
			startDb();
		}
		new DBTestThread().run();
		assertTrue(Common.isDbConnected());
		new DataFileReaderManagerThread().run();
		assertFalse(csv.exists());
		csv.getParentFile().delete();
	}

	@Test
	public void exitHookStoresQueuedDataOrSavesItToDiskForTheNextStart() throws Exception {
		File dir = Files.createTempDirectory("dc-stop").toFile();
		File overrun = new File(dir, "files/overrun");
		long mission = count("select coalesce(max(mission_id), 0) + 1 c from mission_result_table1");
		update("insert into mission_result_table1 (mission_id, seq_id) values (?, 2), (?, 3)", mission, mission);
		Process first = null, next = null;
		try {
			// a stop with the database down: all to files/overrun
			first = child(dir, "first", mission, 2);
			stopDb();
			try {
				stop(first);
			} finally {
				startDb();
			}
			assertEquals(2, FileUtils.listAllFilesEndWith(overrun, "csv").length);
			assertEquals(1, FileUtils.listAllFilesEndWith(overrun, "result").length);

			// the next start reads them back (alarms and results straight into the database,
			// detection data into the queue); its stop with the database up stores that queue and
			// its own data
			next = child(dir, "next", mission, 3);
			long end = System.currentTimeMillis() + 60000;
			while ((FileUtils.listAllFilesEndWith(overrun, "csv").length > 0
					|| count("select count(*) c from detection_info_warning where detection_state_info='first-alarm'") == 0
					|| count("select count(*) c from mission_result_table1 where mission_id=? and result_desc like 'first-result%'", mission) == 0)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			stop(next);
		} finally {
			for (Process p : new Process[] { first, next }) {
				if (p != null) {
					p.destroyForcibly();
				}
			}
			org.apache.commons.io.FileUtils.deleteDirectory(dir);
		}
		assertEquals(1L, count("select count(*) c from detection_info where detection_state_info='first-detect'"));
		assertEquals(1L, count("select count(*) c from detection_info where detection_state_info='next-detect'"));
		assertEquals(1L, count("select count(*) c from detection_info_warning where detection_state_info='next-alarm'"));
		assertEquals(1L, count("select count(*) c from mission_result_table1 where mission_id=? and seq_id=2 and result_desc like 'first-result%'", mission));
		assertEquals(1L, count("select count(*) c from mission_result_table1 where mission_id=? and seq_id=3 and result_desc like 'next-result%'", mission));
		assertEquals("the saved alarm read back", 1L, count("select count(*) c from detection_info_warning where detection_state_info='first-alarm'"));
	}

	/**
	 * The child server: started as the README starts it, it queues one record of each kind tagged
	 * args[0] (the task result for mission args[1] on node seq args[2]) and waits to be stopped.
	 */
	public static void main(String[] args) throws Exception {
		DataController.main(new String[0]);
		while (!Constants.flag_init) {
			Thread.sleep(200);
		}
		String tag = args[0];
		long now = System.currentTimeMillis();
		Common.addDeteData(detectRecord(tag + "-detect", now));
		Common.addAlarmData(Common.alarmExceptionInfo(3, "127.0.0.3", "systemdate", "p", now, 1, -1, tag + "-alarm"));
		MissionResult2 result = new MissionResult2(Long.valueOf(args[1]));
		result.setMissionType(1L);
		result.setUuid(Long.valueOf(args[2]));
		result.setResult(0L);
		result.setDescription(tag + "-result");
		Common.addResultToResultList(result);
		System.out.println("QUEUED");
		Thread.sleep(Long.MAX_VALUE);
	}

	/** A failed nmsc check of node seq 2 in the agents' CSV layout (12 header cells, no details). */
	public static byte[] detectRecord(String text, long time) {
		return ("2,4,nmsc,p," + time + ",0," + time + ",1," + (time + 60000) + ",-1," + text + ",").getBytes(StandardCharsets.UTF_8);
	}

	/** The child server in dir, its jobs off but the disk reader (ServerFixture.childSettings) */
	private static Process child(File dir, String tag, long mission, int seq) throws Exception {
		return ServerFixture.child(dir, tag, ServerFixture.childSettings(), "QUEUED", ShutdownTest.class, tag,
				String.valueOf(mission), String.valueOf(seq));
	}

	/** SIGTERM, as a service stop sends it, and the wait for the exit hook to finish. */
	private static void stop(Process p) throws Exception {
		p.destroy();
		assertTrue("child did not stop", p.waitFor(150, TimeUnit.SECONDS));
	}

	static void stopDb() throws Exception {
		sh("mariadb-admin shutdown");
		long end = System.currentTimeMillis() + 60000;
		while (sh("mariadb-admin ping") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/**
	 * Starts MariaDB again without rebuilding it, then borrows and queries many pooled connections
	 * at once, so the ones the stopped database closed leave this JVM's pool.
	 */
	static void startDb() throws Exception {
		sh("(mariadbd-safe >/dev/null 2>&1 &)");
		long end = System.currentTimeMillis() + 60000;
		while (sh("mariadb-admin ping") != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		List<CommonDao> daos = new ArrayList<CommonDao>();
		for (int i = 0; i < 30; i++) {
			daos.add(new CommonDao());
		}
		for (CommonDao dao : daos) {
			try {
				dao.dbSelect("select 1 from dual", new ArrayList<String>());
			} catch (SQLException e) {
				// closed by the stop: dropped by the pool on close
			}
			dao.close();
		}
	}

	private static int sh(String command) throws Exception {
		return new ProcessBuilder("bash", "-c", command + " >/dev/null 2>&1").start().waitFor();
	}

	private static void update(String sql, Object... params) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			dao.dbUpdate(sql, params);
		} finally {
			dao.close();
		}
	}

	private static long count(String sql, Object... params) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("c");
			return Long.parseLong(dao.dbSelect(sql, fields, params).get(0).get("c"));
		} finally {
			dao.close();
		}
	}
}
