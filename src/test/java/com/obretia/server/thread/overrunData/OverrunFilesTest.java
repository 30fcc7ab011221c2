/*
 * Simulates a database outage by clearing Common's connected flag. It feeds one detection record
 * and one alarm into the caches, then runs both resolver managers five times so they write their
 * OVERRUN_* CSV files. Once the flag is set back, DataFileReaderManagerThread loads the files, and
 * repeated detection runs store both rows. The rows are found by the ids DetectInfo.computeId
 * derives from the check time, seq id and setting id. The second test saves a type 6 result file
 * and renames the result table away so the first MissionResultFileResoveThread pass fails; a
 * second pass must then store the result.
 */
package com.obretia.server.thread.overrunData;

import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the database down (the flag DBTestThread sets), the managers put the detection and alarm
 * caches into OVERRUN_* files on their 5th run; once it is up, DataFileReaderManagerThread reads
 * them back and the rows arrive. A task result file whose write fails is read again on the next pass.
 */
public class OverrunFilesTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void cachesGoToFilesWhileDbIsDownAndComeBack() throws Exception {
		long t = System.currentTimeMillis();
		String[] alarm = { "5", "2", "snmptrap", "snmptrap", t + "", t + "", "1", "0", "overrun alarm" };
		DetecDataResoveManagerThread detect = new DetecDataResoveManagerThread();
		AlarmDataResoveManagerThread alarms = new AlarmDataResoveManagerThread();
		// Cleared before anything is cached, and set again in finally, so a failure here does not
		// leave later tests in the JVM without a database.
		Common.setDbConnectedFlag(false);
		try {
			Common.addDeteData(("2,1,ping,ping," + (t - 60000) + ",0," + t + ",1," + (t + 60000)
					+ ",1,,,,ping ok,ping ok,4,4,0,0,0.1,0.3,0.2\n").getBytes("UTF-8"));
			// The alarm's fields are joined with '$@$' when written to file, so the file splits
			// back into these 9 fields.
			Common.addAlarmData(alarm);
			// Five rounds, since the caches go to file only on the managers' 5th run.
			for (int i = 0; i < 5; i++) {
				detect.run();
				alarms.run();
			}
		} finally {
			Common.setDbConnectedFlag(true);
		}
		// file() finds the overrun file by searching each csv for the digits of t.
		assertNotNull(file(Constants.OVERRUN_DETEC_FILE_DIR, t));
		// read back split on $@$
		assertEquals(9, FileUtils.readFileToString(file(Constants.OVERRUN_WARNING_FILE_DIR, t)).split("\\$@\\$").length);

		new DataFileReaderManagerThread().run();
		// Ids of the two rows: the ping record belongs to setting 1 and the alarm to setting 5,
		// both on seq 2 at time t.
		String ping = DetectInfo.computeId(t + "", "2", "1");
		String warning = DetectInfo.computeId(t + "", "2", "5");
		long rows = 0;
		// Up to 120 rounds 500 ms apart (60 s), until the two counts add up to 2.
		for (int i = 0; i < 120 && rows < 2; i++) {
			detect.run();
			Thread.sleep(500);
			rows = ((Number) Common.getDb().select("select (select count(*) from detection_info where id=?)"
					+ " + (select count(*) from detection_info_warning where detection_info_id=?) c",
					new Object[] { Long.valueOf(ping), Long.valueOf(warning) }).get(0).get("c")).longValue();
		}
		assertEquals(2, rows);
	}

	@Test
	public void aResultFileWhoseWriteFailsIsReadAgainOnTheNextPass() throws Exception {
		long missionId = System.currentTimeMillis();
		sql("insert into mission_result_table6 (mission_id, seq_id) values (?, 2)", missionId);
		MissionResult2 result = new MissionResult2();
		result.setMissionId(missionId);
		result.setMissionType(6L);
		result.setUuid(2L);
		result.setResult(0L);
		result.setDescription("stored late");
		LinkedList<MissionResult2> results = new LinkedList<MissionResult2>();
		results.add(result);
		// Saves the result into a type 6 file for MissionResultFileResoveThread to read from
		// OVERRUN_RESULT_FILE_DIR.
		Common.saveMissObjToFile(results, 6);
		// the batch write fails
		sql("rename table mission_result_table6 to mission_result_table6_away");
		try {
			// This pass cannot store while the table is gone, and the file must stay in place for
			// the next pass.
			new MissionResultFileResoveThread("first", Constants.OVERRUN_RESULT_FILE_DIR).run();
		} finally {
			// Renamed back in finally, so later tests find the table even when the pass throws.
			sql("rename table mission_result_table6_away to mission_result_table6");
		}
		new MissionResultFileResoveThread("next", Constants.OVERRUN_RESULT_FILE_DIR).run();
		// The stored description comes back with a trailing newline.
		assertEquals("stored late\n", value("select result_desc from mission_result_table6 where mission_id=?", missionId));
	}

	private File file(String dir, long t) throws Exception {
		// Returns the first csv whose text contains t, or null; the assertNotNull above turns a
		// missing file into a failure.
		for (File f : FileUtils.listAllFilesEndWith(new File(dir), "csv")) {
			if (FileUtils.readFileToString(f).contains(t + "")) {
				return f;
			}
		}
		return null;
	}
}
