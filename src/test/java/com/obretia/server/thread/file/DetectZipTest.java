package com.obretia.server.thread.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A detection zip in ZIP_FILE_DETECT_DATA_DIR, where byte:bpUploadFile:detectdata puts it: the
 * unzip job unpacks it, DetectFileReaderThread reads the CSV and mode 1 stores the record. (Result
 * and return zips: SSLServerAgentTest.)
 */
public class DetectZipTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void detectionZipIsUnpackedAndRead() throws Exception {
		long t = System.currentTimeMillis();
		File dir = new File(Constants.ZIP_FILE_DETECT_DATA_DIR);
		dir.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "detect_" + t + ".zip")));
		zip.putNextEntry(new ZipEntry(t + ".csv"));
		zip.write(("3,1,ping,ping," + (t - 60000) + ",0," + t + ",1," + (t + 60000)
				+ ",1,,,,ping ok,ping ok,4,4,0,0,0.1,0.3,0.2\n").getBytes("UTF-8"));
		zip.close();

		// as byte:bpUploadFile schedules it
		new UnZipManagerThread().run();
		String id = DetectInfo.computeId(t + "", "3", "1");
		long rows = 0;
		for (int i = 0; i < 120 && rows < 2; i++) {
			new DetecDataResoveManagerThread().run();
			Thread.sleep(500);
			rows = ((Number) Common.getDb().select("select (select count(*) from detection_info where id=?)"
					+ " + (select count(*) from DI_PING where detection_info_id=?) c",
					new Object[] { Long.valueOf(id), Long.valueOf(id) }).get(0).get("c")).longValue();
		}
		assertEquals(2, rows);
		assertFalse(new File(Constants.ZIP_RESOVE_DETECT_DATA_DIR, t + ".csv").exists());
	}
}
