package com.obretia.server.thread.monitor;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.ExceptionPrintUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * PINg方式获取主机信息
 * 
 * 解析结果
 * 
 * Linux 
 * PING 192.168.22.93 (192.168.22.93) 56(84) bytes of data. 
64 bytes from 192.168.22.93: icmp_seq=1 ttl=128 time=1.68 ms 
64 bytes from 192.168.22.93: icmp_seq=2 ttl=128 time=0.374 ms 
64 bytes from 192.168.22.93: icmp_seq=3 ttl=128 time=0.440 ms 
64 bytes from 192.168.22.93: icmp_seq=4 ttl=128 time=0.409 ms 
64 bytes from 192.168.22.93: icmp_seq=5 ttl=128 time=0.471 ms 

--- 192.168.22.93 ping statistics --- 
5 packets transmitted, 5 received, 0% packet loss, time 3999ms 
rtt min/avg/max/mdev = 0.374/0.673/1.687/0.488 ms 


 * win 2003
 * 
正在 ping 具有 32 字节的数据: 
来自 的回复: 字节=32 时间=5ms TTL=47 
的 Ping 统计信息: 

数据包: 已发送 = 1，已接收 = 1，丢失 = 0 (0% 丢失)， 
往返行程的估计时间(以毫秒为单位): 
最短 = 5ms，最长 = 5ms，平均 = 5ms 


 * win 2008
 * 
正在 Ping 具有 32 字节的数据: 
来自 的回复: 字节=32 时间=6ms TTL=47 
来自 的回复: 字节=32 时间=5ms TTL=47 
来自 的回复: 字节=32 时间=5ms TTL=47 
来自 的回复: 字节=32 时间=5ms TTL=47 

的 Ping 统计信息: 
    数据包: 已发送 = 4，已接收 = 4，丢失 = 0 (0% 丢失)， 
往返行程的估计时间(以毫秒为单位): 
    最短 = 5ms，最长 = 6ms，平均 = 5ms 
 * 
 * 解析要考虑的因素
1、解析结果以行来解析
2、统计结果不解析（Linux 的已发送包数除外），丢包率由成功包数和失败包数计算
3、header不解析

 * 解析流程：分包——>去除不必要的行——>解析所需行——>取数
 *
 */
public class PingThread implements Runnable {

	private Logger logger = Logger.getLogger(PingThread.class);
	
	private String name;
	
	/**
	 * ping 命令 ip
	 */
	private String pingIp = "";
	
	/**
	 * 监控开始时间
	 */
	private long startTime = Calendar.getInstance().getTimeInMillis();
	
	/**
	 * 检测类型名称
	 */
	private String checkTypeName = null;
	
	/**
	 * 			报警配置信息 ID
	 */
	private Long sitInfoId = null;
	
	/**
	 * 超时时间，单位s，默认2s
	 */
	private long outTime = 2;
	
	/**
	 * 最大次数，默认3
	 */
	private long maxTimes = 3;
	
	/**
	 * 间隔时间，单位min，默认0
	 */
	private long gap = 0;
	
	private CountDownLatch downLatch;
	
	/**
	 * 构造方法
	 * @param name			线程名称
	 * @param pingIp			主机IP
	 */
	public PingThread(String name, String pingIp, SetInfo setInfo, Long startTime, CountDownLatch downLatch) {
		this.name = name;
		this.pingIp = pingIp;
		this.sitInfoId = setInfo.getId();
		this.checkTypeName = setInfo.getCheckTypeName();
		this.startTime = startTime;
	    this.outTime = setInfo.getCheckOutTime();
	    this.maxTimes = setInfo.getCheckMaxTimes();
	    this.gap = setInfo.getCheckGap();
	    this.downLatch = downLatch;
	}
	
	/**
	 * 构造方法
	 * @param name			线程名称
	 * @param pingIp			主机IP
	 */
	public PingThread(String name, String pingIp, SetInfo setInfo, Long startTime) {
		this.name = name;
		this.pingIp = pingIp;
		this.sitInfoId = setInfo.getId();
		this.checkTypeName = setInfo.getCheckTypeName();
		this.startTime = startTime;
	    this.outTime = setInfo.getCheckOutTime();
	    this.maxTimes = setInfo.getCheckMaxTimes();
	    this.gap = setInfo.getCheckGap();
	    // No latch is passed to this constructor, so the field stays null and run() skips the
	    // countdown.
	    this.downLatch = downLatch;
	}

	/**
	 * ping的超时，windows 按照毫秒，Linux按照秒钟 
	 * 检测对应的可用性，当执行 ping命令后，如有回传信息则表示对应主机网络正常，否则表示网络不可用。
	 */
	@Override
	public void run() {
		
		// Timeout is in seconds and gap in minutes. These assignments replace the field defaults,
		// so the 2 s, 3 and 0 min values never outlast construction.
		Thread.currentThread().setName(name+" "+pingIp);
		
		BufferedReader in = null;
		
		try{
			StringBuffer buffer = new StringBuffer();
			
			logger.debug("Ping 监测获取开始");
	        
			//结束时间
			Calendar endTime = Calendar.getInstance();
			//下一次监测时间
			Calendar nextTime = Calendar.getInstance();
			// The next check is gap minutes after this run starts, not after ping finishes. The
			// long is narrowed to int.
			nextTime.add(Calendar.MINUTE, Long.valueOf(gap).intValue());
			//监测数据 信息
			List<String> datas = new ArrayList<String>();
			
			// Fixed leading columns. The status and statistics columns below are appended by
			// position after these seven.
			datas.add(Common.getIpSeqIdMap().get(pingIp)+"");//主机表ID(唯一标识) -- host.id
			datas.add(sitInfoId+"");							//监控配置表ID  for crud -- setinfo.id
			datas.add(checkTypeName);						//监控检测类型 -- setinfo.checkTypeName
			datas.add("");									// activemqUUID
			datas.add(startTime+"");							//监控开始时间
			datas.add("0");									//监测时间
			datas.add(endTime.getTimeInMillis()+"");			//结束时间 ，主要用于生成图表
			
			int state = -1;//监测结果，异常-1、正常0
			String stateInfo = "";//监测结果说明
			
			// Starts at Integer.MAX_VALUE so the first reply time replaces it. It is reset to 0
			// below when no time was summed.
			int minTime = Integer.MAX_VALUE;
			int maxTime = 0;
			int totalTime = 0;
			int snum = 0;
			int fnum = 0;

			String command = "";
			String[] datas2 = new String[7];
			
			String system = System.getProperty("os.name").toLowerCase();//获取当前系统
			// Windows -w takes milliseconds and Linux -w a deadline in seconds. With outTime 2 and
			// maxTimes 3 this gives "ping -n 3 -w 2000 ip" or "ping -c 3 -w 2 ip". Other systems
			// get no count and a fixed -w 4.
			if (system.toLowerCase().indexOf("win") != -1) {
				// Window
				command += "ping -n " + maxTimes + " -w " + (outTime * 1000)
						+ " " + pingIp;
			} else if (system.toLowerCase().indexOf("linux") != -1) {
				// linux
				command += "ping -c " + maxTimes + " -w " + outTime + " "
						+ pingIp;
			} else {
				// 其他系统
				command += "ping -w 4 " + pingIp;
			}
			
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(command);//执行ping命令
				
				in = new BufferedReader(new InputStreamReader(
						process.getInputStream()));

				String line = null;
			
				// Caps the reply and loss lines read at maxTimes + 10, e.g. 13 for maxTimes 3.
				// Statistics lines do not count against it.
				long count = maxTimes + 10;//最多处理的包行数
				
				while ((line = in.readLine()) != null && count != 0) {//行一行读取
					// Blank lines are dropped before they reach the buffer or the counters.
					if("".equals(line))
						continue;
					buffer.append(line+"\n");
					line = line.toLowerCase();
					// Reply lines on both platforms carry TTL, and the line is lowercased first. A
					// match at position 0 is not treated as a reply.
					if (line.indexOf("ttl") > 0) {//查找字符串"ttl"
						//数据包是正常的
						count--;
						// get ms
						
						// windows: time[<1ms,/time=(\\d*)ms+/]
						// linux: time=(\d*\.\d*) ms
						
						int index = 0;
						// Takes the last "ms" on the line, walks back to the nearest digit, then
						// back to the start of that run of digits and dots, rounded to whole ms: a
						// Windows reply ending "=6ms ttl=47" yields 6, Linux "time=1.68 ms" 2.
						if ((index = line.lastIndexOf("ms")) != -1) {//查找字符串"ms",刚好最后一个字符串是ms
							char[] buf = line.toCharArray();
							
							int timeIndex = index;
							int timeStart = 0;
							int timeEnd = buf.length;

							// "ms" 之前的最后一个数字
							while (timeIndex >= 0 && !Character.isDigit(buf[timeIndex])) {
								timeIndex--;
							}
							if (timeIndex >= 0) {
								timeEnd = timeIndex;
							}
							
							if (timeIndex != 0) {
								// 向前查找该数字串的起始位置
								int i = timeEnd;
								while (i >= 0 && (Character.isDigit(buf[i]) || buf[i] == '.')) {
									i--;
								}
								if (i >= 0) {
									timeStart = i + 1;
								}
								// A run that does not parse throws here, and the inner catch then
								// marks the whole check abnormal.
								int singleTime = (int) Math.round(Double.parseDouble(new String(buf,
										timeStart, timeEnd + 1 - timeStart)));
								
								
								snum++;
								
								totalTime += singleTime;
								if (singleTime < minTime) {//最小时间
									minTime = singleTime;
								}
								if (singleTime > maxTime) {//最大时间
									maxTime = singleTime;
								}
							}
						}
						
					}  else if (line.split(" ").length < 4 && !line.trim().endsWith(":")){
						//数据包是异常的
						count--;
						// Reached for lines without "ttl" that split into fewer than four
						// space-separated words and do not end with a colon. Each one counts as one lost packet.
						fnum++;
					} else {
						// static
						stateInfo += line+"\n";
						if (snum > 0 && line.indexOf("packets transmitted") != -1) {
							fnum = Math.max(fnum, Integer.parseInt(line.trim().split(" ")[0]) - snum);
						}
					}
				}
				
				// Without this, minTime would be written as Integer.MAX_VALUE when no reply time
				// was read.
				if (totalTime == 0)
					minTime = 0;
				
				datas2[0] = (snum+fnum)+"";//总包数
				datas2[1] = snum+"";//成功包数
				datas2[2] = fnum+"";//失败包数
				// The counts were already copied into datas2, so they stay 0. fnum becomes 1 only
				// so the loss rate below is 1/1, i.e. "100.00", with no zero divisor. Any parsed
				// line, even if every one was a loss, counts as a normal check.
				if (snum == 0 && fnum == 0) {
					fnum = 1;
					state = -1;
				} else {
					state = 0;
				}
				
				BigDecimal fnum0 = new BigDecimal(fnum);
				BigDecimal tnum0 = new BigDecimal(snum+fnum);
				
				// 定义数字格式化
				DecimalFormat df = new DecimalFormat("####0.00");
				// Loss ratio rounded half-up to two places, then multiplied by 100. 1 lost of 5
				// gives 0.20, written as "20.00"; 1 of 3 gives 0.33, written as "33.00".
				datas2[3] = (new BigDecimal(df.format(fnum0.divide(tnum0, 2, RoundingMode.HALF_UP))).multiply(new BigDecimal(100)))+"";//丢包率
				datas2[4] = minTime+"";//最小时间
				datas2[5] = maxTime+"";//最大时间
				
				// Integer average of the parsed times, or 0 when there was no reply.
				datas2[6] = ((snum == 0) ? 0 : totalTime/snum) +"";//平均时间
			} catch (Exception e) {
				// datas2 may be only partly filled here. The abnormal branch below never appends
				// it.
				state = -1;
				
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException el) {
						logger.error("",el);
					}
				if (process != null) {
					// Reading may stop early at the line cap, so the process is destroyed rather
					// than waited for.
					process.destroy();
				}
				process = null;
			}
			
			// Both branches append the same columns up to the two state-info fields. Only the
			// normal branch adds the seven statistics.
			if (state != -1) {//正常监测
				//监测次数
				datas.add((snum+fnum)+"");				
				//下一次监测时间	
				datas.add(nextTime.getTimeInMillis()+"");
				// police		1	告警	0	正常
				String[] pArray = getAlarmState(Common.getAlarmInfoMap().get(sitInfoId.longValue() + 
						""), datas2);
				// Writes "1" when no alarm rule matched and at least one reply came back.
				// Otherwise it writes "0" with the matched rule fields, which stay empty if none
				// matched.
				if (pArray == null && snum > 0) {
					datas.add("1");
					// rid  level val
					datas.add("");
					datas.add("");
					datas.add("");
				} else {
					datas.add("0");
					datas.add(pArray == null ? "" : pArray[0]);//报警表ID
					datas.add(pArray == null ? "" : pArray[1]);//报警级别
					datas.add(pArray == null ? "" : pArray[2]);//报警阀值
				}
				
				if (snum == 0) {
					stateInfo = "i18n_server.PingThread.ping_n81i" + " \n" + stateInfo;
				}
				
				datas.add(stateInfo);
				
				// State info goes in twice, matching the column count of the abnormal branch.
				datas.add(stateInfo);
				
				datas.addAll(Arrays.asList(datas2));
			} else {//异常
				//监测次数
				datas.add((snum+fnum)+"");				
				//下一次监测时间	
				datas.add(nextTime.getTimeInMillis()+"");
				
				datas.add("-1");
				
				// rid  level val
				datas.add("");
				datas.add("");
				datas.add("");

				datas.add(stateInfo);
				datas.add(stateInfo);
				
			}
			
			// save for csv
			try {
				// Written on both paths. A failure here is only logged.
				Common.addDeteData(CSVUtils.csvBytesPrinter(datas, Constants.COMMON_TEXT_CODING));
				
				logger.debug("监测数据以 CSV格式 保存完成");
			}catch(Exception e){
				logger.error("Monitoring data to save exceptions in CSV format",e);
			}
		}catch(Exception ex){
			logger.error("",ex);
			// 配置错误信息
			String[] alarm = Common.alarmExceptionInfo(sitInfoId, pingIp, Constants.DETEC_PING_STR, "", 
					startTime, 1L, Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
			// Any failure outside the ping step yields an alarm record instead of a CSV row.
			Common.addAlarmData(alarm);
		} finally {
			// Counted down in finally so a waiting caller is released whatever happens.
			if (downLatch != null) {
				downLatch.countDown();
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		}
	}
	
	/**
	 * 报警逻辑
	 * 
	 * @param alarmInfos
	 * @param sysData
	 * @return
	 */
	private String[] getAlarmState(List<AlarmInfo> alarmInfos, String[] sysData) {
		// Checks each rule against the stats array. showNum is a 1-based column: 1 total, 2
		// succeeded, 3 failed, 4 loss rate, 5 min, 6 max, 7 average. Rules past the end of the
		// array are skipped, and the value is taken as an absolute double. Returns null when there
		// are no rules or none match; otherwise three '|'-joined strings of column, level and
		// threshold.
		String[] strs = null;
		if (alarmInfos != null) {
			strs = new String[]{"","","",};
			for (AlarmInfo alarm : alarmInfos) {
				if (sysData.length >= alarm.getShowNum()) {
					Double data = Math.abs(Double.parseDouble(sysData[alarm.getShowNum()-1]));
					
					if ("equal".equals(alarm.getPoliceSysmbols())) {//等于
						// "equal", "include" and "exclude" compare the double's text form, so
						// "20.00" becomes "20.0" and does not equal a threshold of "20".
						if ((data+"").equals(alarm.getPoliceValue())) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
						
					} else if ("include".equals(alarm.getPoliceSysmbols())) {//包含
						if ((data+"").indexOf(alarm.getPoliceValue()) != -1) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
						
					} else if ("exclude".equals(alarm.getPoliceSysmbols())) {//排除
						if ((data+"").indexOf(alarm.getPoliceValue()) == -1) {
							strs[0] += alarm.getShowNum() + "|";
							strs[1] += alarm.getPoliceLevel() + "|";
							strs[2] += alarm.getPoliceValue() + "|";
						}
						
					} else {
						// >	<	=	>=	<=	大于	小于	等于	大于等于	小于等于
						double result = data - Double.parseDouble(alarm.getPoliceValue());
						// Numeric rules compare data minus threshold against zero. An unknown
						// symbol never matches.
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
			
			// Drops the trailing '|', so matches on columns 4 and 6 give "4|6".
			for (int i = 0; i < strs.length; i++) {
				if (strs[i].length() > 0)
					strs[i] = strs[i].substring(0, strs[i].length()-1);
			}
		}
		
		if (strs != null && "".equals(strs[0])) {
			strs = null;
		}
		return strs;
	}
}
