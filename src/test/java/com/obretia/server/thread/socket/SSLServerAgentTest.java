/*
 * Uses AgentStandIn on loopback addresses to send commands such as char:init or byte:datas to the
 * running server; each send returns the list of answers. Some effects are written by scheduled
 * jobs. For those, await runs the job by hand every 2 s and queries for up to 60 s. The upgrade
 * test instead expects its rows at the moment the answer arrives. insertMission seeds a running
 * type 4 mission with a pending result for one node, which the task tests then complete. Files to
 * send are built in a per-test TemporaryFolder, and copies the server writes to its upload
 * directory are deleted in finally blocks.
 */
package com.obretia.server.thread.socket;

import static com.obretia.server.thread.PeerTestSupport.rows;
import static com.obretia.server.thread.PeerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.ReturnFilePO;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.thread.errorinfo.ErrorInfoResoveManagerThread;
import com.obretia.server.thread.mission.MissionResultManagerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AgentStandIn;

/**
 * What agents send to the server: the agent stand-in, on its own loopback address, sends the
 * agent-to-server commands to SSLServer over the running server's SSL socket; each test checks
 * the answers and what the commands leave behind (rows, files, trust store, caches).
 */
public class SSLServerAgentTest {

	/**
	 * The answer list that the alarm, error, data, task result and certificate commands are
	 * expected to return.
	 */
	private static final List<String> OK = Arrays.asList("success", "success");

	/** the seeded agent 127.0.0.2, seq id 2, in node group 1 */
	private static AgentStandIn agent;

	/**
	 * A fresh folder for each test, removed by JUnit afterward; it holds the CSVs, zips and return
	 * files that are sent.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// All tests but two send as the seeded agent at 127.0.0.2.
		agent = new AgentStandIn("127.0.0.2");
	}

	@Test
	public void newAgentGetsNodeAndSeqIdAndMayChangeOnlyItsOwnNode() throws Exception {
		String ip = null;
		for (int i = 200; ip == null; i++) {
			if (rows("select 1 from node_table where node_ip=?", "127.0.0." + i).isEmpty()) {
				ip = "127.0.0." + i;
			}
		}
		AgentStandIn newAgent = new AgentStandIn(ip);
		// char:uuid registers the unknown address and answers "<seqId>:::<ip>".
		List<String> answers = newAgent.send("char:uuid");
		assertEquals(Arrays.asList(newAgent.seqId() + ":::" + ip), answers);
		List<Map<String, Object>> node = rows("select seq_id, node_type from node_table where node_ip=?", ip);
		assertEquals(1, node.size());
		assertEquals(newAgent.seqId(), Long.valueOf(node.get(0).get("seq_id").toString()));
		// A node the server creates for an agent gets node_type 0.
		assertEquals("0", node.get(0).get("node_type").toString());
		// No other node row has the new seq id.
		assertEquals(1, rows("select 1 from node_table where seq_id=?", newAgent.seqId()).size());

		// With a single argument, agentChange sets the sender's own node_system_type to 2.
		assertEquals(Arrays.asList("success", "0$@$更新成功"), newAgent.send("char:agentChange", "2"));
		assertEquals(1, rows("select 1 from node_table where node_ip=? and node_system_type=2", ip).size());
		// the seeded agent's seq id from this address: refused, node 127.0.0.2 untouched
		assertEquals(Arrays.asList("success", "1$@$i18n_server.CommonService.resultInfo1_n81i"),
				newAgent.send("char:agentChange", "1", "2"));
		assertEquals(1, rows("select 1 from node_table where seq_id=2 and node_ip='127.0.0.2'").size());
	}

	@Test
	public void systemDateAndHandshakeAreAnswered() throws Exception {
		long before = System.currentTimeMillis();
		// The first answer is the server's clock in ms, which must lie between the times read just
		// before and just after the call.
		long serverTime = Long.parseLong(agent.send("char:systemdate").get(0));
		assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
		assertEquals(Arrays.asList("success"), agent.send("char:handshake"));
	}

	@Test
	public void initGivesSettingsAlarmRulesAndPendingTasks() throws Exception {
		JSONObject init = JSONObject.fromObject(agent.send("char:init").get(0));
		// Ids are kept as ",id1,id2,", so contains(",2,") cannot match 12 or 20.
		String setIds = ",";
		for (Object setInfo : init.getJSONArray("setInfo")) {
			setIds += ((JSONObject) setInfo).getLong("id") + ",";
		}
		// the setting the agents report themselves (check_way 1), and the alarm rules of the settings sent
		assertTrue(setIds, setIds.contains(",2,"));
		String cpuRule = null;
		for (Object alarm : init.getJSONArray("alarmInfo")) {
			JSONObject rule = (JSONObject) alarm;
			assertTrue(setIds.contains("," + rule.getLong("setInfoId") + ","));
			// Setting 2's rule with showNum 4 is the cpu rule; its symbol and value joined give
			// ">90".
			if (rule.getLong("setInfoId") == 2 && rule.getInt("showNum") == 4) {
				cpuRule = rule.getString("policeSysmbols") + rule.getString("policeValue");
			}
		}
		assertEquals(">90", cpuRule);

		// A fresh pending task for node 2 must appear in the answers to both the char and the byte
		// form of initTask.
		long missionId = insertMission(2);
		for (String command : new String[] { "char:initTask", "byte:initTask" }) {
			List<String> answers = agent.send(command);
			assertEquals("success", answers.get(0));
			JSONArray tasks = JSONArray.fromObject(answers.get(1));
			JSONObject task = null;
			for (int i = 0; i < tasks.size(); i++) {
				// Pending missions from earlier tests may be listed too, so the one inserted here
				// is found by its id.
				if (tasks.getJSONObject(i).getJSONObject("taskInfo").getLong("taskId") == missionId) {
					task = tasks.getJSONObject(i);
				}
			}
			// typeInfo 4 is the mission type; the command name and parameter come from the
			// mission_parameter_table4 row that insertMission wrote.
			assertEquals(command, 4, task.getInt("typeInfo"));
			assertEquals("uname", task.getJSONObject("taskInfo").getString("commandName"));
			assertEquals("-a", task.getJSONObject("taskInfo").getString("commandParam"));
		}
	}

	@Test
	public void alarmsAndErrorsReachTheirTables() throws Exception {
		// The current ms makes the text unique, so each query matches only this test's alarm and
		// error.
		String text = "cpu_usage 97 > 90 at " + System.currentTimeMillis();
		// Setting 2, type systeminfo, then 2 and 0, which come back as police_level and
		// detectioned_state, then the text.
		assertEquals(OK, agent.send("char:alarm", "2", "systeminfo", "2", "0", text));
		// Error code, state 1 (open) as the query expects, and the text.
		assertEquals(OK, agent.send("char:ncErrorInfo", "ProcessNotExist", "1", text));
		List<Map<String, Object>> warning = await(AlarmDataResoveManagerThread.class,
				"select police_level, detectioned_state from detection_info_warning where seq_id=2 and detection_set_info_id=2"
						+ " and detection_state_info=?", text);
		assertEquals("2", warning.get(0).get("police_level").toString());
		assertEquals("0", warning.get(0).get("detectioned_state").toString());
		// Both addresses of the error record are the sender's.
		await(ErrorInfoResoveManagerThread.class, "select 1 from nms_error_info where error_code='ProcessNotExist'"
				+ " and errort_getip='127.0.0.2' and errort_ip='127.0.0.2' and error_state=1 and error_des=?", text);
		// the agent's recovery (state 0) closes the open error
		assertEquals(OK, agent.send("char:ncErrorInfo", "ProcessNotExist", "0", text));
		await(ErrorInfoResoveManagerThread.class, "select 1 from nms_error_info where error_code='ProcessNotExist'"
				+ " and error_state=0 and state_update_time is not null and error_des=?", text);
	}

	@Test
	public void detectionDataIsTakenAndStored() throws Exception {
		long checkMs = System.currentTimeMillis();
		File csv = agent.systeminfoCsv(tmp.getRoot(), checkMs, 12);
		// The file at this path is sent as the detection data.
		assertEquals(OK, agent.send("byte:datas", csv.getPath()));
		await(DetecDataResoveManagerThread.class, "select 1 from di_systeminfo where seq_id=2 and data_check_time_digital=?",
				checkMs);
	}

	@Test
	public void taskResultsAndReturnedFileReachTheMission() throws Exception {
		// Two missions: one is completed by a text result, the other by a returned file.
		long done = insertMission(2);
		long returned = insertMission(2);
		// Mission id, type 4, result 0 and the output; the stored result_desc carries the output
		// after ">> ", as the query below expects.
		assertEquals(OK, agent.send("char:taskResult", String.valueOf(done), "4", "0", "Linux agent 6.1"));
		// Named uname_T<missionId>_2.txt, the pattern every returned file in these tests follows.
		File file = tmp.newFile("uname_T" + returned + "_2.txt");
		FileUtils.writeStringToFile(file, "Linux agent 6.1", "UTF-8");
		File uploaded = new File(Constants.MISSION_FILE_UPLOAD_DIR + file.getName());
		try {
			// This exchange is answered four times, not twice as the other commands are.
			assertEquals(Arrays.asList("success", "success", "success", "success"),
					agent.send("byte:taskReturn", String.valueOf(returned), file.getPath()));
			// The upload is already stored under its own name in MISSION_FILE_UPLOAD_DIR when the
			// answers arrive.
			assertEquals("Linux agent 6.1", FileUtils.readFileToString(uploaded, "UTF-8"));
			await(MissionResultManagerThread.class, "select 1 from mission_result_table4 where mission_id=? and seq_id=2"
					+ " and result=0 and result_desc like '%>> Linux agent 6.1%'", done);
			await(MissionResultManagerThread.class, "select 1 from mission_result_table4 where mission_id=? and seq_id=2"
					+ " and result=0 and file_info=?", returned, file.getName());
		} finally {
			// The upload directory lies outside the temporary folder, so the copy is removed here.
			uploaded.delete();
		}
	}

	/** A .return file as the agent writes it, for task taskId of agent 2 naming the returned file */
	private File returnInfo(String name, long taskId, File returned, Date start, Date end, String desc) throws Exception {
		// Task type 4 and uuid 2 tie the JSON to mission taskId of the seeded agent, and
		// returnFileName names the file sent with it.
		ReturnFilePO po = new ReturnFilePO();
		po.setTaskId(taskId);
		po.setTaskType(4);
		po.setUuid(2);
		po.setStartTime(start);
		po.setEndTime(end);
		po.setResDesc(desc);
		po.setReturnFileName(returned.getName());
		File file = tmp.newFile(name);
		FileUtils.writeStringToFile(file, JSONObject.fromObject(po).toString(), "UTF-8");
		return file;
	}

	@Test
	public void uploadedZipsAreUnpackedAndRead() throws Exception {
		long checkMs = System.currentTimeMillis();
		File csv = agent.systeminfoCsv(tmp.getRoot(), checkMs, 12);
		// The record uses the same '$@$' layout as the task result frames, with result 0 in the
		// fourth field and the text the query finds last.
		File result = tmp.newFile(checkMs + ".result");
		long missionId = insertMission(2);
		FileUtils.writeStringToFile(result, missionId + "$@$4$@$2$@$0$@$" + (checkMs - 1000) + "$@$" + checkMs
				+ "$@$$@$0$@$zipped result", "UTF-8");
		long returnedId = insertMission(2);
		File returned = tmp.newFile("uname_T" + returnedId + "_2.txt");
		FileUtils.writeStringToFile(returned, "Linux agent 6.1", "UTF-8");
		File returnInfo = returnInfo(checkMs + ".return", returnedId, returned, new Date(checkMs - 1000), new Date(checkMs),
				"zipped return");

		File uploaded = new File(Constants.MISSION_FILE_UPLOAD_DIR + returned.getName());
		try {
			// The suffix after bpUploadFile: picks how the zip is unpacked (detectdata, taskresult
			// or taskreturn); each upload is answered three times.
			assertEquals(Arrays.asList("success", "success", "success"),
					agent.send("byte:bpUploadFile:detectdata", zip("detect_" + checkMs, csv).getPath()));
			assertEquals(Arrays.asList("success", "success", "success"),
					agent.send("byte:bpUploadFile:taskresult", zip("result_" + checkMs, result).getPath()));
			assertEquals(Arrays.asList("success", "success", "success"),
					agent.send("byte:bpUploadFile:taskreturn", zip("return_" + checkMs, returned, returnInfo).getPath()));
			await(MissionResultManagerThread.class, "select 1 from mission_result_table4 where mission_id=? and seq_id=2"
					+ " and result=0 and result_desc like '%>> zipped result%'", missionId);
			await(MissionResultManagerThread.class, "select 1 from mission_result_table4 where mission_id=? and seq_id=2"
					+ " and result=0 and file_info=?", returnedId, returned.getName());
			await(DetecDataResoveManagerThread.class, "select 1 from di_systeminfo where seq_id=2 and data_check_time_digital=?",
					checkMs);
			// The returned file was taken out of its zip and copied into the upload directory.
			assertEquals("Linux agent 6.1", FileUtils.readFileToString(uploaded, "UTF-8"));
		} finally {
			uploaded.delete();
		}
	}

	@Test
	public void aReturnFileWithoutTimesIsStillRecorded() throws Exception {
		long returnedId = insertMission(2);
		File returned = tmp.newFile("uname_T" + returnedId + "_2.txt");
		FileUtils.writeStringToFile(returned, "Linux agent 6.1", "UTF-8");
		// With start and end left null, the JSON carries no times, yet the row must still be
		// written.
		File returnInfo = returnInfo(returnedId + ".return", returnedId, returned, null, null, "no times");

		File uploaded = new File(Constants.MISSION_FILE_UPLOAD_DIR + returned.getName());
		try {
			assertEquals(Arrays.asList("success", "success", "success"),
					agent.send("byte:bpUploadFile:taskreturn", zip("return_" + returnedId, returned, returnInfo).getPath()));
			await(MissionResultManagerThread.class, "select 1 from mission_result_table4 where mission_id=? and seq_id=2"
					+ " and result=0 and file_info=?", returnedId, returned.getName());
		} finally {
			uploaded.delete();
		}
	}

	@Test
	public void agentCertificateIsTrusted() throws Exception {
		// The current ms makes the alias unique, so no earlier entry can make the check pass.
		String alias = "standin" + System.currentTimeMillis();
		// The server's SSL directory, which holds its trust store and the saved .cer.
		String cerDir = Constants.SYSTEM_PATH + File.separator + Constants.SSL_DIR + File.separator;
		try {
			// byte:cert:<alias> sends the agent's certificate, which must end up as a certificate
			// entry in the server's trust store under that alias.
			assertEquals(OK, agent.send("byte:cert:" + alias));
			// The trust store is read as a JCEKS file with the store password the server uses.
			KeyStore trust = KeyStore.getInstance("JCEKS");
			FileInputStream in = new FileInputStream(cerDir + Constants.SSL_SERVER_TRUST);
			try {
				trust.load(in, "client".toCharArray());
			} finally {
				in.close();
			}
			assertTrue(trust.isCertificateEntry(alias));
		} finally {
			// Removes the alias and the saved certificate file, so repeated runs do not pile
			// entries into the store.
			SSLCertOper.deleteKeyOrCertFromStore(alias, cerDir + Constants.SSL_SERVER_TRUST);
			new File(cerDir + "127.0.0.2.cer").delete();
		}
	}

	@Test
	public void upgradeStoresTheCachesBeforeItAnswers() throws Exception {
		// Sends from seq 3, so its rows cannot be confused with the rows the other tests leave for
		// seq 2.
		AgentStandIn agent3 = new AgentStandIn("127.0.0.3");
		long missionId = insertMission(3);
		// a record of a minute ago: detection ids are made of the check ms, the alarm's is now
		long checkMs = System.currentTimeMillis() - 60000;
		String text = "cpu_usage 99 > 90 at " + checkMs;
		assertEquals(OK, agent3.send("char:alarm", "2", "systeminfo", "2", "0", text));
		assertEquals(OK, agent3.send("byte:datas", agent3.systeminfoCsv(tmp.getRoot(), checkMs, 12).getPath()));
		// Only the mission id is sent, yet the query below still expects result 0 for this
		// mission.
		assertEquals(OK, agent3.send("char:taskResult", String.valueOf(missionId)));
		try {
			assertEquals(Arrays.asList("success"), agent3.send("char:upgradeServer"));
			// The cleared flag shows that the upgrade command ran.
			assertFalse(Common.SERVER_UN_UPGRADE_FLAG);
			// no waiting: the answer comes once the cached alarm, data and result are stored
			assertEquals(1, rows("select 1 from detection_info_warning where seq_id=3 and detection_state_info=?", text).size());
			assertEquals(1, rows("select 1 from di_systeminfo where seq_id=3 and data_check_time_digital=?", checkMs).size());
			assertEquals(1, rows("select 1 from mission_result_table4 where mission_id=? and result=0", missionId).size());
		} finally {
			// the server takes no connection for MISSION_UPGRADE_DAILY s: open it again for the
			// other tests now
			Common.SERVER_UN_UPGRADE_FLAG = true;
		}
	}

	/**
	 * A running mission of type 4 for node group 1, as the web makes it and the server starts it,
	 * with the node's result still pending (3).
	 */
	private static long insertMission(long seqId) throws Exception {
		// sql returns the generated key, which becomes the mission id in the two inserts below.
		long missionId = sql("insert into mission_state_table (mission_name, mission_type, mission_state, system_id, group_id,"
				+ " start_time, create_time, is_loop, view_level, user_id) values (?, 4, 2, 1, 1, now(), now(), 0, 3, 1)",
				"uname on the agents");
		sql("insert into mission_parameter_table4 (mission_id, node_groups_id, command_type, command_ename, command_para,"
				+ " max_return, version) values (?, '1', 1, 'uname', '-a', 1, 1)", missionId);
		// Result 3 marks the node's result as pending until the agent's result replaces it.
		sql("insert into mission_result_table4 (mission_id, seq_id, result) values (?, ?, 3)", missionId, seqId);
		return missionId;
	}

	/**
	 * Runs the job once by hand every 2 s, as its scheduler would, until the query finds rows
	 * (60 s at most).
	 */
	private static List<Map<String, Object>> await(Class<? extends Runnable> job, String sql, Object... params)
			throws Exception {
		// 30 rounds of run, 2 s sleep and query; job.newInstance needs a public no-argument
		// constructor.
		for (int i = 0; i < 30; i++) {
			job.newInstance().run();
			Thread.sleep(2000);
			List<Map<String, Object>> found = rows(sql, params);
			if (!found.isEmpty()) {
				return found;
			}
		}
		// fail throws, so this return null is never reached.
		fail("no row after 60 s: " + sql + " " + Arrays.toString(params));
		return null;
	}

	private File zip(String name, File... files) throws Exception {
		// The zip sits in the test's temporary folder as <name>.zip, with one entry per file under
		// the file's plain name.
		File zip = new File(tmp.getRoot(), name + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(file.getName()));
				out.write(FileUtils.readFileToByteArray(file));
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		return zip;
	}
}
