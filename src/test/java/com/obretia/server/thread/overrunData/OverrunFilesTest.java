package com.obretia.server.thread.overrunData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.util.FileUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the database down (the flag DBTestThread sets), the managers put the detection and alarm
 * caches into OVERRUN_* files on their 5th run; once it is up, DataFileReaderManagerThread reads
 * them back and the rows arrive.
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
		Common.setDbConnectedFlag(false);
		try {
			Common.addDeteData(("2,1,ping,ping," + (t - 60000) + ",0," + t + ",1," + (t + 60000)
					+ ",1,,,,ping ok,ping ok,4,4,0,0,0.1,0.3,0.2\n").getBytes("UTF-8"));
			Common.addAlarmData(alarm);
			for (int i = 0; i < 5; i++) {
				detect.run();
				alarms.run();
			}
		} finally {
			Common.setDbConnectedFlag(true);
		}
		assertNotNull(file(Constants.OVERRUN_DETEC_FILE_DIR, t));
		// read back split on $@$
		assertEquals(9, FileUtils.readFileToString(file(Constants.OVERRUN_WARNING_FILE_DIR, t)).split("\\$@\\$").length);

		new DataFileReaderManagerThread().run();
		String ping = DetectInfo.computeId(t + "", "2", "1");
		String warning = DetectInfo.computeId(t + "", "2", "5");
		long rows = 0;
		for (int i = 0; i < 120 && rows < 2; i++) {
			detect.run();
			Thread.sleep(500);
			rows = ((Number) Common.getDb().select("select (select count(*) from detection_info where id=?)"
					+ " + (select count(*) from detection_info_warning where detection_info_id=?) c",
					new Object[] { Long.valueOf(ping), Long.valueOf(warning) }).get(0).get("c")).longValue();
		}
		assertEquals(2, rows);
	}

	private File file(String dir, long t) throws Exception {
		for (File f : FileUtils.listAllFilesEndWith(new File(dir), "csv")) {
			if (FileUtils.readFileToString(f).contains(t + "")) {
				return f;
			}
		}
		return null;
	}
}
