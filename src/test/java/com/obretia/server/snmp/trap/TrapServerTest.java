package com.obretia.server.snmp.trap;

import static com.obretia.server.thread.PeerTestSupport.rows;
import static com.obretia.server.thread.PeerTestSupport.value;
import static com.obretia.server.thread.PeerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.server.ServerFixture;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.alarmData.AlarmDataResoveManagerThread;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traps: the TrapServer the start opens on SNMP_TRAP_PORT receives v1 and v2c traps sent
 * with Debian's snmptrap; each becomes an alarm under the snmptrap setting, that is a
 * detection_info_warning row, and an unknown sender becomes one node, also when it sends a burst.
 */
public class TrapServerTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void v1TrapOfAnAgentBecomesAnAlarm() throws Exception {
		long t0 = System.currentTimeMillis();
		// coldStart (generic type 0) from the seeded agent 127.0.0.2
		snmptrap("127.0.0.2", "1", "", "", "0", "0", "");
		assertTrue(awaitAlarm(2, t0).contains("i18n_server.UpgradeService.coldStart_n81i"));
	}

	@Test
	public void v2cTrapOfAnUnknownAddressAddsTheNodeAndAnAlarm() throws Exception {
		String ip = unknownAddress();
		long t0 = System.currentTimeMillis();
		// linkDown
		snmptrap(ip, "2c", "", "1.3.6.1.6.3.1.1.5.3");
		final String sender = ip;
		assertTrue("no node for " + ip, waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !rows("select 1 from node_table where node_ip=?", sender).isEmpty();
			}
		}));
		long seqId = ((Number) value("select seq_id from node_table where node_ip=?", ip)).longValue();
		assertTrue(awaitAlarm(seqId, t0).contains("i18n_server.UpgradeService.interClose_n81i"));
	}

	@Test
	public void aBurstOfTrapsFromANewDeviceAddsOneNode() throws Exception {
		final String ip = unknownAddress();
		Thread[] senders = new Thread[5];
		for (int i = 0; i < senders.length; i++) {
			// linkUp, as a device sends one per interface when it boots
			senders[i] = new Thread() {
				public void run() {
					try {
						snmptrap(ip, "2c", "", "1.3.6.1.6.3.1.1.5.4");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			senders[i].start();
		}
		for (Thread sender : senders) {
			sender.join();
		}
		assertTrue("no node for " + ip, waitUntil(30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !rows("select 1 from node_table where node_ip=?", ip).isEmpty();
			}
		}));
		Thread.sleep(2000);
		assertEquals(1, rows("select 1 from node_table where node_ip=?", ip).size());
	}

	private static String unknownAddress() throws Exception {
		for (int i = 150;; i++) {
			if (rows("select 1 from node_table where node_ip=?", "127.0.0." + i).isEmpty()) {
				return "127.0.0." + i;
			}
		}
	}

	/** snmptrap of that version from that loopback address to the server's trap port */
	private static void snmptrap(String from, String version, String... args) throws Exception {
		String[] head = { "snmptrap", "-v", version, "-c", Constants.SNMP_COMMUNITY, "--clientaddr=" + from,
				Constants.SYSTEM_INET_ADDRESS + ":" + Constants.SNMP_TRAP_PORT };
		String[] cmd = Arrays.copyOf(head, head.length + args.length);
		System.arraycopy(args, 0, cmd, head.length, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("MIBS", "");
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/snmptrap.log")));
		assertEquals(0, pb.start().waitFor());
	}

	/** The trap alarm of that node, once the alarm parser has run as its schedule does (90 s) */
	private static String awaitAlarm(final long seqId, final long t0) throws Exception {
		final String sql = "select detection_state_info from detection_info_warning where detection_set_info_id=?"
				+ " and seq_id=? and detectioned_state=? and data_check_time_digital>=?";
		final Object setId = Common.getSnmpTrapSetInfo().getId();
		assertTrue("no trap alarm of seq id " + seqId, waitUntil(90, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				new AlarmDataResoveManagerThread().run();
				return !rows(sql, setId, seqId, Constants.DETECTION_INFO_ALARM_WRONG, t0).isEmpty();
			}
		}));
		return String.valueOf(value(sql, setId, seqId, Constants.DETECTION_INFO_ALARM_WRONG, t0));
	}
}
