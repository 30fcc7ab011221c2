package com.obretia.server.thread.detecData;

import static com.obretia.server.thread.PeerTestSupport.sql;
import static com.obretia.server.thread.PeerTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obretia.server.ServerFixture;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.detectDataHandler.DataInsertManagerThread;
import com.obretia.server.thread.detectDataHandler.DataResolveThread;
import com.obretia.server.thread.detectDataHandler.DetectInfoInsertThread;
import com.obretia.server.thread.socket.SocketCMD;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebStandIn;

/**
 * Detection records, as byte:datas queues them, into the database in both insert modes: the
 * running server's mode 1 (DetecDataResoveManagerThread, DETECT_INSERT_MODE 2) and mode 2's
 * threads run by hand as InitServerThread schedules them. Both must leave the same rows.
 */
public class DetectDataModesTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// a setting for node 1 (seq 2) only, as the web makes it
		sql("insert into detection_set_info (id, check_type_id, node_ips_id, node_groups_id, check_way,"
				+ " detection_set_state) values (980, 2, '1', '1', 1, 1)");
	}

	@AfterClass
	public static void stop() throws Exception {
		sql("delete from detection_set_info where id=980");
	}

	@Test
	public void mode1WritesEveryTable() throws Exception {
		check("2", false);
	}

	@Test
	public void mode2WritesWhatMode1Writes() throws Exception {
		Thread resolver = new Thread(new DataResolveThread());
		resolver.start();
		try {
			check("3", true);
		} finally {
			// cancel(true) at shutdown interrupts it the same way
			resolver.interrupt();
			resolver.join(10000);
			// what it took of the server's own records meanwhile
			new DataInsertManagerThread().run();
			new DetectInfoInsertThread().run();
		}
		assertFalse("DataResolveThread ignores the interrupt", resolver.isAlive());
	}

	@Test
	public void webNoticesAnswerInInsertMode2() throws Exception {
		// DETECT_INSERT_MODE is 2: an insert notice is not for this mode and answers mode - 6
		assertEquals(Constants.DETECT_INSERT_MODE - 6 + "", WebStandIn.send(SocketCMD.WEB_NOTICE_INSERT_DETECT, null));
		// no parse of a notice runs to be cancelled
		assertEquals("false", WebStandIn.send(SocketCMD.RELEASE_DETECT, null));
	}

	/**
	 * Two systeminfo records (new layout, disk and net rows) and a ping record (old layout) of one
	 * node, then two systeminfo records over its alarm rule (cpu_usage > 90, level 2), then two nmsc
	 * records (down, up).
	 */
	private void check(String seq, boolean mode2) throws Exception {
		assertEquals("type_table emailflag", 1, Constants.flag_email);
		long t = System.currentTimeMillis();
		long[] ids = { id(t, seq, "2"), id(t + 1000, seq, "2"), id(t + 500, seq, "1"), id(t + 2000, seq, "2") };
		// seq 3 is not (or no longer) a node of setting 980
		sql("insert into detection_info_new (detection_set_info_id, seq_id, valid) values (980, 3, 1)");
		feed(systeminfo(seq, t, 1), systeminfo(seq, t + 1000, 1), ping(seq, t + 500));
		String in = " in (?, ?)";
		await(mode2, 2, "select count(*) c from DI_SYSTEMINFO where detection_info_id" + in, ids[0], ids[1]);
		await(mode2, 2, "select count(*) c from di_systeminfo_disk where detection_info_id" + in, ids[0], ids[1]);
		await(mode2, 2, "select count(*) c from di_systeminfo_net where detection_info_id" + in, ids[0], ids[1]);
		await(mode2, 1, "select count(*) c from DI_PING where detection_info_id=?", ids[2]);
		await(mode2, 3, "select count(*) c from detection_info where id in (?, ?, ?)", ids[0], ids[1], ids[2]);
		// one row per node and set, holding the newest record
		String newest = "select count(*) c from detection_info_new where detection_set_info_id=2 and seq_id=?";
		await(mode2, 1, newest + " and data_check_time_digital=?", seq, t + 1000);
		await(mode2, 1, newest, seq);
		await(mode2, 0, "select count(*) c from detection_info_new where detection_set_info_id=980 and valid=1");

		// over the rule, twice: one state change, so one mail, and the newer one in detection_info_new
		feed(systeminfo(seq, t + 2000, 0), systeminfo(seq, t + 3000, 0));
		await(mode2, 2, "select count(*) c from detection_info_warning where id in (?, ?)", ids[3], id(t + 3000, seq, "2"));
		await(mode2, 1, newest + " and data_check_time_digital=? and detectioned_state=0", seq, t + 3000);
		SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
		await(mode2, 1, "select count(*) c from email_table where action_ip=? and action_date in (?, ?)", "127.0.0." + seq,
				format.format(new Date(t + 2000)), format.format(new Date(t + 3000)));

		// the agent's handshake fails, then answers again: that is the node's status change time
		feed(nmsc(seq, t + 4000, 0), nmsc(seq, t + 5000, 1));
		await(mode2, 1, newest + " and status_change_time=?", seq, format.format(new Date(t + 5000)));
	}

	private void feed(byte[]... records) throws Exception {
		// as SSLServer does for byte:datas
		Common.addAllDeteDataList(Arrays.asList(records));
	}

	/**
	 * Runs the mode's insert threads as their schedules would, until the count is reached (60 s at
	 * most).
	 */
	private void await(boolean mode2, long expected, String sql, Object... params) throws Exception {
		long count = -1;
		for (int i = 0; i < 120 && count != expected; i++) {
			if (mode2) {
				new DataInsertManagerThread().run();
				new DetectInfoInsertThread().run();
			} else {
				new DetecDataResoveManagerThread().run();
			}
			Thread.sleep(500);
			count = ((Number) value(sql, params)).longValue();
		}
		assertEquals(sql, expected, count);
	}

	private static long id(long checkTime, String seq, String set) {
		return Long.parseLong(DetectInfo.computeId(checkTime + "", seq, set));
	}

	private static byte[] systeminfo(String seq, long t, int state) throws Exception {
		String cpu = state == 1 ? "12.5" : "95";
		return (seq + ",2,systeminfo,systeminfo," + (t - 60000) + ",0," + t + ",1," + (t + 300000) + "," + state
				+ ",cpu " + cpu + ",cpu " + cpu + "\n"
				+ "details,1\n" + (state == 1 ? ",," : "4,2,95") + ",host" + seq + ",Linux,4," + cpu + ",8000,40\n"
				+ "disk,1\n/,100G\n"
				+ "net,1\neth0,up,1000,127.0.0." + seq + ",255.0.0.0,127.0.0.1,00:00:00:00:00:0" + seq + "\n")
				.getBytes("UTF-8");
	}

	private static byte[] nmsc(String seq, long t, int state) throws Exception {
		return (seq + ",4,nmsc,nmsc," + (t - 60000) + ",0," + t + ",1," + (t + 60000) + "," + state + ",nmsc " + state + ",\n")
				.getBytes("UTF-8");
	}

	private static byte[] ping(String seq, long t) throws Exception {
		return (seq + ",1,ping,ping," + (t - 60000) + ",0," + t + ",1," + (t + 60000) + ",1,,,,ping ok,ping ok,4,4,0,0,0.1,0.3,0.2\n")
				.getBytes("UTF-8");
	}
}
