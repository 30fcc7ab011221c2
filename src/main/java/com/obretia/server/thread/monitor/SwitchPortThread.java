/*
 * Samples one switch's interface counters twice over SNMP, about 30 seconds apart, and turns the
 * differences into per-port bit, packet, discard and error rates. Each sample walks the configured
 * interface table and then the extended interface table. When both extended walks return data,
 * replaceValueByKeyMapForListData writes those values over the matching columns, in both the row
 * lists and the OID maps that the rate loop reads. The computed rates overwrite fixed columns of
 * the second sample's rows. Those rows go, after a header row, to alarm judgement and CSV storage,
 * and a CountDownLatch, when given, is counted down at the end of every run.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.service.ThreadService;
import com.obretia.server.thread.InitServerThread;
import com.obretia.server.thread.monitor.test.DPSwitchProt64Data;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.MathUtil;
import com.obretia.server.util.SNMP4JUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

public class SwitchPortThread implements Runnable {

	private Logger logger = Logger.getLogger(SwitchPortThread.class);
	
	/** 放入所有线程后的时间戳  **/
	private Long startTime = Calendar.getInstance().getTimeInMillis();
	
	/** 设备名称  **/
	private String name;
	
	/** snmp agent 端所用的端口 **/
	private int port = Constants.SNMP_CLIENT_PORT;
	
	/** 设置信息 **/
	private SetInfo info;
	
	/** 设备的IP地址 **/
	private String hostIp;
	
	/** 检查类别名称 包括 其关联的检测类型信息 **/
	private List<String> checkTypeList;
	
	/**
	 * Counted down exactly once per run, in the finally block, so a waiting thread is released
	 * even when sampling or saving throws; stays null when the four-argument or no-argument
	 * constructor is used.
	 */
	private CountDownLatch downLatch;
	

	
	/**
	 * @param name 设备名称
	 * @param hostIp 设备的IP地址 
	 * @param info  设备监测端口的配置信息
	 * @param startTime 放入所有线程后的时间戳
	 * @param checkTypeList 检查类别名称 包括 其关联的检测类型信息
	 * @param downLatch 参数控制主线程等待监测线程全执行完毕才结束
	 */
	public SwitchPortThread(String name,String hostIp,SetInfo info,Long startTime,List<String> checkTypeList,CountDownLatch downLatch){
		// startTime overwrites the value set by the field initializer, so the header row carries
		// the caller's timestamp rather than this object's creation time.
		this.name = name;
		this.hostIp = hostIp;
		this.info = info;
		this.startTime = startTime;
		this.checkTypeList = checkTypeList;
		this.downLatch = downLatch;
	}
	/**
	 * Leaves checkTypeList and downLatch null, so run skips the latch countdown; main uses this
	 * form.
	 */
	public SwitchPortThread(String name,String hostIp,SetInfo info,Long startTime){
		this.name = name;
		this.hostIp = hostIp;
		this.info = info;
		this.startTime = startTime;
		this.checkTypeList = checkTypeList;
		this.downLatch = downLatch;
	}
	
	
	public SwitchPortThread(){}
	
	/**
	 * 线程运行的监测执行代码
	 */
	public void run() {
		// Pool threads are renamed per device so that log lines can be traced back to the switch
		// being polled.
		Thread.currentThread().setName("交换机监测 "+hostIp);
		try {
			
			// If the extended-table check type is not stored under its exact name, the key set is
			// scanned for a case-insensitive match; the last match found wins. If nothing matches,
			// the constant is kept, and the later getInsertTable lookup on it can throw, which
			// ends in the outer catch and raises an alarm.
			String tupInfTotalRecordName = Constants.DETEC_IFXTABLE_STR;
			if(Common.getCheckTypeNameMape().get(tupInfTotalRecordName) == null){
				Iterator<String> ite = Common.getCheckTypeNameMape().keySet().iterator();
				while(ite.hasNext()){
					String checkTypeName = ite.next();
					if(tupInfTotalRecordName.equalsIgnoreCase(checkTypeName)){
						tupInfTotalRecordName = checkTypeName;
					}
				}
			}
			
			/** 获得 检测类别名称 其关联的检测类型中的OID,多个OID  **/
			List<String> oidList = getOidListByCheckTypeName(info.getCheckTypeName());
			// OIDs for the extended-table walk; an empty list is returned when no column metadata
			// exists for that name.
			List<String> oidIfXTabList = getOidListByCheckTypeName(tupInfTotalRecordName);
			
			/** 获得 对应的snmp版本协议 1:version1 2:version2c 3:version3 **/
			int version = Common.getSnmpVerByUUID(Common.getIpSeqIdMap().get(hostIp));
			
			
			/** 返回 ip对应的snmp配置方案 UDP 超时时间 毫秒  **/
			int retries = (int)((info.getCheckMaxTimes() == null) ? 3 : info.getCheckMaxTimes());
			// checkOutTime is taken as seconds and converted to milliseconds, e.g. 15 becomes
			// 15000; a null value gives 20000 ms, and a null checkMaxTimes gives 3 retries.
			int timeout = (int)((info.getCheckOutTime() == null) ? 20000 : info.getCheckOutTime()*1000);
			
			
			/** 记录工作数据返回的状态 **/
			int state = -1;
			/** 记录工作数据返回的详细错误信息 **/
			StringBuffer stateInfo = new StringBuffer();
			
			
			/** 存放监测数据 **/
			List<List<String>> snmpDatasList1 = new LinkedList<List<String>>();
			// Row lists for the first and second sample, in column order; the second list is the
			// one that is finally reported.
			List<List<String>> snmpDatasList2 = new LinkedList<List<String>>();
			
			// Per-row OID-to-value maps filled by the SNMP walk; the rate loop reads counters from
			// these, not from the row lists.
			List<Map<String,String>>  datasMapList1 = new ArrayList<Map<String,String>>();
			List<Map<String,String>>  datasMapList2 = new ArrayList<Map<String,String>>();
			
			String rootOid = Common.getInsertTable().get(info.getCheckTypeName()).getOid();
			logger.info("rootOid :"+rootOid);
			
			// Extended-table results keyed by port index, as read by
			// replaceValueByKeyMapForListData; one map for each sample.
			Map<String, Map<String,String>>  ifXTabdatasMapList1 = new HashMap<String, Map<String,String>>();
			Map<String, Map<String,String>>  ifXTabdatasMapList2 = new HashMap<String, Map<String,String>>();
			String ifXTabRootOid = Common.getInsertTable().get(tupInfTotalRecordName).getOid();
			
			logger.info("ifXTabRootOid :"+ifXTabRootOid);
			
			// Maps each OID to be replaced to the extended-table OID whose value replaces it;
			// passed as keyMap below.
			Map<String,String> mapForDPIfXTab = DPSwitchProt64Data.mapForDPIfXTable();
			
			// Initial sampling interval in seconds; it is recomputed from measured walk times once
			// both samples are taken, and that recomputed value is the divisor for every
			// per-second rate.
			int waitTime = 30;
			long stime32 = 0;
			long stime64 = 0;
			long etime32 = 0;
			long etime64 = 0;
			
			boolean dataFlag64 = true;
			
			// Counter moduli 2^64 and 2^32, added to a negative difference to undo one counter
			// wrap between the two samples.
			double value64 = (double)18446744073709551616d;
			double value32 = (double)4294967296d;
			try {
				snmpDatasList1 = resoveVersion(datasMapList1,oidList,rootOid,version,retries,timeout,stateInfo);
				// The timestamps are taken right after each walk, so the measured interval also
				// covers the time the second sample's walks take.
				stime32 = System.currentTimeMillis();
				
				resoveIfXTabVersion(ifXTabdatasMapList1,oidIfXTabList,ifXTabRootOid,version,retries,timeout,stateInfo);
				stime64 = System.currentTimeMillis();
				
				// The pause between samples; the counter differences below are spread over this
				// gap plus the walk time.
				Thread.sleep(waitTime*1000);
				snmpDatasList2 = resoveVersion(datasMapList2,oidList,rootOid,version,retries,timeout,stateInfo);
				etime32 = System.currentTimeMillis();
						
				resoveIfXTabVersion(ifXTabdatasMapList2,oidIfXTabList,ifXTabRootOid,version,retries,timeout,stateInfo);
				etime64 = System.currentTimeMillis();
						
				// 64-bit mode is chosen only when both extended-table walks returned data;
				// otherwise the 32-bit interface counters are used unchanged.
				if(ifXTabdatasMapList2.size() > 0 && ifXTabdatasMapList1.size() > 0 && dataFlag64){
					dataFlag64 = true;
					// The millisecond difference is divided as a long first, so the fraction is
					// dropped before 0.49 is added. For example, 33,750 ms gives 33, then 33.49,
					// which rounds half-up to 33 seconds.
					waitTime = new BigDecimal((etime64-stime64)/1000+0.49).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
					logger.info("采用64位的数据，开始替换：将32位数据替换为64位数据");
	
					// Both samples are replaced, so the two readings of a port use the same
					// counter width before they are subtracted.
					replaceValueByKeyMapForListData(snmpDatasList1,info.getCheckTypeName(),rootOid,datasMapList1,mapForDPIfXTab,ifXTabdatasMapList1);			
					replaceValueByKeyMapForListData(snmpDatasList2,info.getCheckTypeName(),rootOid,datasMapList2,mapForDPIfXTab,ifXTabdatasMapList2);
			} else {
					dataFlag64 = false;
					waitTime = new BigDecimal((etime32-stime32)/1000+0.49).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
					logger.info("采用32位的数据");
			}
			
			
			logger.debug("dataFlag64 value "+dataFlag64);
			logger.debug("waitTime value "+waitTime+" s");
				
				state = 1;
			} catch (Exception e) {
				state = -1;
				stateInfo.append(e.getMessage());
				logger.error((version == 3 ? "version3" : "version2c") +" GET失败",e);
			}
			
			// Rates need both samples; the rows are paired by list position, so the i-th port of
			// the first sample must be the i-th port of the second.
			if(datasMapList1.size()> 0 && datasMapList2.size() > 0){
				Double defaultVal = 0d;
				
				// If the first sample has fewer rows than the second, get(i) throws; that is
				// handled by the outer catch, which raises an alarm.
				for(int i=0;i<datasMapList2.size();i++){
					Map<String, String> dm2 = datasMapList2.get(i);
					// A missing or blank counter counts as 0, so a port that lacks a column still
					// gets a rate computed from zeros.
					Double ifInOctets_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.10"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.10"));
					Double ifInUcastPkts_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.11"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.11"));
					Double ifInNucastPkts_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.12"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.12"));
					Double ifInDiscards_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.13"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.13"));
					Double ifInErrors_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.14"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.14"));
					Double ifOutOctets_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.16"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.16"));
					Double ifOutUcastPkts_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.17"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.17"));
					Double ifOutNucastPkts_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.18"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.18"));
					Double ifOutDiscards_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.19"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.19"));
					Double ifOutErrors_n = StringUtils.isBlank(dm2.get("1.3.6.1.2.1.2.2.1.20"))?defaultVal:Double.parseDouble(dm2.get("1.3.6.1.2.1.2.2.1.20"));
					
					
					Map<String, String> dm1 = datasMapList1.get(i);
					Double ifInOctets_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.10"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.10"));
					Double ifInUcastPkts_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.11"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.11"));
					Double ifInNucastPkts_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.12"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.12"));
					Double ifInDiscards_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.13"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.13"));
					Double ifInErrors_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.14"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.14"));
					Double ifOutOctets_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.16"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.16"));
					Double ifOutUcastPkts_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.17"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.17"));
					Double ifOutNucastPkts_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.18"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.18"));
					Double ifOutDiscards_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.19"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.19"));
					Double ifOutErrors_o = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.20"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.20"));
				
					
					// The current time is used only in log lines.
					String curTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						String desc = dm1.get("1.3.6.1.2.1.2.2.1.2");
						
						// The defaults stay at 0 if parsing fails; speedTmp then stays 0, which
						// turns off the bandwidth check used in the wrap handling below.
						Double ifSpeedTmp=0d;
						Double ifHigeSpeedTmp=0d;
						Double speedTmp=0d;
						
						try{
							ifSpeedTmp = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.2.2.1.5"))?defaultVal:Double.parseDouble(dm1.get("1.3.6.1.2.1.2.2.1.5"));
							
							// When this value is present it is preferred, scaled by 1,000,000: a
							// reading of 1000 gives a speedTmp of 1,000,000,000, in the same unit
							// as ifSpeed.
							ifHigeSpeedTmp = StringUtils.isBlank(dm1.get("1.3.6.1.2.1.31.1.1.1.15.1.1000000"))?null:Double.valueOf(Double.parseDouble(dm1.get("1.3.6.1.2.1.31.1.1.1.15.1.1000000")));
							//ifSpeed HighBandwidth
							if(ifHigeSpeedTmp != null){
								speedTmp = ifHigeSpeedTmp * 1000 * 1000;
							}
							else {
								speedTmp = ifSpeedTmp ;
							}
							
						} catch(Exception e){
							logger.error("获取ifSpeed 或者 ifHighSpeed 异常",e);
						}
						
						logger.info("ifSpeed："+ifSpeedTmp+"    ifHighSPeed:"+ifHigeSpeedTmp+"   speed:"+speedTmp);
						
						// The second reading minus the first; a negative result is taken as a
						// counter wrap.
						double dInOctetsL = ifInOctets_n - ifInOctets_o;														//字节数之差
						
						logger.info(hostIp+"-"+desc+"-"+curTime+"-输入字节数之差:"+dInOctetsL+"="+ifInOctets_n+"-"+ifInOctets_o);
						BigDecimal ifInOctetsSpeed = null;
						// The wrap is first undone with the modulus of the chosen counter width.
						// If the resulting speed exceeds the port bandwidth, the other modulus is
						// tried, because in 64-bit mode ports that had no extended-table match
						// still hold 32-bit values. For example, with 32-bit counters, a first
						// reading of 4,294,967,000 and a second of 200 give -4,294,966,800 + 2^32
						// = 496 bytes.
						if(dInOctetsL < 0){
							double dInOctetsLTmp = dInOctetsL;
							if(dataFlag64){
								dInOctetsL += value64;
							
								logger.info(hostIp+"-"+desc+"-"+curTime+"-输入字节数之差小于0,64位:"+dInOctetsL+"="+dInOctetsLTmp+"+"+value64);
								// Bytes times 8, divided by waitTime, rounded up to 2 decimals:
								// 496 bytes over 30 s is 3968/30 = 132.2666…, which becomes 132.27
								// bits per second.
								ifInOctetsSpeed = (new BigDecimal(dInOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
								if(speedTmp > 0 && ifInOctetsSpeed.doubleValue() > speedTmp){
									dInOctetsL = dInOctetsLTmp + value32;
									logger.info(hostIp+"-"+desc+"-"+curTime+"-输入字节数之差小于0,按64位算，得到的速度大于带宽，改按32位计算:"+dInOctetsL+"="+dInOctetsLTmp+"+"+value32);
									ifInOctetsSpeed = (new BigDecimal(dInOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
									if(ifInOctetsSpeed.doubleValue() > speedTmp )
										logger.info(hostIp+"-64位改为32为计算，输入速度还是大于带宽");
								}
							} else {
								dInOctetsL += value32;
							
								logger.info(hostIp+"-"+desc+"-"+curTime+"-输入字节数之差小于0,32位:"+dInOctetsL+"="+dInOctetsLTmp+"+"+value32);
								ifInOctetsSpeed = (new BigDecimal(dInOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
								if(speedTmp > 0 && ifInOctetsSpeed.doubleValue() > speedTmp){
									dInOctetsL = dInOctetsLTmp + value64;
									logger.info(hostIp+"-"+desc+"-"+curTime+"-输入字节数之差小于0,按32位算，得到的速度大于带宽，改按64位计算:"+dInOctetsL+"="+dInOctetsLTmp+"+"+value64);
									ifInOctetsSpeed = (new BigDecimal(dInOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
									if(ifInOctetsSpeed.doubleValue() > speedTmp )
										logger.info(hostIp+"-32位改为64为计算，输入速度还是大于带宽");
								}
							}
						} else {
							// No wrap: the plain difference is converted to bits per second.
							ifInOctetsSpeed = (new BigDecimal(dInOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
						}
						
						logger.info(hostIp+"-"+desc+"-"+curTime +"-输入速度（位速度）:"+ifInOctetsSpeed);
						
						double dOutOctetsL = ifOutOctets_n -ifOutOctets_o;
						logger.info(hostIp+"-"+desc+"-"+curTime+"-输出字节数之差:"+dOutOctetsL+"="+ifOutOctets_n+"-"+ifOutOctets_o);
						
						//字节数之差小于0时按计数器回绕计算，速度超过带宽时改用另一种位数计算
						BigDecimal ifOutOctetsSpeed = null;
						
						// Same wrap and bandwidth fallback as for input octets, applied to output
						// octets.
						if(dOutOctetsL < 0){
							double dOutOctetsLTmp = dOutOctetsL;
							if(dataFlag64){
								dOutOctetsL += value64;
								
								logger.info(hostIp+"-"+desc+"-"+curTime+"-输出字节数之差小于0,64位:"+dOutOctetsL+"="+dOutOctetsLTmp+"+"+value64);
								ifOutOctetsSpeed = (new BigDecimal(dOutOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
									
								if(speedTmp >0 && ifOutOctetsSpeed.doubleValue() > speedTmp){
									dOutOctetsL = dOutOctetsLTmp + value32;
									logger.info(hostIp+"-"+desc+"-"+curTime+"-输出字节数之差小于0,按64位算，得到的速度大于带宽，改按32位计算:"+dOutOctetsL+"="+dOutOctetsLTmp+"+"+value32);
									ifOutOctetsSpeed = (new BigDecimal(dOutOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2,RoundingMode.UP);
									if(ifOutOctetsSpeed.doubleValue() > speedTmp)
										logger.info(hostIp+"-64位改为32为计算，输出速度还是大于带宽");
								}
							} else{
								dOutOctetsL += value32;
								logger.info(hostIp+"-"+desc+"-"+curTime+"-输出字节数之差小于0,32位:"+dOutOctetsL+"="+dOutOctetsLTmp+"+"+value32);
								ifOutOctetsSpeed = (new BigDecimal(dOutOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
								
								if(speedTmp >0 && ifOutOctetsSpeed.doubleValue() > speedTmp){
									dOutOctetsL = dOutOctetsLTmp + value64;
									logger.info(hostIp+"-"+desc+"-"+curTime+"-输出字节数之差小于0,按32位算，得到的速度大于带宽，改按64位计算:"+dOutOctetsL+"="+dOutOctetsLTmp+"+"+value64);
									ifOutOctetsSpeed = (new BigDecimal(dOutOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2,RoundingMode.UP);
									if(ifOutOctetsSpeed.doubleValue() > speedTmp)
										logger.info(hostIp+"-32位改为64为计算，输出速度还是大于带宽");
								}
							}
						} else {
							ifOutOctetsSpeed = (new BigDecimal(dOutOctetsL).multiply(new BigDecimal(8))).divide(new BigDecimal(waitTime),2, RoundingMode.UP);
						}
						logger.info(hostIp+"-"+desc+"-"+curTime+"-输出速度（位速度）:"+ifOutOctetsSpeed);
						
						// Packet counters get the modulus of the chosen width when they wrap, but
						// they have no bandwidth fallback.
						double iupks = ifInUcastPkts_n - ifInUcastPkts_o;
						if(iupks < 0){
							if(dataFlag64){
								iupks += value64;
							} else {
								iupks += value32;
							}
						}
						
						double inupks = ifInNucastPkts_n - ifInNucastPkts_o;
						if(inupks < 0){
							if(dataFlag64){
								inupks += value64;
							} else {
								inupks += value32;
							}
						}
						
						double dInPks = iupks + inupks;
						
						// Packets per second, rounded up to a whole number: 301 packets over 30 s
						// is 10.03…, which becomes 11.
						BigDecimal inPksSpeed = (new BigDecimal(dInPks)).divide(new BigDecimal(waitTime),0,RoundingMode.UP);
						
					
						double oupks = ifOutUcastPkts_n - ifOutUcastPkts_o;
						if(oupks < 0){
							if(dataFlag64){
								oupks += value64;
							} else {
								oupks += value32;
							}
						}
						
						double onupks = ifOutNucastPkts_n - ifOutNucastPkts_o;
						if(onupks < 0){
							if(dataFlag64){
								onupks += value64;
							} else {
								onupks += value32;
							}
						}
						
						double dOutPks = oupks + onupks;
						
						BigDecimal outPksSpeed = (new BigDecimal(dOutPks)).divide(new BigDecimal(waitTime),0,RoundingMode.UP);

						// Discards as a fraction of the packets in the interval, kept at 0 when no
						// packets were counted, which avoids dividing by zero. For example, 3
						// discards over 1200 packets is 0.0025, which HALF_UP at 2 decimals gives
						// 0.00.
						BigDecimal inDiscardsPerc = new BigDecimal(0);
						if(dInPks != 0)
							inDiscardsPerc = (new BigDecimal(ifInDiscards_n-ifInDiscards_o)).divide(new BigDecimal(dInPks),2,RoundingMode.HALF_UP);
						
						BigDecimal outDiscardsPerc =  new BigDecimal(0);
						if(dOutPks !=0)
							outDiscardsPerc = (new BigDecimal(ifOutDiscards_n-ifOutDiscards_o)).divide(new BigDecimal(dOutPks),2,RoundingMode.HALF_UP);
						
						
						// Error differences are divided by the interval, giving errors per second,
						// and not by the packet count.
						BigDecimal ifInErrorsPerc = (new BigDecimal(ifInErrors_n-ifInErrors_o)).divide(new BigDecimal(waitTime),2,RoundingMode.UP);
						
						BigDecimal ifOutErrorsPerc = (new BigDecimal(ifOutErrors_n-ifOutErrors_o)).divide(new BigDecimal(waitTime),2,RoundingMode.UP);
						
							// Rates are turned into doubles so that a negative result, such as a
							// discard or error counter that went down, can be written as an empty
							// string.
							double ifinoctetsspeed_a =(double)ifInOctetsSpeed.doubleValue();
							double ifoutoctetsspeed_a=(double)ifOutOctetsSpeed.doubleValue();
							double inPksSpeed_a = (double)inPksSpeed.doubleValue();
							double outPksSpeed_a = (double)outPksSpeed.doubleValue();
							double ifOutDiscards_a = (double)outDiscardsPerc.doubleValue();
							double ifInDiscards_a = (double)inDiscardsPerc.doubleValue();
							double ifInErrors_a = (double)ifInErrorsPerc.doubleValue();
							double ifOutErrors_a = (double)ifOutErrorsPerc.doubleValue();
							
							// Each remove/add pair replaces one fixed position in the second
							// sample's row; rows need at least 38 entries, since index 37 is
							// written, or the outer catch takes over. Positions 22–29 receive the
							// rates and 30–35 the first sample's raw counters.
							snmpDatasList2.get(i).remove(22);
							snmpDatasList2.get(i).add(22,ifinoctetsspeed_a<0?"":ifinoctetsspeed_a+"");
							
							snmpDatasList2.get(i).remove(23);
							snmpDatasList2.get(i).add(23,inPksSpeed_a<0?"":inPksSpeed_a+"");
							
							snmpDatasList2.get(i).remove(24);
							snmpDatasList2.get(i).add(24,ifInDiscards_a<0?"":ifInDiscards_a+"");
							
							snmpDatasList2.get(i).remove(25);
							snmpDatasList2.get(i).add(25,ifInErrors_a<0?"":ifInErrors_a+"");
							
							snmpDatasList2.get(i).remove(26);
							snmpDatasList2.get(i).add(26,ifoutoctetsspeed_a<0?"":ifoutoctetsspeed_a+"");
							
							snmpDatasList2.get(i).remove(27);
							snmpDatasList2.get(i).add(27,outPksSpeed_a<0?"":outPksSpeed_a+"");
							
							snmpDatasList2.get(i).remove(28);
							snmpDatasList2.get(i).add(28,ifOutDiscards_a<0?"":ifOutDiscards_a+"");
							
							snmpDatasList2.get(i).remove(29);
							snmpDatasList2.get(i).add(29,ifOutErrors_a<0?"":ifOutErrors_a+"");
							
							snmpDatasList2.get(i).remove(30);
							snmpDatasList2.get(i).add(30,""+ifInOctets_o);
							
							snmpDatasList2.get(i).remove(31);
							snmpDatasList2.get(i).add(31,""+ifInUcastPkts_o);
							
							snmpDatasList2.get(i).remove(32);
							snmpDatasList2.get(i).add(32,""+ifInNucastPkts_o);
							
							snmpDatasList2.get(i).remove(33);
							snmpDatasList2.get(i).add(33,""+ifOutOctets_o);
							
							snmpDatasList2.get(i).remove(34);
							snmpDatasList2.get(i).add(34,""+ifOutUcastPkts_o);
							
							snmpDatasList2.get(i).remove(35);
							snmpDatasList2.get(i).add(35,""+ifOutNucastPkts_o);
							
							//用作交换机视图的显示,1: 64位 0: 32位
							snmpDatasList2.get(i).remove(37);
							snmpDatasList2.get(i).add(37,(dataFlag64?"1":"0"));
							// When any rate is negative, both raw rows are logged so that the
							// counters behind it can be checked.
							if(ifinoctetsspeed_a < 0 || inPksSpeed_a < 0 || ifInDiscards_a <0 || ifInErrors_a < 0
								||ifoutoctetsspeed_a < 0 || outPksSpeed_a < 0 ||ifOutDiscards_a < 0 || ifOutErrors_a < 0){
								logger.info("Exception SwitchPortInfo Old:> "+Arrays.toString(snmpDatasList1.get(i).toArray()));
								logger.info("Exception SwitchPortInfo New:> "+Arrays.toString(snmpDatasList2.get(i).toArray()));
							}
						}
						
					} 
			
			/** 公共头数据 **/
			List<String> pubDatas = new ArrayList<String>();
			
			/** 监测实例编号TESTSEQ   **/
			pubDatas.add(Common.getIpSeqIdMap().get(hostIp)+"");
			
			/** 监测设置编号INSPECTIONPLANID   **/
			pubDatas.add(info.getId()+"");
			
			/** 检查类别名称 包括 其关联的检测类型信息 **/
			pubDatas.add(info.getCheckTypeName());
			
			/** 需要动态执行的程序的类标识 **/
			pubDatas.add(info.getProcessIden());
			
			/** 放入所有线程后的时间戳  **/
			pubDatas.add(startTime+"");
			
			/** 监测程序执行最大可运行时长 **/
			pubDatas.add(timeout+"");
			
			/** 监测程序开始执行的时间 **/
			Calendar checkTime = Calendar.getInstance();
			// The time the result is assembled, not the time the walks started.
			pubDatas.add(checkTime.getTimeInMillis()+"");
			
			/** 执行失败 允许重新执行的次数 **/
			pubDatas.add(retries+"");
			
			/** 程序下次开始调度执行的时间,毫秒 **/
			Calendar nextTime = Calendar.getInstance();
			// The next run is set checkGap minutes from now; a null checkGap throws here and is
			// turned into an alarm by the outer catch.
			nextTime.add(Calendar.MINUTE, info.getCheckGap().intValue());
			pubDatas.add(nextTime.getTimeInMillis()+"");
			
			// After a failed walk only the header row is sent; otherwise the second sample's rows
			// are used directly, so the inserts below also add to snmpDatasList2.
			List<List<String>> pubDatasList = new ArrayList<List<String>>();
			if(state == -1){
				pubDatasList = new ArrayList<List<String>>();
			} else {
				pubDatasList = snmpDatasList2;
				// Data taken from 32-bit counters is reported with state 0 and an explanation
				// placed at the front of stateInfo, ahead of any walk error text.
				if(!dataFlag64){   //未获取到64位的数据
					state = 0;
					stateInfo.insert(0, "获取64位数据失败，使用32位数据计算\n");
				}
			}
			
			pubDatas.add(state+"");
			pubDatas.add(stateInfo.toString());
			// An empty trailing field completes the header row.
			pubDatas.add("");
			// Final order is header row, then a "details" row giving the row count (only when
			// there are data rows), then one row per port.
			if(pubDatasList.size() > 0)
				pubDatasList.add(0, Arrays.asList("details",pubDatasList.size()+""));
			pubDatasList.add(0, pubDatas);
			
			if(pubDatasList != null && pubDatasList.size() > 0){
				try{
					logger.debug("switchDetection : "+Json.toJson(pubDatasList, JsonFormat.tidy()));
					// Alarm judgement runs on the list before it is serialised to CSV text and
					// queued as detection data; a failure in either is logged and does not reach
					// the outer catch.
					Common.alarmJudgement(pubDatasList);
					Common.addDeteData(CSVUtils.csvFilePrinter(pubDatasList, Constants.COMMON_TEXT_CODING));
					logger.debug("监测数据以 CSV格式 保存完成");
				} catch(Exception e){
					logger.error("监测数据以 CSV格式 保存异常",e);
				}
			}
			
		} catch (Exception e) {
			
			// Any other failure becomes an alarm record built from the setting, host, check type
			// and start time, with the exception message.
			String[] alarm = Common.alarmExceptionInfo(info.getId(), hostIp, info.getCheckTypeName(), info.getProcessIden(), startTime, 1l,Constants.DETECTION_INFO_ALARM_WRONG, e.getMessage());
			Common.addAlarmData(alarm);
			logger.error("程序错误 未知",e);
		} finally {
			// Offline runs pass a latch and wait on it; active monitoring passes none, so nothing
			// is counted down.
			if(downLatch != null)//判断离线执行的情况,主动监测不需要进入该流程
				downLatch.countDown();
		}
	}
	
	
	/**
	 * Collects the non-empty column OIDs configured for a check type, in the map's iteration
	 * order; an unknown name or an empty map gives an empty list, never null.
	 */
	private List<String> getOidListByCheckTypeName(String checkTypeName){
		
		List<String> oidList = new ArrayList<String>();
		
		Map<Integer, TableColumnsModel> CloumnsMap = Common.getTableMap().get(checkTypeName);
		if(CloumnsMap != null && CloumnsMap.size() > 0){
			Iterator<Entry<Integer, TableColumnsModel>> entryIte = CloumnsMap.entrySet().iterator();
			
			while(entryIte.hasNext()){
				Entry<Integer, TableColumnsModel> cloumnEntry = entryIte.next();
				String oid = cloumnEntry.getValue().getOid();
				if(StringUtils.isNotEmpty(oid))
					oidList.add(oid);
			}
			
			return oidList;
		} else {
			return oidList;
		}
	}
	
	
	
	
	
	/**
	 * @param snmpDateList   SNMP4J 采集的数据，将其中的32位的值替换成 64位的值
	 * @param checkTypeName  监测类型名称
	 * @param rootOid 交换机接口MIB库 rootOid
	 * @param oldMap  原来采集的 32位的值
	 * @param keyMap 需要替换的字段
	 * @param subMap 更新的值集合
	 */
	private void replaceValueByKeyMapForListData(List<List<String>> snmpDateList,String checkTypeName,String rootOid,List<Map<String,String>> oldMap,Map<String,String> keyMap , Map<String, Map<String,String>> subMap){
		// Does nothing without a replacement map. The logging blocks before and after only print
		// the maps; the replacement happens in the loop over keyMap.
		if(keyMap != null && keyMap.size() > 0){
			
			logger.info(hostIp+"-"+"开始进行64位数据和32位数据的替换");
			logger.info(hostIp+"-"+"替换前32的数据");
			if(oldMap != null && oldMap.size()>0)
			for(Map<String,String> tmpMa:oldMap){
				Iterator<Entry<String, String>> oi = tmpMa.entrySet().iterator();
				
				while(oi.hasNext()){
					Entry<String, String> en2 = oi.next();
					logger.info(hostIp+"-"+"替换前32的值："+en2.getKey()+":"+en2.getValue());
				}
				logger.info("======"+hostIp+"=====");
			}
			
			logger.info(hostIp+"-"+"替换前64的数据");
			
			Iterator<Entry<String, Map<String,String>>> oiSum = subMap.entrySet().iterator();
			while(oiSum != null && oiSum.hasNext()){
				Entry<String, Map<String, String>> oi = oiSum.next();
				Map<String, String> mapTmp = oi.getValue();
				
				Iterator<Entry<String, String>> oi2 = mapTmp.entrySet().iterator();
				logger.info("key:"+oi.getKey()+"---");
				while(oi2.hasNext()){
					Entry<String, String> en2 = oi2.next();
					logger.info(hostIp+"-"+"替换前64的值："+en2.getKey()+":"+en2.getValue());
				}
				logger.info("======"+hostIp+"=====");
			}
			
			// Column metadata for the interface table is keyed by 1-based column number; the
			// matching number decides which row position (showNum - 1) gets the new value.
			Map<Integer, TableColumnsModel> columnsMap = Common.getTableMap().get(checkTypeName);
			Iterator<Entry<String, String>> entryIte = keyMap.entrySet().iterator();
			
			Iterator<Entry<Integer, TableColumnsModel>> tcIte = null;
			while(entryIte.hasNext()){
				Entry<String, String> oidToNewOidEntry = entryIte.next();
				String oldOid = oidToNewOidEntry.getKey();
				String newOid = oidToNewOidEntry.getValue();
				
				tcIte = columnsMap.entrySet().iterator();
				logger.info(hostIp+"-"+"tcIte:"+tcIte+"(switchport对应的metadata表的信息)");
				int showNum = 0;
				// Finds the first column whose OID equals the OID being replaced; showNum stays 0
				// when no column matches.
				while(tcIte.hasNext()){
					Entry<Integer, TableColumnsModel> elem = tcIte.next();
					if(elem != null && elem.getValue() != null && elem.getValue().getOid() != null &&  elem.getValue().getOid().equals(oldOid)){
						showNum = elem.getKey();
						break;
					}
				}
				
				for(int i=0; i< snmpDateList.size();i++){
					// Row i of the list and map i of oldMap describe the same port, so only
					// indexes present in both are processed.
					if(oldMap.size() > i){
						Map<String,String> tmpMap = oldMap.get(i);
						
						// The port index is read from the map entry stored under rootOid + ".1"
						// and used as the key into subMap.
						String ifIndex = tmpMap.get(new StringBuilder(String.valueOf(rootOid)).append(".1").toString());
						
						logger.info("转换Unsigned前端口index ："+ifIndex);
						
						//转换Unsigned的值
						try{
							// A negative index is passed through MathUtil.getUnsignedIntt before
							// lookup; a parse failure is logged and the original string is used.
							if(StringUtils.isNotBlank(ifIndex) && Integer.valueOf(ifIndex.trim())<0){
								String ifIndexTmp = "";
								ifIndexTmp = new StringBuilder(String.valueOf(MathUtil.getUnsignedIntt(Integer.valueOf(ifIndex.trim())))).toString();
								ifIndex = ifIndexTmp;
								logger.info("转换Unsigned后端口index："+ifIndex);
							}
						} catch(Exception e) {
							logger.error("Transform the Unsigned port index ："+ ifIndex+ " exception",e);
						}
						
						
						List<String> snmpData = snmpDateList.get(i);
						// Ports with no extended-table entry keep their 32-bit values; that mix is
						// why the rate code falls back to the other modulus.
						Map<String,String> tmpSubMap = subMap.get(ifIndex);
						if(tmpSubMap != null && tmpSubMap.size() > 0){
							String newVal = tmpSubMap.get(newOid);
							snmpData.remove(showNum-1);
							snmpData.add(showNum-1,newVal);
							
							// The map entry is overwritten as well, because the rate loop in run
							// reads counters from these maps, not from the row lists.
							tmpMap.put(oldOid, newVal);
							
							logger.info(hostIp+"-"+ifIndex+"-"+"替换过程中的值："+oldOid+":"+newVal);
						} else {
							logger.info("端口："+ifIndex+"在64位数据里无对应值");
						}
					}
				}
				
			}
			
			for(Map<String,String> tmpMa:oldMap){
				Iterator<Entry<String, String>> oi = tmpMa.entrySet().iterator();
				while(oi.hasNext()){
					Entry<String, String> en2 = oi.next();
					logger.info(hostIp+"-"+"替换后的值oldOid:newValue："+en2.getKey()+":"+en2.getValue());
				}
				logger.info("======"+hostIp+"替换后"+"=====");
			}
		}
		
	}
	private void pl(Object obj){
		System.out.println(obj == null ? null : obj.toString());
	}
	
	
	private void replaceValueByKeyMap(List<Map<String,String>> oldMap, Map<String,String> keyMap , Map<String, Map<String,String>> subMap,String rootOid){
		if(keyMap != null && keyMap.size() > 0){
			Iterator<Entry<String, String>> entryIte = keyMap.entrySet().iterator();
			
			while(entryIte.hasNext()){
				Entry<String, String> oidToNewOidEntry = entryIte.next();
				String oldOid = oidToNewOidEntry.getKey();
				String newOid = oidToNewOidEntry.getValue();
				
				for(Map<String, String> tmpMap : oldMap){
					String ifIndex = tmpMap.get(new StringBuilder(String.valueOf(rootOid)).append(".1").toString());
					Map<String,String> tmpSubMap = subMap.get(ifIndex);
					if(tmpSubMap != null && tmpSubMap.size() > 0){
						String newVal = tmpSubMap.get(newOid);
						tmpMap.put(oldOid, newVal);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Stand-alone run: initialises the connection pool, DAO and shared configuration, takes the
	 * first active setting of the switch check type, and submits one instance to Common.service
	 * for a fixed host.
	 */
	public static void main(String [] args){
		CommonDao dao = null;
		try{
			BoneCPPool.initPool();
			dao = new CommonDao();
			CommonService commonService = new CommonService(dao);
			new ThreadService();
			new InitServerThread().initCommonInfo(dao);
			Long startTimeTmp = Calendar.getInstance().getTimeInMillis();
			List<SetInfo> setList = commonService.getDrivingSetInfo(Constants.DETEC_SWITCH_STR);
			System.out.println("检查主动监测类别："+Constants.DETEC_SWITCH_STR+ " 关联监测设置："+ (setList==null?0:setList.size())+"个");
			SetInfo si = null;
			if(setList != null && setList.size() >0){
				Iterator<SetInfo> setIte = setList.iterator();
				if(setIte.hasNext()){
					si = setIte.next();
				}
			}
			
			// The four-argument constructor leaves no latch, so nothing waits on the submitted
			// task; the DAO is closed in finally right after submission, not after the task ends.
			Common.service.submit(new SwitchPortThread("254", "10.0.6.254", si , startTimeTmp));
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(dao!= null){
				dao.close();
				dao = null;
			}
		}
	}
	
	
	/**
	 * SNMP 访问一次 交换机 端口信息
	 * @param snmpDatasList  SNMP4J 取到的值
	 * @param oids  需要取OID值
	 * @param rootOid  端口的Oid的原始oid
	 * @param stateInfo  访问结果状态 
	 * @param version SNMP的版本号
	 * @param retries  失败重访问次数
	 * @param timeout 访问超时间
	 * @param state 状态
	 * @return List<Map<String,String>>  该端口取到每个Oid的值
	 */
	public List<Map<String,String>>  detectionSwitchDataOnce(List<List<String>> snmpDatasList,List<String> oids,String rootOid,StringBuffer stateInfo,int version, int retries, int timeout,int state){
		// The caller gets the per-row OID maps as the return value, and any walk error text
		// through stateInfo.
		List<Map<String,String>>  snmpDatas = new LinkedList<Map<String,String>>();
		try {
			snmpDatasList = resoveVersion(snmpDatas,oids,rootOid,version,retries,timeout,stateInfo);
			
			state = 1;
		} catch (Exception e) {
			state = -1;
			stateInfo.append(e.getMessage());
			logger.error((version == 3 ? "version3" : "version2c") +" GET failed",e);
		}
		return snmpDatas;
	}
		
	
	/**
	 * 获取SNMP 返回的结果
	 * @param datasMapList  SNMP4J 取到的值
	 * @param oids  需要取OID值
	 * @param oid  端口的Oid的原始oid
	 * @param version SNMP的版本号
	 * @param retries  失败重访问次数
	 * @param timeout 访问超时间
	 * @param stateInfo  访问结果状态 
	 * @return List<List<String>>  该端口取到每个Oid的值
	 * @throws Exception
	 */
	private List<List<String>> resoveVersion(List<Map<String,String>>  datasMapList,List<String> oids,String oid,int version, int retries, int timeout,StringBuffer stateInfo) throws Exception{  
		List<List<String>> snmpDatasList = new LinkedList<List<String>>();  
		logger.debug("SNMP4J 》》》》" + oid+" " + hostIp + " " + port+" ****** "+retries+" "+timeout+" "+version);
		// SNMP4JUtils.snmpTree fills datasMapList with one OID-to-value map per table row; the
		// community string and port come from constants and this thread's fields.
		SNMP4JUtils.snmpTree(datasMapList, oids, oid, hostIp,String.valueOf(port), Constants.SNMP_COMMUNITY, retries, timeout, version);
		// Row layout follows the columns of info's check type whatever root OID was walked; with
		// no columns or no data, an empty list is returned.
		Map<Integer, TableColumnsModel> cloumnsList = Common.getTableMap().get(info.getCheckTypeName());
		if(cloumnsList != null && cloumnsList.size() >0 ){
			if(datasMapList != null && datasMapList.size() >0 ){
				for(Map<String,String> datasMap : datasMapList){
					List<String> snmpDatas = new LinkedList<String>();
					// Columns are looked up by number from 1 to the map size, so column numbers
					// must run without gaps from 1; OIDs missing from a row's map are stored as
					// null.
					for(int i=1; i<=cloumnsList.size(); i++){//按字段顺序放入监测数据
						TableColumnsModel cloumn = cloumnsList.get(i);
						String oid0 = cloumn.getOid();
						snmpDatas.add(datasMap.get(oid0));
						
						if(oid0.equals(new StringBuilder(String.valueOf(oid)).append(".1").toString())){
						}
					}
					snmpDatasList.add(snmpDatas);
				}
				return snmpDatasList;
			}
		}
		return snmpDatasList;
	}
	
	
	/**
	 * 获取SNMP ifXTable 返回的结果
	 * @param datasMapList  SNMP4J 取到的值
	 * @param oids  需要取OID值
	 * @param oid  端口的Oid的原始oid
	 * @param version SNMP的版本号
	 * @param retries  失败重访问次数
	 * @param timeout 访问超时间
	 * @param stateInfo  访问结果状态 
	 * @throws Exception
	 */
	private void resoveIfXTabVersion(Map<String,Map<String,String>> datasMapList,List<String> oids,String oid,int version, int retries, int timeout,StringBuffer stateInfo) throws Exception{  
		logger.debug("SNMP4J 》》》》" + oid+" " + hostIp + " " + port+" ****** "+retries+" "+timeout+" "+version);
		// Fills datasMapList with the extended-table values, keyed by port index as
		// replaceValueByKeyMapForListData expects; the method returns nothing, and failures come
		// out as the thrown exception.
		SNMP4JUtils.snmpIfXTabTree(datasMapList, oids, oid, hostIp,String.valueOf(port), Constants.SNMP_COMMUNITY, retries, timeout, version);
		
	}
	
	
	/**
	 * 封装传给监测程序的主体数据
	 * @param times
	 * @param stateInfo
	 * @param state
	 * @param snmpDatas2
	 * @return
	 * @throws Exception 
	 */
	private List<List<String>> datasBody(int times,String stateInfo,int state,List<List<String>> snmpDatas2) throws Exception{
		logger.debug("监测数据主体拼写 state "+state+" size"+ ((snmpDatas2 == null)?-1:snmpDatas2.size()));
		if (snmpDatas2 != null && snmpDatas2.size() != 0) {
			for (List<String> snmpDatas : snmpDatas2) {
				String[] datas0 = new String[]{};
				datas0 = snmpDatas.toArray(datas0);
				String[] pArray = Common.getAlarmState(Common.getAlarmInfoMap().get(info.getId()+""),
						datas0);
				if (pArray == null || pArray.length == 0) {
					snmpDatas.add(0, "");
					snmpDatas.add(1, "");
					snmpDatas.add(2, "");
				}else {
					state = 0;
					snmpDatas.add(0, pArray == null ? "" : pArray[0]);
					snmpDatas.add(1, pArray == null ? "" : pArray[1]);
					snmpDatas.add(2, pArray == null ? "" : pArray[2]);
					
					stateInfo = stateInfo+Common.getStateInfo(info.getCheckTypeName(),Common.getAlarmInfoMap().get(info.getId()+""),datas0);
					logger.debug("swtich stateInfo : "+stateInfo);
				}
				if(logger.isDebugEnabled()){
					logger.debug(String.format("snmpData : %s , stateInfo : %s ", Json.toJson(snmpDatas,JsonFormat.tidy()),Json.toJson(stateInfo,JsonFormat.tidy())));
				}
			} 
			return snmpDatas2;
		} else {
			return snmpDatas2;
		}
		
	}
	
	
}
