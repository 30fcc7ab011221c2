/*
 * Drives each active monitor once through runMonitor, which loads the seeded setting for a check
 * type and runs its MonitorManagerThread to the end on a separate thread. The results are then
 * checked through await, which keeps running the detection and alarm parsers by hand and querying
 * until the expected rows appear. Every query requires data_check_time_digital to be at or after a
 * t0 read before the run, so rows left by earlier runs or tests cannot satisfy it. Class setup
 * starts the server fixture, an snmpd child process and an AgentListener on 127.0.0.2. snmpd is
 * kept in a static field so one test can stop it and restart it.
 */
package com.obretia.server.thread.monitor;

import static com.obretia.server.thread.PeerTestSupport.dir;
import static com.obretia.server.thread.PeerTestSupport.rows;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.SimpleNode;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;
import com.obretia.server.thread.detecData.DetecDataResoveManagerThread;
import com.obretia.server.util.SNMP4JUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.mp.SnmpConstants;

import standin.AgentListener;

/**
 * Active monitoring: each monitor type run as its schedule runs it (a MonitorManagerThread
 * for the seeded check_way 0 setting, once by hand), against iputils-ping, Debian's snmpd as the
 * seeded switch 127.0.0.1 (port 1161, SNMP v2c or v3) and the agent stand-in on 127.0.0.2, while 127.0.0.3 stays
 * down. Targets that answer leave detection rows, those that don't a detection_info_warning row.
 */
public class MonitorTest {

	/**
	 * The running snmpd child process, or null while it is stopped; stopSnmpd relies on the null
	 * to make a second stop do nothing.
	 */
	private static Process snmpd;
	private static AgentListener agent;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// Returns only once snmpd answers a sysName get; otherwise the class setup fails after 10
		// s.
		startSnmpd();
		agent = new AgentListener("127.0.0.2", dir("monitor-spool"), dir("monitor-kept"));
		agent.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The agent is null when start failed before it was built, and the guard keeps teardown
		// from throwing over that first failure.
		if (agent != null) {
			agent.stop();
		}
		// stopSnmpd does nothing if a test has already stopped snmpd and did not restart it.
		stopSnmpd();
	}

	@Test
	public void pingReadsLinuxReplyTimesInMs() throws Exception {
		// t0 is read before the run, so the query below matches only rows written by this run.
		long t0 = System.currentTimeMillis();
		runMonitor(Constants.DETEC_PING_STR);
		// Linux prints "time=0.040 ms": the whole figure, not the 40 after the dot
		List<Map<String, Object>> ping = await("select p.success_num, p.max_time from DI_PING p, detection_info d"
				+ " where d.id=p.detection_info_id and d.detectioned_state=1 and d.seq_id=2 and d.detection_set_info_id=1"
				+ " and d.data_check_time_digital>=?", t0);
		assertEquals(2, ((Number) ping.get(0).get("success_num")).intValue());
		// With a reply time read as the 40 after the dot, this bound would fail; a loopback reply
		// stays well under 5 ms.
		assertTrue("loopback max time " + ping.get(0).get("max_time"), ((Number) ping.get(0).get("max_time")).doubleValue() < 5);
	}

	@Test
	public void pingAlarmsTargetsThatDoNotAnswer() throws Exception {
		long t0 = System.currentTimeMillis();
		// this host answers no echo request until the alarm is in
		File ignore = new File("/proc/sys/net/ipv4/icmp_echo_ignore_all");
		// The old value is kept so the finally block can write it back; if it stayed at 1, every
		// later ping test would see no replies.
		String before = FileUtils.readFileToString(ignore, "UTF-8");
		// Writing under /proc/sys needs root rights, so this test can only pass when run with
		// them.
		FileUtils.writeStringToFile(ignore, "1", "UTF-8");
		try {
			runMonitor(Constants.DETEC_PING_STR);
			// The warning's state text carries ping's own summary line, so "100% packet loss"
			// shows that ping ran and got no reply.
			assertTrue(String.valueOf(await("select detection_state_info from detection_info_warning where seq_id=2"
					+ " and detection_set_info_id=1 and detectioned_state=-1 and data_check_time_digital>=?", t0)
					.get(0).get("detection_state_info")).contains("100% packet loss"));
		} finally {
			FileUtils.writeStringToFile(ignore, before, "UTF-8");
		}
	}

	@Test
	public void snmpWalksTheTypesTableAndAlarmsNodesWithoutAgent() throws Exception {
		long t0 = System.currentTimeMillis();
		// There is no ifXTable check type: runMonitor loads the SNMP settings and then matches
		// this name against each setting's check type name.
		runMonitor("ifXTable");
		assertFalse(await("select x.ifHCInOctets from DI_IFXTABLE x where x.ifName='lo' and x.seq_id=1"
				+ " and x.detection_set_info_id=7 and x.data_check_time_digital>=?", t0).isEmpty());
		// Node seq 2 of the same setting has no SNMP agent, so it must leave a state -1 warning
		// instead of data rows.
		assertFalse(await("select 1 from detection_info_warning where seq_id=2 and detection_set_info_id=7"
				+ " and detectioned_state=-1 and data_check_time_digital>=?", t0).isEmpty());
	}

	@Test
	public void switchPortRatesFromTwoWalksOfIfTableAndIfXTable() throws Exception {
		long t0 = System.currentTimeMillis();
		runMonitor(Constants.DETEC_SWITCH_STR);
		// the walks themselves cross lo between the two samples, 30 s apart
		List<Map<String, Object>> lo = await("select s.ifInOctetsSpeed speed, s.ifInOctetsOld old, s.ifInOctets octets, s.counter64"
				+ " from DI_SWITCHPORT s where s.ifDescr='lo' and s.seq_id=1 and s.detection_set_info_id=6"
				+ " and s.data_check_time_digital>=?", t0);
		assertEquals(1, ((Number) lo.get(0).get("counter64")).intValue());
		// A positive speed needs the octets of the second walk to exceed those of the first (old),
		// which the next assertion checks.
		assertTrue(((Number) lo.get(0).get("speed")).doubleValue() > 0);
		assertTrue(((Number) lo.get(0).get("octets")).doubleValue() > ((Number) lo.get(0).get("old")).doubleValue());
	}

	@Test
	public void nmscGetsTheSwitchSysName() throws Exception {
		long t0 = System.currentTimeMillis();
		runMonitor(Constants.DETEC_NMSC_STR);
		List<Map<String, Object>> n = await("select n.response, d.detectioned_state from DI_NMSC n, detection_info d"
				+ " where d.id=n.detection_info_id and d.seq_id=1 and d.detection_set_info_id=4 and d.data_check_time_digital>=?", t0);
		// The sysName that snmpd answers with for the switch node.
		assertEquals("nms-test-switch", n.get(0).get("response"));
		assertEquals(1, ((Number) n.get(0).get("detectioned_state")).intValue());
	}

	@Test
	public void nmscGetsTheSysNameOfAnSnmpV3Switch() throws Exception {
		long t0 = System.currentTimeMillis();
		// Switches the cached node 1 to SNMP v3, so the NMSC check queries the same snmpd with a
		// v3 target.
		Common.putSimpleNode(1L, new SimpleNode("127.0.0.1", SnmpConstants.version3));
		try {
			runMonitor(Constants.DETEC_NMSC_STR);
			assertFalse(await("select 1 from DI_NMSC n, detection_info d where d.id=n.detection_info_id and d.seq_id=1"
					+ " and d.detection_set_info_id=4 and d.detectioned_state=1 and n.response='nms-test-switch'"
					+ " and d.data_check_time_digital>=?", t0).isEmpty());
		} finally {
			// Puts node 1 back with no version set, so the later tests in the class do not run
			// against it as v3.
			Common.putSimpleNode(1L, new SimpleNode("127.0.0.1", null));
		}
	}

	@Test
	public void snmpMonitorsAlarmWhenSnmpdIsStopped() throws Exception {
		// With snmpd gone, the SNMP requests of both monitors get no answer, and each monitor must
		// turn that into a warning.
		stopSnmpd();
		try {
			long t0 = System.currentTimeMillis();
			runMonitor(Constants.DETEC_NMSC_STR);
			runMonitor(Constants.DETEC_SWITCH_STR);
			// NMSC records the failure as a state 0 warning joined to a DI_NMSC row with
			// result_state 1; the switch monitor records it as a state -1 warning.
			assertFalse(await("select 1 from detection_info_warning w, DI_NMSC n where n.detection_info_id=w.id and n.result_state=1"
					+ " and w.detectioned_state=0 and w.seq_id=1 and w.detection_set_info_id=4 and w.data_check_time_digital>=?", t0).isEmpty());
			assertFalse(await("select 1 from detection_info_warning where seq_id=1 and detection_set_info_id=6"
					+ " and detectioned_state=-1 and data_check_time_digital>=?", t0).isEmpty());
		} finally {
			// Restarted even when an assertion fails, because every later SNMP test in the class
			// needs snmpd.
			startSnmpd();
		}
	}

	@Test
	public void systemDateOfAgentAndAlarmForAgentThatIsDown() throws Exception {
		long t0 = System.currentTimeMillis();
		runMonitor(Constants.DETEC_SYSTEMDATE_STR);
		List<Map<String, Object>> date = await("select time_diff from DI_SYSTEMDATE where seq_id=2 and detection_set_info_id=3"
				+ " and data_check_time_digital>=?", t0);
		// The agent listener runs on this host's clock, so the difference is 0.
		assertEquals(0, ((Number) date.get(0).get("time_diff")).intValue());
		assertFalse(await("select 1 from detection_info_warning where seq_id=3 and detection_set_info_id=3"
				+ " and detectioned_state=-1 and data_check_time_digital>=?", t0).isEmpty());
	}

	/** One run of the setting's MonitorManagerThread, as ThreadService schedules it */
	private static void runMonitor(String checkType) throws Exception {
		CommonDao dao = new CommonDao();
		List<SetInfo> sets;
		try {
			// ifXTable settings are loaded as plain SNMP settings and picked out by name in the
			// loop below.
			sets = new CommonService(dao).getDrivingSetInfo(
					"ifXTable".equals(checkType) ? Constants.DETEC_SNMP_STR : checkType);
		} finally {
			dao.close();
		}
		for (SetInfo si : sets) {
			// Only the first matching setting runs; if none matches, the AssertionError below
			// fails the test.
			if (checkType.equalsIgnoreCase(si.getCheckTypeName())) {
				// The thread gets the same checkTypeName_processIden name the schedule gives it;
				// join makes the run complete before await starts querying.
				Thread t = new Thread(new MonitorManagerThread(si.getCheckTypeName() + "_" + si.getProcessIden(), si));
				t.start();
				t.join();
				return;
			}
		}
		throw new AssertionError("no check_way 0 setting of " + checkType);
	}

	/** Runs the detection and alarm parsers as their schedules do until the query gives rows (90 s) */
	private static List<Map<String, Object>> await(final String sql, final Object... params) throws Exception {
		// Single-element array because the anonymous Callable can only write to a final local; it
		// carries the last query result out.
		final List<?>[] found = new List<?>[1];
		waitUntil(90, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each round runs the detection parser, then the alarm parser, then the query, so
				// a single round can see rows from both.
				new DetecDataResoveManagerThread().run();
				new AlarmDataResoveManagerThread().run();
				found[0] = rows(sql, params);
				return !found[0].isEmpty();
			}
		});
		// The result of waitUntil is not used; this assertion fails the test after the 90 s and
		// names the query.
		assertFalse("no rows: " + sql, found[0].isEmpty());
		// The cast is unchecked because the rows were held as a List<?> in the array.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) found[0];
		return list;
	}

	private static void startSnmpd() throws Exception {
		// toURI only gives a File if the snmpd.conf resource is a file on disk, not an entry
		// inside a jar.
		File conf = new File(MonitorTest.class.getResource("/snmpd.conf").toURI());
		// -f keeps snmpd in the foreground as a child of this JVM so destroy can stop it, -C reads
		// only the given config, and -Lo logs to stdout; it listens where the monitors query it.
		ProcessBuilder pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c", conf.getPath(),
				"udp:127.0.0.1:" + Constants.SNMP_CLIENT_PORT);
		// An empty MIBS keeps snmpd from loading MIB files.
		pb.environment().put("MIBS", "");
		// Persistent state goes under target, so runs do not write into the system's own snmp
		// directory.
		pb.environment().put("SNMP_PERSISTENT_DIR", new File("target/snmpd").getAbsolutePath());
		pb.redirectErrorStream(true);
		// stdout and stderr are appended to one log under target, which keeps the output across
		// restarts.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/snmpd.log")));
		snmpd = pb.start();
		// Readiness probe: a sysName get is sent repeatedly for up to 10 s, and an exception or an
		// empty answer counts as not ready yet.
		assertTrue("snmpd does not answer on 127.0.0.1:" + Constants.SNMP_CLIENT_PORT, waitUntil(10, new Callable<Boolean>() {
			public Boolean call() {
				Map<String, String> got = new HashMap<String, String>();
				try {
					SNMP4JUtils.snmpGet(got, new String[] { "1.3.6.1.2.1.1.5.0" }, SNMP4JUtils.createCommunityTarget(
							"127.0.0.1", Constants.SNMP_CLIENT_PORT + "", Constants.SNMP_COMMUNITY, 1, 500, 1));
				} catch (Exception e) {
					return false;
				}
				return !got.isEmpty();
			}
		}));
	}

	private static void stopSnmpd() throws Exception {
		if (snmpd != null) {
			// waitFor after destroy lets the process end and free its port before startSnmpd binds
			// it again.
			snmpd.destroy();
			snmpd.waitFor();
			snmpd = null;
		}
	}
}
