package com.obretia.server.thread.dataCollect;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.value;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AgentListener;

/**
 * Collection: the server pulls the agent stand-in on 127.0.0.2 (byte:collectData) and
 * asks it for overdue task results (char:collectNonRltTaskResult); 127.0.0.3 does not answer.
 */
public class DataCollectTest {

	private static AgentListener agent;
	/**
	 * Kept for the first test, which writes into it the files the pull is expected to bring back.
	 */
	private static File spool;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		spool = dir("agent-spool");
		agent = new AgentListener("127.0.0.2", spool, dir("agent-kept"));
		agent.start();
	}

	@AfterClass
	public static void stop() {
		agent.stop();
	}

	/** A type 4 mission as the web writes it, with a pending result (3) for agent seq 2 */
	static long mission(int createdHoursAgo) throws Exception {
		// createdHoursAgo sets create_time in the past: mission(0) is created now, and mission(2)
		// is two hours old, which the overdue test relies on.
		long id = sql("insert into mission_state_table (mission_name, mission_type, mission_state, system_id, create_time, is_loop)"
				+ " values ('collect test', 4, 3, 1, date_add(now(), interval -? hour), 0)", createdHoursAgo);
		sql("insert into mission_parameter_table4 (mission_id, node_ips_id, command_type, command_ename) values (?, '1', 1, 'echo')", id);
		sql("insert into mission_result_table4 (mission_id, seq_id, result) values (?, 2, 3)", id);
		return id;
	}

	static Callable<Boolean> result(final long missionId, final int result, final String descPart) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object desc = value("select result_desc from mission_result_table4 where mission_id = ? and seq_id = 2 and result = ?",
						missionId, result);
				// A null description means no row has that result code yet, so the poll stays
				// false.
				return desc != null && desc.toString().contains(descPart);
			}
		};
	}

	@Test
	public void pullLeavesTheDataWhereTheServerPutsItAndListsTheSilentAgent() throws Exception {
		final long now = System.currentTimeMillis();
		// The timestamped host name makes the DI_SYSTEMINFO lookup below match only this run's
		// row.
		final String host = "host-" + now;
		long objMission = mission(0);
		long fileMission = mission(0);
		// the spool: detection data of setting 2 (systeminfo), a result, a return file with its result
		List<String[]> csv = new ArrayList<String[]>();
		csv.add(new String[] { "2", "2", "systeminfo", "systeminfo", now + "", "0", now + "", "1", (now + 300000) + "", "1", "ok", "ok" });
		csv.add(new String[] { "details", "1" });
		csv.add(new String[] { "", "", "", host, "linux", "2", "10", "2048", "20" });
		FileUtils.writeByteArrayToFile(new File(spool, "csvDetectData/d.csv"), CSVUtils.csvBytesPrinter1(csv, "UTF-8"));
		// The mission id is prepended to this header, so mission 57's result file starts
		// 57$@$4$@$2 and ends with the result text.
		String head = "$@$4$@$2$@$0$@$" + now + "$@$" + now + "$@$text$@$0$@$";
		FileUtils.writeStringToFile(new File(spool, "objTaskResult/r.txt"), objMission + head + "obj-result-" + now, "UTF-8");
		// The return file name carries the mission id, so mission 58 gives ret_T58_1.txt; the
		// .result companion holds its result, and file_info is expected to equal this name.
		String returnName = "ret_T" + fileMission + "_1.txt";
		FileUtils.writeStringToFile(new File(spool, "fileTaskReturn/" + returnName), "returned " + now, "UTF-8");
		FileUtils.writeStringToFile(new File(spool, "fileTaskReturn/" + returnName + ".result"), fileMission + head + "file-result", "UTF-8");
		// a scheduled run started less than DATA_COLLECT_DAILY ago would list both agents during this one
		ScheduledFuture<?> scheduled = (ScheduledFuture<?>) Common.getFutureMap().get("dataCollectManager");
		long delay = scheduled.getDelay(TimeUnit.MILLISECONDS);
		// For example, with a 300 s period and 280000 ms left, the last run began 20000 ms ago,
		// and the sleep waits out the rest of DATA_COLLECT_DAILY plus 5 s, never less than zero.
		long sinceScheduled = delay <= 0 ? -delay : Constants.DATA_COLLECT_PERIOD * 1000L - delay; // <= 0: running now
		Thread.sleep(Math.max(0, (Constants.DATA_COLLECT_DAILY + 5) * 1000L - sinceScheduled));
		// Clears both addresses so the silent-agent assertion reflects this run only.
		Common.noDetectDataNodeList.remove("127.0.0.2");
		Common.noDetectDataNodeList.remove("127.0.0.3");

		// Runs on the test thread, so the command and file assertions right after need no waiting.
		new DataCollectManagerThread().run();

		assertTrue(agent.getCommands().contains("byte:collectData"));
		assertTrue("return file not in " + Constants.MISSION_FILE_UPLOAD_DIR,
				new File(Constants.MISSION_FILE_UPLOAD_DIR, returnName).isFile());
		assertTrue("silent agent not listed", Common.noDetectDataNodeList.contains("127.0.0.3"));
		// The results are recorded asynchronously; with && the file result is polled only after
		// the object result has appeared.
		assertTrue("results not recorded", waitUntil(60, result(objMission, 0, "obj-result-" + now))
				&& waitUntil(10, result(fileMission, 0, "file-result")));
		assertTrue(returnName.equals(value("select file_info from mission_result_table4 where mission_id = ?", fileMission)));
		assertTrue("detection data not stored", waitUntil(90, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value("select host_name from DI_SYSTEMINFO where host_name = ?", host) != null;
			}
		}));
		// as its schedule runs it (every ERROR_NODE_DATA_COLLECT_PERIOD s)
		new NoDetectDataCollectManagerThread().run();
		assertTrue("no 'no data' record for the silent agent", waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value("select id from detection_info where seq_id = 3 and detection_set_info_id = 4 and detectioned_state = ?"
						+ " and data_arrive_time_digital >= ?", Constants.DETECTION_INFO_DETEC_ERROR, now) != null;
			}
		}));
		// Removes the return file so it does not stay in the shared upload folder after the test.
		new File(Constants.MISSION_FILE_UPLOAD_DIR, returnName).delete();
	}

	@Test
	public void overdueTaskResultsAreAskedForAndRecorded() throws Exception {
		// Being two hours old with a pending result is what makes this task overdue for the thread
		// below.
		long overdue = mission(2);

		new NonRltTaskResultCollectManagerThread().run();

		assertTrue("no failure recorded for the overdue task", waitUntil(60, result(overdue, 1, "no result of task " + overdue)));
		// The listener records the task ids it was asked about, so this shows the request reached
		// the agent.
		assertTrue(agent.getNonRltTasks().contains(overdue + ""));
	}
}
