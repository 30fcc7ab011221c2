package com.obretia.server.thread.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.thread.mission.MissionResultManagerThread;
import com.obretia.server.thread.monitor.ServerDateThread;
import com.obretia.server.thread.monitor.ServerNMSCThread;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AgentNettyClient;

/**
 * Netty mode: the NettyServer started as DataController starts it when netty.server.flag=1, the
 * agent stand-in sending each frame type over TLS from 127.0.0.2, and the heartbeat monitors run
 * by hand as MonitorManagerThread runs them in Netty mode.
 */
public class NettyServerTest {

	private static final String AGENT = "127.0.0.2";
	/**
	 * The seeded seq id of the node at AGENT; it is used both in the queries and inside the
	 * '$@$'-joined result records.
	 */
	private static final long SEQ_ID = 2; // seed: node 127.0.0.2

	/**
	 * Handle of the submitted server task; stop cancels it with interruption.
	 */
	private static Future<?> server;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// Submitted rather than run, so setup can go on; readiness is checked by connecting, up to
		// 100 tries 200 ms apart (20 s).
		server = Common.service.submit(new NettyServer(Constants.NETTY_SERVER_PORT, Constants.NETTY_SERVER_SSL));
		for (int i = 0; i < 100 && !listening(Constants.NETTY_SERVER_PORT); i++) {
			Thread.sleep(200);
		}
		assertTrue("NettyServer does not listen", listening(Constants.NETTY_SERVER_PORT));
	}

	@AfterClass
	public static void stop() throws Exception {
		// After interrupting the server thread, teardown waits until the port can be bound again,
		// which shows the server released it.
		server.cancel(true);
		for (int i = 0; i < 100 && !portFree(); i++) {
			Thread.sleep(200);
		}
		assertTrue("NettyServer still holds its port", portFree());
	}

	/** Without connecting, so that a server shutting down gets no new channel. */
	private static boolean portFree() {
		try {
			new ServerSocket(Constants.NETTY_SERVER_PORT).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean listening(int port) {
		try {
			// A completed TCP connect counts as listening; no TLS handshake is started.
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void aServerWhosePortWasTakenListensOnceItIsFree() throws Exception {
		// One above the class's port, so this second server does not clash with the running one.
		int port = Constants.NETTY_SERVER_PORT + 1;
		// Holding the port first makes the second server's first bind fail.
		ServerSocket taken = new ServerSocket(port);
		Future<?> second = Common.service.submit(new NettyServer(port, Constants.NETTY_SERVER_SSL));
		try {
			Thread.sleep(1000); // its first bind fails
			taken.close();
			for (int i = 0; i < 100 && !listening(port); i++) {
				Thread.sleep(200);
			}
			assertTrue("NettyServer did not bind its freed port", listening(port));
		} finally {
			// Closing a ServerSocket again does no harm; this close covers a sleep that threw
			// before the first close.
			taken.close();
			second.cancel(true);
		}
	}

	@Test
	public void heartBeatFeedsTheNmscAndSystemdateMonitors() throws Exception {
		long t0 = System.currentTimeMillis();
		// The agent's clock is sent 7 minutes (420,000 ms) behind, which ServerDateThread must
		// record as time_diff 7.
		long agentTime = t0 - 7 * 60 * 1000L;
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			assertEquals("success", agent.heartBeat(agentTime));
			// The heartbeat handler caches the agent's sent time as ncTime and marks the agent
			// online; the monitors below work from these cached values.
			assertEquals(Long.valueOf(agentTime), Common.getHbInfo(AGENT, "ncTime"));
			assertEquals(Boolean.TRUE, Common.getHbInfo(AGENT, "online"));
			// The monitors run while the channel is still open, so the agent counts as online when
			// they check it.
			runMonitors();
		} finally {
			agent.close();
		}
		// Setting 4 is the NMSC setting; the agent must be recorded with detectioned_state 1 after
		// the heartbeat.
		waitForRows("select id from detection_info where detection_set_info_id = 4 and seq_id = ?"
				+ " and detectioned_state = 1 and data_check_time_digital >= ?", SEQ_ID, t0);
		// the agent's clock 7 minutes behind the server's
		waitForRows("select detection_info_id from di_systemdate where seq_id = ? and time_diff = 7"
				+ " and data_check_time_digital >= ?", SEQ_ID, t0);
	}

	@Test
	public void agentThatStopsSendingGoesOffline() throws Exception {
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		assertEquals("success", agent.heartBeat(System.currentTimeMillis()));
		agent.close();
		// Closing the channel must set online to FALSE; this is polled up to 100 times 100 ms
		// apart (10 s).
		for (int i = 0; i < 100 && !Boolean.FALSE.equals(Common.getHbInfo(AGENT, "online")); i++) {
			Thread.sleep(100);
		}
		assertEquals(Boolean.FALSE, Common.getHbInfo(AGENT, "online"));
		// t1 is read only after the agent is offline, so only rows from the runMonitors call below
		// can match.
		long t1 = System.currentTimeMillis();
		runMonitors();
		// An offline agent gives NMSC a state -1 row whose text names
		// NoDetectDataCollectManagerThread.faild.
		waitForRows("select id from detection_info where detection_set_info_id = 4 and seq_id = ?"
				+ " and detectioned_state = -1 and data_check_time_digital >= ?"
				+ " and detection_state_info like '%NoDetectDataCollectManagerThread.faild%'", SEQ_ID, t1);
	}

	@Test
	public void detectDataFrameLeavesDetectionRows() throws Exception {
		// checkMs is both the check time written into the CSV and the key the rows are looked up
		// by.
		long checkMs = System.currentTimeMillis();
		File csv = pingCsv(checkMs);
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			assertEquals("success", agent.detectData(csv));
		} finally {
			agent.close();
			csv.delete();
		}
		waitForPingRows(checkMs);
	}

	@Test
	public void detectZipFrameLeavesDetectionRows() throws Exception {
		// The +1 keeps this check time apart from the one in detectDataFrameLeavesDetectionRows
		// when both tests start in the same millisecond.
		long checkMs = System.currentTimeMillis() + 1;
		File csv = pingCsv(checkMs);
		File zip = File.createTempFile("detect-", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// The zip holds a single entry named <checkMs>.csv that carries the CSV's bytes.
		zos.putNextEntry(new ZipEntry(checkMs + ".csv"));
		zos.write(Files.readAllBytes(csv.toPath()));
		zos.close();
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			assertEquals("success", agent.detectZip(zip));
		} finally {
			agent.close();
			csv.delete();
			zip.delete();
		}
		waitForPingRows(checkMs);
	}

	@Test
	public void objTaskResultFrameStoresTheTaskResult() throws Exception {
		// The current millisecond serves as a mission id that no existing row uses.
		long missionId = System.currentTimeMillis();
		// A pending row for the mission and node is inserted first, because the query below looks
		// the result up in that table.
		insertResultRow(1, missionId);
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			// The second field, 1, matches mission_result_table1 inserted above, and the fourth
			// field, 0, is the result the query looks for.
			assertEquals("success", agent.objTaskResult(Arrays.asList(
					missionId + "$@$1$@$" + SEQ_ID + "$@$0$@$" + missionId + "$@$" + missionId + "$@$text$@$0$@$done")));
		} finally {
			agent.close();
		}
		waitForResult("select result_desc from mission_result_table1 where mission_id = ? and seq_id = ? and result = 0",
				missionId, SEQ_ID);
	}

	@Test
	public void fileTaskReturnFrameWritesTheReturnFile() throws Exception {
		long missionId = System.currentTimeMillis();
		insertResultRow(4, missionId);
		File file = File.createTempFile("return-", ".txt");
		Files.write(file.toPath(), "returned by the agent".getBytes());
		// The server is expected to store the returned file in the upload directory under the
		// file's own name.
		File stored = new File(Constants.MISSION_FILE_UPLOAD_DIR + file.getName());
		AgentNettyClient agent = new AgentNettyClient(AGENT, "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			assertEquals("success", agent.fileTaskReturn(missionId + "$@$4$@$" + SEQ_ID + "$@$0$@$" + missionId
					+ "$@$" + missionId + "$@$text$@$0$@$done", file));
			// The file is already stored when the frame is answered, so it is read without
			// polling; the table row is polled for.
			assertEquals("returned by the agent", new String(Files.readAllBytes(stored.toPath())));
			waitForResult("select file_info from mission_result_table4 where mission_id = ? and seq_id = ?"
					+ " and result = 0 and file_info = ?", missionId, SEQ_ID, file.getName());
		} finally {
			agent.close();
			file.delete();
			stored.delete();
			// Also removes any .Error.tp file left beside the stored copy.
			new File(stored.getPath() + ".Error.tp").delete();
		}
	}

	/** ServerNMSCThread and ServerDateThread once each, as MonitorManagerThread starts them in Netty mode. */
	private static void runMonitors() throws Exception {
		CommonDao dao = new CommonDao();
		try {
			CommonService service = new CommonService(dao);
			for (String type : new String[] { Constants.DETEC_NMSC_STR, Constants.DETEC_SYSTEMDATE_STR }) {
				for (SetInfo setInfo : service.getDrivingSetInfo(type)) {
					List<NodeModel> nodeList = service.getNodeModelListBySetInfo(setInfo);
					String name = setInfo.getCheckTypeName() + "_" + setInfo.getProcessIden();
					// The constructors below take nodeList and startTime in different orders.
					long startTime = System.currentTimeMillis();
					if (type.equals(Constants.DETEC_NMSC_STR)) {
						// run() is called directly, so each check finishes in this thread before
						// the polling starts.
						new ServerNMSCThread(name, setInfo, startTime, nodeList).run();
					} else {
						new ServerDateThread(name, setInfo, nodeList, startTime).run();
					}
				}
			}
		} finally {
			dao.close();
		}
	}

	/** A ping record of setting 1 for 127.0.0.2 in the new CSV layout, checked at checkMs. */
	private static File pingCsv(long checkMs) throws Exception {
		File csv = File.createTempFile("detect-", ".csv");
		// The fifth and seventh fields are checkMs, and 0.2 in the last line is the avg_time that
		// waitForPingRows looks for.
		String text = SEQ_ID + ",1,ping,ping," + checkMs + ",0," + checkMs + ",1," + (checkMs + 60000) + ",1,ok,ok\n"
				+ "details,1\n"
				+ ",,,4,4,0,0,0.1,0.3,0.2\n";
		// Encoded with COMMON_TEXT_CODING, the same encoding the parser uses to read it.
		Files.write(csv.toPath(), text.getBytes(Constants.COMMON_TEXT_CODING));
		return csv;
	}

	private static void waitForPingRows(long checkMs) throws Exception {
		waitForRows("select id from detection_info where detection_set_info_id = 1 and seq_id = ?"
				+ " and data_check_time_digital = ?", SEQ_ID, checkMs);
		waitForRows("select detection_info_id from di_ping where seq_id = ? and data_check_time_digital = ?"
				+ " and avg_time = 0.2", SEQ_ID, checkMs);
	}

	private static void insertResultRow(int type, long missionId) throws Exception {
		Connection conn = Common.getDb().getConnection();
		try {
			// type picks the table by concatenation; the tests pass only 1 and 4.
			PreparedStatement ps = conn.prepareStatement("insert into mission_result_table" + type
					+ " (mission_id, seq_id) values (?, ?)");
			ps.setLong(1, missionId);
			ps.setLong(2, SEQ_ID);
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	/** Polls up to 60 s, running the detection data resolver by hand as its schedule would. */
	private static void waitForRows(String sql, Object... params) throws Exception {
		poll(new DetecDataResoveManagerThread(), sql, params);
	}

	/** Polls up to 60 s, running the task result manager by hand as its schedule would. */
	private static void waitForResult(String sql, Object... params) throws Exception {
		poll(new MissionResultManagerThread(), sql, params);
	}

	private static void poll(Runnable resolver, String sql, Object[] params) throws Exception {
		// Each round runs the resolver, queries, and sleeps 3 s; after 60 s, fail reports the
		// query and its parameters.
		long end = System.currentTimeMillis() + 60 * 1000L;
		while (System.currentTimeMillis() < end) {
			resolver.run();
			List<Map<String, Object>> rows = Common.getDb().select(sql, params);
			if (!rows.isEmpty()) {
				return;
			}
			Thread.sleep(3000);
		}
		fail("no row: " + sql + " " + Arrays.toString(params));
	}
}
