package com.obretia.server.thread.change;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.value;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.common.Common;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AgentListener;
import standin.WebStandIn;

/**
 * Changes: the web's change notices reload the caches, reschedule monitors and push the
 * settings to the agent stand-ins; a push to an agent that is down is kept in event_record_library
 * and sent by ChangeManagerThread once the agent is back.
 */
public class ChangePushTest {

	/**
	 * Shared by all tests; each test notes its push count before acting and looks only at pushes
	 * after it.
	 */
	private static AgentListener agent2;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		agent2 = new AgentListener("127.0.0.2", dir("spool2"), dir("kept2"));
		agent2.start();
	}

	@AfterClass
	public static void stop() {
		agent2.stop();
	}

	/** Waits until the agent holds more than count pushes of cmd carrying setting setId */
	static boolean pushed(final AgentListener agent, final String cmd, final int count, final long setId) throws Exception {
		return waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> pushes = agent.getReceived(cmd);
				// subList skips the first count pushes; Math.min keeps the start inside the list,
				// so count 3 with only 2 pushes gives subList(2, 2), an empty tail, and the poll
				// goes on.
				for (String json : pushes.subList(Math.min(count, pushes.size()), pushes.size())) {
					// Each push is a JSON object whose setInfo array must hold an entry with id
					// equal to setId.
					JSONArray setInfos = JSONObject.fromObject(json).getJSONArray("setInfo");
					for (int i = 0; i < setInfos.size(); i++) {
						if (setInfos.getJSONObject(i).getLong("id") == setId) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	static String setInfoAlert(long setId) {
		// A change notice with no old value and only the id of the new setting.
		return "{\"old\":null,\"new\":{\"id\":" + setId + "}}";
	}

	@Test
	public void setInfoAlertReloadsCachesReschedulesAndPushes() throws Exception {
		// Adds an alarm rule for setting 2 (value '>' 99999999); its generated id is what the
		// cache check looks for and what finally deletes.
		final long rule = sql("insert into data_police_relation (detection_set_info_id, metadata_id, police_state, police_value,"
				+ " police_symbols, police_level, police_emergent) values (2, 12, 0, '99999999', '>', 3, 0)");
		try {
			// Holds the ping future from before the notices; rescheduling shows as a different
			// object under the same key.
			final Future<?> ping = Common.getFutureMap().get("ping_ping");
			int before = agent2.getReceived("char:updateConfig").size();

			assertEquals("success", WebStandIn.send("char:setInfoAlert", setInfoAlert(2)));
			// A notice for setting 1 as well; only setting 2's push and rules are checked below.
			assertEquals("success", WebStandIn.send("char:setInfoAlert", setInfoAlert(1)));

			assertTrue("agent not sent the setting", pushed(agent2, "char:updateConfig", before, 2));
			boolean cached = false;
			for (AlarmInfo alarm : Common.getAlarmInfoMap().get("2")) {
				// |= keeps the match once any cached rule of setting 2 has the new id.
				cached |= alarm.getId() == rule;
			}
			assertTrue("alarm rule not reloaded", cached);
			assertTrue("ping monitor not rescheduled", waitUntil(10, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Common.getFutureMap().get("ping_ping") != ping;
				}
			}));
		} finally {
			sql("delete from data_police_relation where id = ?", rule);
		}
	}

	@Test
	public void aPushToAnAgentThatIsDownIsSentOnceItIsBack() throws Exception {
		// Only records above the current highest id count, so older rows cannot satisfy the
		// checks.
		final long last = ((Number) value("select ifnull(max(id), 0) from event_record_library")).longValue();
		final String record = "select id from event_record_library where id > ? and record_type = 'S2C'"
				+ " and record_command = 'char:updateConfig' and seq_ids = 3";

		WebStandIn.send("char:setInfoAlert", setInfoAlert(2));
		// agent3 is not listening yet, so the push for seq 3 should end up as an S2C record.
		assertTrue("no S2C record", waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value(record, last) != null;
			}
		}));
		// A change-thread run while the agent is still down must leave the record in place.
		changeThreadRun();
		assertTrue("record lost while the agent is down", value(record, last) != null);

		AgentListener agent3 = new AgentListener("127.0.0.3", dir("spool3"), dir("kept3"));
		agent3.start();
		try {
			// With the agent up, the next run must resend the setting and then remove the record.
			changeThreadRun();
			assertTrue("not resent", pushed(agent3, "char:updateConfig", 0, 2));
			assertTrue("record kept after sending", waitUntil(10, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return value(record, last) == null;
				}
			}));
		} finally {
			agent3.stop();
		}
	}

	@Test
	public void aRecordForAGroupThatIsGoneIsDropped() throws Exception {
		// A W2S node-and-group record for group id 999999, which the test takes to be absent, tied
		// to this server's id; the change thread is expected to drop it.
		final long record = sql("insert into event_record_library (record_type, record_command, record_content, state, nmsserver_id,"
				+ " create_time) values ('W2S', 'char:nodeAndGroupAlert', '999999', 1, ?, now())", Common.getServerTable().getId());

		changeThreadRun();

		assertTrue("record kept", waitUntil(10, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value("select id from event_record_library where id = ?", record) == null;
			}
		}));
	}

	/** One ChangeManagerThread run, waited for, and the sends it starts */
	static void changeThreadRun() throws Exception {
		// Waits out any run already in flight, so the future read after run() belongs to this run.
		waitUntil(60, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Future<?> running = Common.getFutureMap().get("changeOperations");
				return running == null || running.isDone();
			}
		});
		new ChangeManagerThread().run();
		final Future<?> future = Common.getFutureMap().get("changeOperations");
		// Waiting on the registered future covers the sends this run started.
		waitUntil(60, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return future.isDone();
			}
		});
		// A further 3 s margin before the caller inspects records or agents.
		Thread.sleep(3000);
	}

	@Test
	public void nodeGroupCheckTypeAndAlarmSwitchChanges() throws Exception {
		int before = agent2.getReceived("char:updateConfig").size();
		final int alarmBefore = agent2.getReceived("char:isActiveAlarmStart").size();
		final String name = "System information " + System.currentTimeMillis();
		Object oldName = value("select check_type_name1 from check_type_info where id = 2");
		// A unique name for check type 2 makes the cache reload visible; finally restores the old
		// name.
		sql("update check_type_info set check_type_name1 = ? where id = 2", name);
		try {
			assertEquals("success", WebStandIn.send("char:nodeAndGroupAlert", "1:1"));
			assertEquals("success", WebStandIn.send("char:checkTypeIdAlert", "2"));
			assertEquals("success", WebStandIn.send("char:isActiveAlarmStart", "{\"showAutoAlarm\":true,\"webHandleTime\":\"2024-01-01 00:00:00\"}"));

			assertTrue("node change not pushed", pushed(agent2, "char:updateConfig", before, 2));
			assertTrue("check type not reloaded", waitUntil(10, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// The cache maps the type key systeminfo to its display name.
					return name.equals(Common.getCheckTypeNameMape().get("systeminfo"));
				}
			}));
			assertTrue("alarm switch not pushed", waitUntil(10, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return agent2.getReceived("char:isActiveAlarmStart").size() > alarmBefore;
				}
			}));
		} finally {
			sql("update check_type_info set check_type_name1 = ? where id = 2", oldName);
		}
	}

	@Test
	public void datacontrollerReloadsTheSettings() throws Exception {
		Object oldName = value("select server_name from server_table where id = 1");
		try {
			final String name = "char:Datacontroller " + System.currentTimeMillis();
			// A unique server name shows the cached ServerTable was reloaded from the row, not
			// kept from the start.
			sql("update server_table set server_name = ? where id = 1", name);
			assertEquals("success", WebStandIn.send("char:Datacontroller", "1"));
			assertTrue("char:Datacontroller did not reload", waitUntil(30, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return name.equals(Common.getServerTable().getServerName());
				}
			}));
		} finally {
			sql("update server_table set server_name = ? where id = 1", oldName);
		}
	}
}
