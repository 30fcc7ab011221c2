package com.obretia.server.thread.detecData;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.value;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.server.DataController;
import com.obretia.server.ServerFixture;
import com.obretia.server.ShutdownTest;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.socket.SocketCMD;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebStandIn;

/**
 * DETECT_INSERT_MODE 3, in a child server: detection data waits for the web's char:insertDetect,
 * which answers how many records it takes, inserts them and sends char:releaseDetect to the web;
 * with no notice for WEB_NOTICE_INSERT_DETECT_OVER_TIMES periods the server inserts on its own.
 */
public class InsertNoticeTest {

	private static final int CHILD_PORT = 60712;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void dataWaitsForTheWebsNoticeOrItsAbsence() throws Exception {
		File dir = Files.createTempDirectory("dc-mode3").toFile();
		final WebStandIn web = new WebStandIn(dir("web-files"), dir("web-uploads"));
		web.start();
		Map<String, String> set = ServerFixture.childSettings("detec.resove");
		set.put("detect.insert.mode", "3");
		set.put("detec.data.resolve.period", "5");
		Process child = null;
		try {
			child = ServerFixture.child(dir, "mode3", set, "STARTED", InsertNoticeTest.class);
			File out = new File(dir, "mode3.out");
			// the notice is the web's handshake: the server waits for the next one
			assertEquals("0", WebStandIn.send(CHILD_PORT, SocketCMD.WEB_NOTICE_INSERT_DETECT, null));
			queue(child, out, "mode3-notice");
			assertEquals("1", WebStandIn.send(CHILD_PORT, SocketCMD.WEB_NOTICE_INSERT_DETECT, null));
			assertTrue("notice insert", waitUntil(30, inserted("mode3-notice")));
			assertTrue("release to the web", waitUntil(30, releases(web, 1)));

			// no notice for two periods (10 s)
			queue(child, out, "mode3-alone");
			assertTrue("insert without a notice", waitUntil(40, inserted("mode3-alone")));
			assertTrue("release to the web", waitUntil(30, releases(web, 2)));
		} finally {
			if (child != null) {
				child.destroy();
				child.waitFor();
			}
			web.stop();
			FileUtils.deleteDirectory(dir);
		}
	}

	/** The child server: started as the README starts it, it queues a detection record for each line of its input */
	public static void main(String[] args) throws Exception {
		DataController.main(new String[0]);
		while (!Constants.flag_init) {
			Thread.sleep(200);
		}
		System.out.println("STARTED");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String tag; (tag = in.readLine()) != null;) {
			Common.addDeteData(ShutdownTest.detectRecord(tag, System.currentTimeMillis()));
			System.out.println("QUEUED " + tag);
		}
	}

	private static void queue(Process child, File out, String tag) throws Exception {
		OutputStream in = child.getOutputStream();
		in.write((tag + "\n").getBytes("UTF-8"));
		in.flush();
		ServerFixture.awaitOutput(child, out, "QUEUED " + tag);
	}

	private static Callable<Boolean> inserted(final String tag) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value("select id from detection_info where detection_state_info = ?", tag) != null;
			}
		};
	}

	private static Callable<Boolean> releases(final WebStandIn web, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Collections.frequency(web.getCommands(), SocketCMD.RELEASE_DETECT) >= count;
			}
		};
	}
}
