package com.obretia.server.thread.mission;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.value;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.file.upload.FileUploadManagerThread;
import com.obretia.server.util.MD5Util;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AgentListener;
import standin.WebStandIn;

/**
 * Missions: missions written as the web writes them, announced with char:missionInfoAlert
 * or found by LoadNewMissionThread's polling, are dispatched to the agent stand-ins with their
 * files from the web stand-in, and the agents' results are recorded; return files go to the web.
 */
public class MissionDispatchTest {

	private static WebStandIn web;
	private static File webFiles;
	private static File webUploads;
	private static AgentListener agent2;
	private static AgentListener agent3;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		webFiles = dir("web-files");
		webUploads = dir("web-uploads");
		web = new WebStandIn(webFiles, webUploads);
		web.start();
		agent2 = new AgentListener("127.0.0.2", dir("spool2"), dir("kept2"));
		agent2.start();
		agent3 = new AgentListener("127.0.0.3", dir("spool3"), dir("kept3"));
		agent3.start();
	}

	@AfterClass
	public static void stop() {
		web.stop();
		agent2.stop();
		agent3.stop();
	}

	/** start and end: seconds from now, or null */
	static long mission(int type, int loop, Integer start, Integer end) throws Exception {
		// Null offsets pass NULL into date_add, which in MySQL leaves start_time and end_time
		// NULL; mission(4, 1, -10, 600) starts 10 s ago and ends 600 s from now.
		return sql("insert into mission_state_table (mission_name, mission_type, mission_state, system_id, create_time, is_loop,"
				+ " start_time, end_time, loop_delay) values ('dispatch test', ?, 1, 1, now(), ?, date_add(now(), interval ? second),"
				+ " date_add(now(), interval ? second), 1)", type, loop, start, end);
	}

	/** A file in the web's folder, listed for the mission with its MD5 */
	static String file(long missionId, String name) throws Exception {
		// The content includes the name, so every file has its own MD5.
		File file = new File(webFiles, name);
		FileUtils.writeStringToFile(file, "content of " + name, "UTF-8");
		// The MD5 is taken from the bytes just written, and the upgrade mission reads it back as
		// its check_value.
		sql("insert into mission_file_information (mission_id, file_name, md5_value) values (?, ?, ?)", missionId, name,
				MD5Util.getFileMD5String(file));
		return name;
	}

	static Callable<Boolean> results(final String table, final long missionId, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The count must match exactly, so extra rows with result 0 fail the poll just as
				// missing ones do.
				return ((Number) value("select count(*) from " + table + " where mission_id = ? and result = 0", missionId))
						.intValue() == count;
			}
		};
	}

	@Test
	public void missionsReachTheAgentsAndTheirResultsAreRecorded() throws Exception {
		long stamp = System.currentTimeMillis();
		long push = mission(1, 0, null, null);
		sql("insert into mission_parameter_table1 (mission_id, node_ips_id, command_para) values (?, '1', 'push')", push);
		String pushFile = file(push, "push_" + stamp + ".txt");
		long upgrade = mission(6, 0, null, null);
		String upgradeFile = file(upgrade, "agent_" + stamp + ".jar");
		// check_value is read from mission_file_information, so it matches the pushed file's MD5.
		sql("insert into mission_parameter_table6 (mission_id, node_ips_id, command_type, command_ename, source_path, target_path,"
				+ " check_value) values (?, '1', 1, 'upgrade', ?, '/opt/agent', ?)", upgrade, upgradeFile,
				value("select md5_value from mission_file_information where mission_id = ?", upgrade));
		// with a version, the upgrade is sent as a task (char:task) and no file is pushed
		long cover = mission(6, 0, null, null);
		sql("insert into mission_parameter_table6 (mission_id, node_ips_id, command_type, command_ename, command_para, version)"
				+ " values (?, '1', 1, 'upgrade', 'cover', 2)", cover);
		long command = mission(4, 0, null, null);
		// Two node ids, so two results are expected; the seq 3 result below shows the second one
		// reached 127.0.0.3.
		sql("insert into mission_parameter_table4 (mission_id, node_ips_id, command_type, command_ename, command_para)"
				+ " values (?, '1,2', 1, 'echo', 'hello')", command);

		// The command mission is not announced; only the LoadNewMissionThread poll below can pick
		// it up.
		WebStandIn.send("char:missionInfoAlert", push + "");
		WebStandIn.send("char:missionInfoAlert", upgrade + "");
		WebStandIn.send("char:missionInfoAlert", cover + "");
		// Runs one polling pass on the test thread, with null given to the constructor.
		new LoadNewMissionThread(null).run();

		assertTrue("file push result", waitUntil(90, results("mission_result_table1", push, 1)));
		assertTrue("upgrade result", waitUntil(30, results("mission_result_table6", upgrade, 1)));
		assertTrue("command results", waitUntil(30, results("mission_result_table4", command, 2)));
		assertTrue("cover result", waitUntil(30, results("mission_result_table6", cover, 1)));
		assertTrue(agent2.getReceived("char:task").toString().contains("\"taskId\":" + cover));
		// No files folder exists for the versioned upgrade, which matches the rule that no file is
		// pushed for it.
		assertFalse(agent2.getFilesDir(cover).exists());
		assertTrue(web.getDownloads().contains(pushFile) && web.getDownloads().contains(upgradeFile));
		assertTrue(new File(agent2.getFilesDir(push), pushFile).isFile());
		assertTrue(new File(agent2.getFilesDir(upgrade), upgradeFile).isFile());
		assertTrue(String.valueOf(value("select result_desc from mission_result_table4 where mission_id = ? and seq_id = 3", command))
				.contains("127.0.0.3 ran echo hello"));
		// Once both command results are in, a second pass is expected to move that mission to
		// state 30.
		new LoadNewMissionThread(null).run();
		assertEquals(30, ((Number) value("select mission_state from mission_state_table where mission_id = ?", command)).intValue());
	}

	@Test
	public void aLoopMissionRunsItsRoundAndIsCancelled() throws Exception {
		// Starts 10 s in the past and ends 600 s ahead, so the loop is inside its window when
		// announced.
		final long loop = mission(4, 1, -10, 600);
		sql("insert into mission_parameter_table4 (mission_id, node_ips_id, command_type, command_ename, command_para)"
				+ " values (?, '1', 1, 'uptime', '')", loop);

		WebStandIn.send("char:missionInfoAlert", loop + "");

		assertTrue("round result", waitUntil(90, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A round's results are stored under loopmission_state_table.cur_mission_id rather
				// than the loop mission's own id, hence the join.
				return value("select r.result from mission_result_table4 r join loopmission_state_table l on l.cur_mission_id = r.mission_id"
						+ " where l.mission_id = ? and r.seq_id = 2 and r.result = 0", loop) != null;
			}
		}));
		// After the state change, the re-announcement is expected to send a cancel to agent2 and
		// record result 7 for the current round.
		sql("update mission_state_table set mission_state = 5 where mission_id = ?", loop);
		WebStandIn.send("char:missionInfoAlert", loop + "");

		assertTrue("cancel not sent", waitUntil(60, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return agent2.getCancels().contains(loop);
			}
		}));
		assertTrue("cancel result", waitUntil(45, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value("select r.result from loopmission_state_table l join mission_result_table4 r on l.cur_mission_id = r.mission_id"
						+ " where l.mission_id = ? and r.seq_id = 2 and r.result = 7", loop) != null;
			}
		}));
	}

	@Test
	public void returnFilesAreUploadedToTheWeb() throws Exception {
		// The number after out_T lies between 1000 and 1999; millis ending in 345 give
		// out_T1345_1.txt.
		String name = "out_T" + (1000 + System.currentTimeMillis() % 1000) + "_1.txt";
		final File file = new File(Constants.MISSION_FILE_UPLOAD_DIR, name);
		FileUtils.writeStringToFile(file, "returned", "UTF-8");

		new FileUploadManagerThread().run();

		final File uploaded = new File(webUploads, name);
		assertTrue("not uploaded", waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both conditions must hold: the copy is in the web's uploads folder and the
				// source file has been removed.
				return uploaded.isFile() && !file.exists();
			}
		}));
	}
}
