/*
 * Runs one SNMP reachability check against a host and records the outcome as a CSV row. run asks
 * the host for one OID value through sockeHandshake. When that fails, it calls pingHandshake to
 * tell an unreachable host from a failing SNMP agent. It then passes the six-element sysData array
 * to getAlarmState to match the configured alarm rules. The finished row goes to
 * Common.addDeteData, while an exception produces an alarm record through Common.addAlarmData
 * instead. A supplied CountDownLatch is counted down once per run, so a caller can wait for a
 * batch of checks.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.SNMP4JUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;

/**
 * @ClassName NMSClientForSNMPThread
 * @Description SNMP监测 // 具体监测点
 */
public class NMSClientForSNMPThread implements Runnable {

	private Logger logger = Logger.getLogger(NMSClientForSNMPThread.class);

	/**
	 * Each instance has its own formatter, used only to render the start and end timestamps inside
	 * stateInfo.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			Constants.COMMON_DATE_FORMAT);

	// 服务器监测
	private String name;
	private String ip;
	private int port = Constants.SNMP_CLIENT_PORT; // NMS 对接SNMP 端口
	// 配置检测参数
	private String checkTypeName = null; // 检测类型 SNMP
	private Long startTime = null; // 检测开始时间
	private Long sitInfoId = null; // 监测点模板 seq
	/**
	 * Read as seconds: sockeHandshake multiplies it by 1000 for the SNMP timeout.
	 */
	private long outTime = 2; // 超时间 延迟大于此值，则丢包
	/**
	 * Passed as the SNMP retry count; pingHandshake also uses it to cap how many ping output lines
	 * it tallies (maxTimes + 10).
	 */
	private long maxTimes = 3; // 重试次数
	/**
	 * Minutes added to the current time to give the next-check time in run; only the six-argument
	 * constructor sets it, so the other constructors schedule the next check at the current time.
	 */
	private long gap = 0;
	protected Socket socket = null;
	private String processIden = null; // 进程
	/**
	 * Counted down in run's finally block, so a waiting caller is released even when the check
	 * throws; null means nobody waits.
	 */
	private CountDownLatch downLatch = null;

	/**
	 * Copies the target settings from setInfo; a null process identifier becomes an empty string
	 * so it can be written as a CSV field.
	 */
	public NMSClientForSNMPThread(String name, String socketIp,
			SetInfo setInfo, Long startTime, CountDownLatch downLatch) {
		this.name = name;
		this.ip = socketIp;
		this.sitInfoId = setInfo.getId();
		this.checkTypeName = setInfo.getCheckTypeName();
		this.startTime = startTime;
		this.outTime = setInfo.getCheckOutTime();
		this.maxTimes = setInfo.getCheckMaxTimes();
		this.processIden = setInfo.getProcessIden() == null ? "" : setInfo
				.getProcessIden();
		this.downLatch = downLatch;
	}

	/**
	 * Same settings as the latch-taking constructor, but this instance holds no latch, so run
	 * counts nothing down.
	 */
	public NMSClientForSNMPThread(String name, String socketIp,
			SetInfo setInfo, Long startTime) {
		this.name = name;
		this.ip = socketIp;
		this.sitInfoId = setInfo.getId();
		this.checkTypeName = setInfo.getCheckTypeName();
		this.startTime = startTime;
		this.outTime = setInfo.getCheckOutTime();
		this.maxTimes = setInfo.getCheckMaxTimes();
		this.processIden = setInfo.getProcessIden() == null ? "" : setInfo
				.getProcessIden();
		this.downLatch = downLatch;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		// Renames the executing thread so log lines show which target is being checked.
		Thread.currentThread().setName(this.name + " " + this.ip);
		try {
			Calendar checkTime = Calendar.getInstance();
			Calendar temp = Calendar.getInstance();
			temp.add(Calendar.MINUTE, Long.valueOf(gap).intValue());// 下次应检测时间
			// Column order of the row built below: host sequence id, set id, check type, process,
			// start time, a fixed 0, check time, alarm count, next-check time, result flag, three
			// alarm fields, stateInfo twice, the six sysData values, then check time again.
			List<String> datas = new ArrayList<String>(); // 配置得到数据拼接
			datas.add(Common.getIpSeqIdMap().get(ip) + "");
			datas.add(this.sitInfoId + "");
			datas.add(checkTypeName);
			datas.add(processIden);
			String stateInfo = "";
			int state = -1; // 侦测结果 -1: snmp 失败 0/1: 连通，有警告或者没有警告
			// Slots: 0 the OID label, 1 the returned value, 2 "0" on success or "1" on failure, 3
			// and 4 the start and end times in milliseconds, 5 the response time; getAlarmState
			// addresses them by 1-based position.
			String[] sysData = new String[6];
			int alarmNum = 0;

			// ========== socket 握手 ==========
			Boolean isSuccess = false;
			StringBuffer msgArr = new StringBuffer();
			sysData[3] = Calendar.getInstance().getTimeInMillis() + ""; // 检测开始时间
			// The timestamps on either side bracket only the SNMP GET, so slot 5 measures that
			// call alone and not the ping fallback.
			isSuccess = sockeHandshake(msgArr);
			sysData[4] = Calendar.getInstance().getTimeInMillis() + ""; // 检测结束时间
			sysData[0] = "snmp:1.3.6.1.2.1.1.5.0";
			sysData[1] = msgArr.toString();
			// 执行过程说明
			stateInfo = stateInfo + "i18n_server.NMSClientForSNMPThread.begin_n81i"
					+ format.format(new Date(Long.parseLong(sysData[3])))
					+ " i18n_server.NMSClientForSNMPThread.snmpShake_n81i";

			datas.add(startTime + "");// 检测开始时间
			// 握手成功
			if (isSuccess) {
				stateInfo += format.format(new Date(Long.parseLong(sysData[4])))
						+ " i18n_server.NMSClientForSNMPThread.success_n81i ";
				sysData[2] = "0"; // 正常
			} else {
				stateInfo += format.format(new Date(Long.parseLong(sysData[4])))
						+ " i18n_server.NMSClientForSNMPThread.fail_n81i ";
				sysData[2] = "1"; // 异常
				// When ping gets no reply back (received count null, empty or "0"), the whole
				// stateInfo is replaced by the network-error key, because the host itself is
				// unreachable.
				String[] pingData = pingHandshake(); // 获取 ping 的相应数据
				if (StringUtils.isEmpty(pingData[1]) || "0".equals(pingData[1])) {
					stateInfo = "i18n_server.NMSClientForSNMPThread.netErr_n81i";
				}
			}
			// 独有数据 -------- 没有
			sysData[5] = DateUtil.getSecondsFromBeinToEnd(
					new Date(Long.parseLong(sysData[3])).getTime(),
					new Date(Long.parseLong(sysData[4])).getTime())
					+ "";// 响应时间
			// ========== 共用数据保存 ==========
			// 数据拼接
			state = 0;
			datas.add(0 + "");
			datas.add(checkTime.getTimeInMillis() + "");
			// 正常下次监测时间
			if (state != -1) {
				datas.add(alarmNum + "");
				datas.add(temp.getTimeInMillis() + "");
				// Rules are looked up by the set id as a string; their matches are written only
				// when the GET fails, so a successful check reports result 1 with empty alarm
				// fields. A non-numeric sysData value at a rule's position throws and lands in the
				// outer catch.
				String[] pArray = this.getAlarmState(Common
						.getAlarmInfoMap().get(this.sitInfoId.longValue() + ""), sysData); // 判断
				if (isSuccess) {
					datas.add(1 + ""); // 检测结果 0/1
					datas.add("");
					datas.add("");
					datas.add("");
				} else {
					datas.add(0 + ""); // 检测结果 0/1
					datas.add(pArray == null ? "" : pArray[0]); // 告警条目标识
					datas.add(pArray == null ? "" : pArray[1]); // 告警等级
					datas.add(pArray == null ? "" : pArray[2]); // 告警阀值
				}
				datas.add(stateInfo);
				datas.add(stateInfo);
				datas.addAll(Arrays.asList(sysData));
			} else {// 监测数据 获取失败
				datas.add(alarmNum + "");
				datas.add(temp.getTimeInMillis() + "");
				datas.add("-1"); // 检测结果 -1 无数据
				datas.add("3"); // 检测结果
				datas.add("1"); // 告警等级
				datas.add("1");// 告警阀值
				datas.add(stateInfo);
				datas.add(stateInfo);
			}
			datas.add(checkTime.getTimeInMillis() + "");

			try {
				logger.debug("data：" + Arrays.toString(datas.toArray()));
				// Serialization or queueing errors are only logged here; they do not become alarm
				// records the way failures of the check itself do.
				Common.addDeteData(CSVUtils.csvBytesPrinter(datas,
						Constants.COMMON_TEXT_CODING));
				logger.debug("监测数据以 CSV格式 保存完成");
			} catch (Exception e) {
				logger.error("Monitoring data to save exceptions in CSV format",
						e);
			}
		} catch (Exception ex) { // 监测任务有异常的
			logger.error(ExceptionPrintUtils.printExceptionStack(ex));
			// Any other exception is reported as an alarm for this set and host, carrying the
			// exception message, instead of a data row.
			String[] alarm = Common.alarmExceptionInfo(sitInfoId, ip,
					Constants.DETEC_NMSC_STR, processIden, startTime, 1L,
					Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
			Common.addAlarmData(alarm);
		} finally {
			if (this.downLatch != null) {
				this.downLatch.countDown();
			}
		}
	}

	/**
	 * 监测数据头拼接
	 * 
	 * @param pubDatas
	 */
	private void datasHeader(List<String> pubDatas) {
		logger.debug("监测数据头拼接开始");
		pubDatas.add(Common.getIpSeqIdMap().get(ip) + "");
		pubDatas.add(this.sitInfoId + "");
		pubDatas.add(checkTypeName);
		pubDatas.add("");
		pubDatas.add(this.startTime + "");
		pubDatas.add(0 + "");// 共用数据保存 1为未删除 0为已删除 服务器为数据实时采集 固定为0
	}

	/**
	 * 通过 SNMP GET 获取 sysName ,此过程是监测服务是否可以打通
	 * 
	 * @param value
	 * @return 成功：true 失败：false
	 */
	private boolean sockeHandshake(StringBuffer value) {
		String[] oidArray = new String[] { "1.3.6.1.2.1.1.5.0" };
		List<String> pubDatas = new ArrayList<String>(); // 监测数据头拼接
		datasHeader(pubDatas); // 监测数据头
		// The SNMP version is looked up by the host's sequence id; version 3 gets a user target,
		// anything else a community target using the shared community string.
		int version = Common.getSnmpVerByUUID(Common.getIpSeqIdMap().get(ip));
		int state = -1;
		Map<String, String> snmpDatas = new HashMap<String, String>();
		StringBuffer stateInfo = new StringBuffer();
		try {
			Target target = null;
			if (version == SnmpConstants.version3) {
				target = SNMP4JUtils.createUserTarget(ip, port + "",
						(int) this.maxTimes, (int) this.outTime * 1000);
			} else {
				target = SNMP4JUtils.createCommunityTarget(ip, port + "",
						Constants.SNMP_COMMUNITY, (int) this.maxTimes,
						(int) this.outTime * 1000, 1);
			}
			SNMP4JUtils.snmpGet(snmpDatas, oidArray, target);
			state = 1;
		} catch (Exception e) {
			state = -1;
			stateInfo.append(e.getMessage());
			logger.error((version == 3 ? "version3" : "version2c") + " GET失败",
					e);
		}
		// Success needs the GET to return without exception and a non-blank value for the OID; an
		// empty response counts as failure even with no error raised, and only on success is the
		// value appended to the caller's buffer.
		if (state == 1 && snmpDatas.size() > 0
				&& !StringUtils.isBlank(snmpDatas.get(oidArray[0]))) {
			value.append(snmpDatas.get(oidArray[0]));
			logger.debug((version == 3 ? "version3" : "version2c") + " GET："
					+ oidArray[0] + " " + snmpDatas.get(oidArray[0]));
			return true;
		}
		return false;
	}

	/**
	 * ping 目标 ip ,判断网络是否可达
	 * 
	 * @return [4,4,0,0,47,50,47]
	 */
	private String[] pingHandshake() {
		String command = "";
		int minTime = Integer.MAX_VALUE; // 最小响应时间
		int maxTime = 0; // 最大响应时间
		int totalTime = 0; // 总时间
		int snum = 0; // 成功数 -- 丢包数
		int fnum = 0; // 失败数
		// The command depends on the OS name: Windows and Linux send four echo requests with a
		// 4-second wait, while elsewhere the plain ping command runs with the platform's own
		// count.
		String system = System.getProperty("os.name");
		system = system.toLowerCase();
		if (system.lastIndexOf("win") != -1) // windows -n 4:报文次数 -w 4000：超时
		{
			command += "ping -n 4 -w 4000 " + this.ip;

		} else if (system.lastIndexOf("linux") != -1) // linux
		{
			command += "ping -c 4 -W 4 " + this.ip;

		} else {
			command += "ping " + this.ip;
		}
		String stateInfo = "";
		String[] datas = new String[7];
		Process process = null;
		BufferedReader in = null;
		StringBuffer buffer = new StringBuffer();
		try {
			process = Runtime.getRuntime().exec(command);
			in = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = null;
			// Once this many reply or failure lines have been tallied, the loop stops reading even
			// if ping keeps printing; for example, maxTimes 3 allows 13. Lines that are neither
			// replies nor failures do not use up the count.
			long count = this.maxTimes + 10;
			while ((line = in.readLine()) != null && count != 0) {
				if ("".equals(line)) {
					continue;
				}
				buffer.append(line + "\n");
				line = line.toLowerCase();
				logger.debug("line:" + line);
				// A line containing "ttl" counts as a reply. Its delay is the run of digits and
				// dots just before the last "ms", rounded: "time=47ms ttl=50" gives 47, "time=1.68 ms" 2.
				if (line.indexOf("ttl") > 0) {
					count--;
					// 获取延迟
					int index;
					if ((index = line.lastIndexOf("ms")) != -1) {
						int start = 0;
						char[] buf = line.toCharArray();
						int i = index;
						int end = buf.length;
						for (; i >= 0; i--) { // 由“ms” 的前一位开始遍历
							if (Character.isDigit((char) buf[i])) {
								end = i;
								break;
							}
						}
						if (i != 0) {
							// If the backward scan reaches the start of the line without meeting a
							// non-digit, start stays 0 and the number is taken from the beginning.
							for (int j = end; j >= 0; j--) { // 向前查找延迟数字的起始位置
								if (!Character.isDigit((char) buf[j]) && buf[j] != '.') {
									start = j + 1;
									break;
								}
							}
							int time = (int) Math.round(Double.parseDouble(new String(buf, start,
									end + 1 - start)));
							snum++; // ping 成功
							totalTime += time;
							if (time < minTime) {
								minTime = time;
							}
							if (time > maxTime) {
								maxTime = time;
							}
						}
					}
				} else {
					// Lines without "ttl" and with fewer than four words, such as "request timed
					// out." (three words), count as lost packets; longer lines such as headers and
					// summaries are only collected, not counted.
					if (line.split(" ").length < 4) { // 非丢包 或者 可以到达，但是有警告
						count--;
						fnum++;
					} else {
						stateInfo += line + "\n";
						continue;
					}
				}
			}
			// With no timed replies minTime would still be Integer.MAX_VALUE, so it is reset to 0.
			if (totalTime == 0) { // minTime 防止被赋值
				minTime = 0;
			}
			datas[0] = (snum + fnum) + ""; // 传输包
			datas[1] = snum + ""; // 接收包
			datas[2] = fnum + ""; // 丢包
			// Loss rate is fnum over the total to four places, formatted to two and scaled to
			// percent: 1 lost of 4 gives 0.2500, then "0.25", then 25.00. With no counted lines
			// the division throws, leaving slots 0 to 2 as "0" and slots 3 to 6 null.
			BigDecimal fnum0 = new BigDecimal(fnum);
			BigDecimal tnum0 = new BigDecimal(snum + fnum);
			DecimalFormat df = new DecimalFormat("####0.00");
			BigDecimal bd = new BigDecimal(df.format(fnum0.divide(tnum0, 4,
					RoundingMode.HALF_UP)));
			datas[3] = bd.multiply(new BigDecimal(100)) + ""; // 丢包率
			datas[4] = minTime + ""; // 最小延迟
			datas[5] = maxTime + ""; // 最大延迟
			// The average is integer division of the rounded delays, so delays of 47 and 50 give
			// 48.
			datas[6] = (snum == 0 ? 0 : totalTime / snum) + ""; // 平均延迟
		} catch (Exception e) {
			// If the command cannot start, every slot stays null; run treats a null received count
			// the same as zero.
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if (process != null) {
				// The process is destroyed whether or not ping has finished, so a ping still
				// running after the read loop stops is ended here.
				process.destroy();
			}
			process = null;
		}
		return datas;
	}

	/**
	 * 获取 告警条目标识、告警级别、告警阀值
	 * 
	 * @param alarmInfos
	 * @param sysData
	 */
	private String[] getAlarmState(List<AlarmInfo> alarmInfos, String[] sysData) {
		String[] strs = null;
		if (alarmInfos != null) {
			strs = new String[] { "", "", "" };
			for (AlarmInfo alarm : alarmInfos) {
				// Rules whose position lies beyond sysData are skipped; the value at the position
				// is parsed as a number and compared by absolute value.
				if (sysData.length >= alarm.getShowNum()) {
					Double data = Math.abs(Double.parseDouble(sysData[alarm
							.getShowNum() - 1])); // 告警对象
					// "equal", "include" and "exclude" compare against the Double's string form,
					// so a value of 1 reads "1.0": "equal" against "1" fails, but "include" of "1"
					// matches.
					if ("equal".equals(alarm.getPoliceSysmbols())) {
						if ((data + "").equals(alarm.getPoliceValue())) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
					} else if ("include".equals(alarm.getPoliceSysmbols())) {
						if ((data + "").indexOf(alarm.getPoliceValue()) != -1) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
					} else if ("exclude".equals(alarm.getPoliceSysmbols())) {
						if ((data + "").indexOf(alarm.getPoliceValue()) == -1) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
					} else {
						// Other symbols compare numerically: slot 3 holding "1" with rule ">=" and
						// "1" gives result 0, so the match adds "3", its level and "1". An
						// unrecognised symbol matches nothing.
						double result = data
								- Double.parseDouble(alarm.getPoliceValue());
						if ((">".equals(alarm.getPoliceSysmbols()) && result > 0)
								|| ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
								|| ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
								|| (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
								|| ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
					}
				}
			}
			// Each match appended a trailing "|", so the last one is cut off here, e.g. "3|5|"
			// becomes "3|5".
			for (int i = 0; i < strs.length; i++) {
				if (strs[i].length() > 0) {
					strs[i] = strs[i].substring(0, strs[i].length() - 1);
				}
			}
		}
		// null means no rules exist or none matched; run then writes empty alarm fields.
		if (strs != null && "".equals(strs[0])) {
			strs = null;
		}
		return strs;
	}

	/**
	 * Builds an instance from separate values instead of a SetInfo; checkTypeName, startTime,
	 * processIden and the latch stay null, and gap sets the next-check offset in minutes.
	 */
	public NMSClientForSNMPThread(String name, Long sitInfoId, String socketIp,
			long gap, long outTime, long maxTimes) {
		this.name = name;
		this.ip = socketIp;
		this.sitInfoId = sitInfoId;
		this.outTime = outTime;
		this.maxTimes = maxTimes;
		this.gap = gap;
	}
}
