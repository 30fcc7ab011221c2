/*
 * Runs each housekeeping job of the running server once by hand and checks its effect on disk, in
 * the database, in a static flag or in its log4j output. All tests share the one server that
 * ServerFixture starts, so shared state (the email flag in type_table, files under the server's
 * folders) is put back in finally blocks or by deleting what a test made. Database access goes
 * through the update and count helpers, each borrowing and closing its own CommonDao.
 */
package com.obretia.server.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.EmailService;
import com.obretia.server.thread.deleteFiles.DeleteFilesManagerThread;
import com.obretia.server.thread.email.RefreshEmailFlagThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 15 and 16 on the running server: file housekeeping, the email flag, the self-check, the
 * reset thread and the pid writer, each run once by hand as its scheduler runs it. The database
 * flag is in ShutdownTest, with the other runs that stop MariaDB.
 */
public class HousekeepingTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void filesOlderThanKeepDaysAreDeletedAndNewerOnesKept() throws Exception {
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		// Old files sit one day past the keep limit and recent ones one day inside it; if
		// KEEP_FILE_DAYS were 7, old is 8 days back and recent 6, so the seconds between setup and
		// the run cannot push either across the limit.
		long old = now - (Constants.KEEP_FILE_DAYS + 1) * day, recent = now - (Constants.KEEP_FILE_DAYS - 1) * day;
		// the log folder as log4j resolves log4j.appender.logfile.File
		File logs = new File(System.getProperty("user.dir"), "logs");
		File oldLog = file(new File(logs, "dataController.log.hk-old"), old);
		File newLog = file(new File(logs, "dataController.log.hk-new"), recent);
		// This case is a folder: the child file gets the old time first, then the folder is
		// stamped, because creating the child resets the folder's modification time.
		File oldDownload = file(new File(Constants.MISSION_FILE_DOWNLOAD_DIR, "hk-old/f"), old).getParentFile();
		oldDownload.setLastModified(old);
		File newDownload = file(new File(Constants.MISSION_FILE_DOWNLOAD_DIR, "hk-new"), recent);
		// error folders are judged by their yyyyMMdd name, not by their time
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		File oldError = new File(Constants.ERROR_DETEC_FILE_DIR, f.format(new Date(old)) + "_hk");
		File newError = new File(Constants.ERROR_DETEC_FILE_DIR, f.format(new Date(now)) + "_hk");
		oldError.mkdirs();
		newError.mkdirs();

		new DeleteFilesManagerThread().run();
		// Polls up to 30 s after run() returns, so a deletion that completes a little later still
		// passes.
		long end = System.currentTimeMillis() + 30000;
		while ((oldLog.exists() || oldDownload.exists() || oldError.exists()) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertFalse(oldLog.exists());
		assertFalse(oldDownload.exists());
		assertFalse(oldError.exists());
		// The newer entries must have survived; delete() both checks that and cleans them up.
		assertTrue(newLog.delete());
		assertTrue(newDownload.delete());
		assertTrue(newError.delete());
	}

	@Test
	public void emailFlagFollowsTypeTableAndGatesTheEmailRows() throws Exception {
		String desc = "hk-mail-" + System.currentTimeMillis();
		try {
			// type_state 1 turns the email flag off: after the refresh flag_email is 0 and a
			// queued alarm mail writes no email_table row.
			update("update type_table set type_state=1 where type_identity='emailflag'");
			new RefreshEmailFlagThread().run();
			assertEquals(0, Constants.flag_email);
			queueAlarmMail(desc);
			assertEquals(0, count("select count(*) c from email_table where action_desc=?", desc));
		} finally {
			// Restores type_state 0 even when an assertion fails, since the flag and table are
			// shared with the rest of the run.
			update("update type_table set type_state=0 where type_identity='emailflag'");
			new RefreshEmailFlagThread().run();
		}
		assertEquals(1, Constants.flag_email);
		queueAlarmMail(desc);
		// With the flag back on, the same description yields exactly one row, addressed to the
		// seeded contact.
		assertEquals(1, count("select count(*) c from email_table where action_desc=? and to_address='nms-admin@localhost'", desc));
	}

	@Test
	public void selfCheckLogsTheListenerAndTheCollector() throws Exception {
		List<String> log = runLogged(new DetecSelfThread(), DetecSelfThread.class);
		assertTrue(log.toString(), log.toString().contains("isBind=true"));
		assertTrue(log.toString(), log.toString().contains("DC已注册数据收集管理线程，isDone=false,isCancel=false"));
	}

	@Test
	public void pidIsLoggedAndOnLinuxNoFileIsWritten() throws Exception {
		// On Linux /proc/self resolves to this JVM's pid directory, so its canonical name is the
		// pid the job should log.
		String pid = new File("/proc/self").getCanonicalFile().getName();
		List<String> log = runLogged(new WritePidThread(), WritePidThread.class);
		// contains on the list needs an exact whole message, not a substring.
		assertTrue(log.toString(), log.contains("当前程序PID:>" + pid));
		assertTrue(log.toString(), log.contains("非Windows系统 结束执行"));
	}

	@Test
	public void gcRunPrunesEventRecordsOlderThanFourDays() throws Exception {
		String command = "hk-" + System.currentTimeMillis();
		update("insert into event_record_library (record_type, record_command, state, create_time) values "
				+ "('S2C', ?, 1, now() - interval 5 day), ('S2C', ?, 1, now() - interval 3 day)", command, command);
		// Of the 5-day and 3-day rows only the newer may remain: both counts being 1 shows one row
		// left and that it is the recent one.
		new ResetServerThread(-1).run();
		assertEquals(1, count("select count(*) c from event_record_library where record_command=? and create_time > now() - interval 4 day", command));
		assertEquals(1, count("select count(*) c from event_record_library where record_command=?", command));
	}

	private static File file(File f, long time) throws Exception {
		f.getParentFile().mkdirs();
		f.createNewFile();
		// The time is set after createNewFile, which would otherwise stamp the current time.
		f.setLastModified(time);
		return f;
	}

	/** An alarm mail for detection set 3 (contact user 1) on node seq 2, as resoveAlarms queues it. */
	private static void queueAlarmMail(String desc) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			new EmailService(dao).sendEmailForDetectionBySeqId(3L, 2L,
					new EmailInfo(20, desc, "127.0.0.2", "2024-01-01 00:00:00", "hk", 0, 1));
		} finally {
			dao.close();
		}
	}

	/**
	 * Attaches a capturing appender to the job class's logger for one run and returns the rendered
	 * messages; removing it in finally keeps later runs from filling this list. The copy-on-write
	 * list accepts appends from any thread the job logs on.
	 */
	private static List<String> runLogged(Runnable job, Class<?> c) {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				lines.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(c).addAppender(capture);
		try {
			job.run();
		} finally {
			Logger.getLogger(c).removeAppender(capture);
		}
		return lines;
	}

	static void update(String sql, Object... params) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			dao.dbUpdate(sql, params);
		} finally {
			dao.close();
		}
	}

	/**
	 * The SQL must name its count column c; the first row's c is parsed as an int.
	 */
	static int count(String sql, Object... params) throws Exception {
		CommonDao dao = new CommonDao();
		try {
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("c");
			return Integer.parseInt(dao.dbSelect(sql, fields, params).get(0).get("c"));
		} finally {
			dao.close();
		}
	}
}
