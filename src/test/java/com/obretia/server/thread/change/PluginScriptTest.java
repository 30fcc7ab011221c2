package com.obretia.server.thread.change;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.common.Common;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AgentListener;
import standin.AgentStandIn;
import standin.WebStandIn;

/**
 * Plugin scripts: a setting run by a plugin script (is_control_start 2), its script sent
 * from the web to the server and on to each agent, and fetched from the web for an agent's
 * char:init.
 */
public class PluginScriptTest {

	private static WebStandIn web;
	private static File webFiles;
	private static AgentListener agent2;
	private static AgentListener agent3;
	/**
	 * Id returned by the insert in start; stop uses it to delete the setting row again.
	 */
	private static long setting;
	private static String script;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// The remainder keeps the tag between plug0 and plug99999; millis ending in 12345 give
		// plug12345 and the script systeminfo_plug12345.sh.
		String iden = "plug" + System.currentTimeMillis() % 100000;
		setting = sql("insert into detection_set_info (check_type_id, node_groups_id, check_gap, check_out_time, check_max_times,"
				+ " check_way, process_iden, process_iden_name, detection_set_state, plan_check_time, is_control_start, upload_gap,"
				+ " view_level, create_user_id, create_usergroup_id, system_id)"
				+ " values (2, '1', 5, 60, 1, 1, ?, 'plugin script', 1, '2024-01-01 00:00:00', '2', 5, 3, 1, 1, 1)", iden);
		script = "systeminfo_" + iden + ".sh";
		webFiles = dir("web-scripts");
		// The body echoes the tag, so received's content comparison checks this run's file and not
		// just any file of that name.
		FileUtils.writeStringToFile(new File(webFiles, script), "#!/bin/sh\necho " + iden + "\n", "UTF-8");
		web = new WebStandIn(webFiles, dir("web-uploads"));
		web.start();
		agent2 = new AgentListener("127.0.0.2", dir("spool2"), dir("kept2"));
		agent2.start();
		agent3 = new AgentListener("127.0.0.3", dir("spool3"), dir("kept3"));
		agent3.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
		agent2.stop();
		agent3.stop();
		sql("delete from detection_set_info where id = ?", setting);
	}

	/**
	 * Polls with a limit of 30 until the agent's copy exists and matches the web's file byte for
	 * byte; a missing or differing copy keeps it polling, and a timeout yields false.
	 */
	static boolean received(final AgentListener agent) throws Exception {
		return waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				File file = new File(agent.getScriptsDir(), script);
				return file.isFile() && FileUtils.contentEquals(file, new File(webFiles, script));
			}
		});
	}

	@Test
	public void scriptsSentFromTheWebReachEachAgent() throws Exception {
		assertEquals("success", WebStandIn.sendPluginScripts(webFiles));

		assertTrue("127.0.0.2 has no script", received(agent2));
		assertTrue("127.0.0.3 has no script", received(agent3));
	}

	@Test
	public void anAgentsInitGetsTheScriptsOfItsSettings() throws Exception {
		// Clears agent2's scripts folder first, so a copy left by another test cannot satisfy
		// received.
		FileUtils.deleteQuietly(agent2.getScriptsDir());

		new AgentStandIn("127.0.0.2").send("char:init");

		assertTrue("script not fetched for char:init", received(agent2));
		// The web's recorded request is checked against the script name with its last two
		// characters cut off, so systeminfo_plug12345.sh is looked up as systeminfo_plug12345.
		assertTrue(web.getScriptRequests().contains(script.substring(0, script.length() - 2)));
	}

	@Test
	public void aScriptRecordKeptForAnAgentIsSentOnTheNextPass() throws Exception {
		FileUtils.deleteQuietly(agent2.getScriptsDir());
		// The record targets seq 2, the agent checked below, and names the script in a JSON
		// scriptNames field.
		sql("insert into event_record_library (record_type, record_command, record_content, seq_ids, state, nmsserver_id, create_time)"
				+ " values ('S2C', 'char:sendPluginScriptFile', ?, 2, 1, ?, now())",
				"{\"scriptNames\":\"" + script + "\"}", Common.getServerTable().getId());

		// Runs the change thread once through ChangePushTest's helper, so the kept record is
		// handled without waiting for a schedule.
		ChangePushTest.changeThreadRun();

		assertTrue("kept script not sent", received(agent2));
	}
}
