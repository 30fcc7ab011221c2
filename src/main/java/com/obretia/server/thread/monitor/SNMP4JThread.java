/*
 * Runs one SNMP check against a host and queues the result as CSV. run collects the column OIDs
 * for the check type and has resoveVersion walk the subtree under the type's root OID through
 * SNMP4JUtils.snmpTree, reordering each returned row by column index. It then builds a header row,
 * optionally followed by a "details" marker and the data rows, and passes that list to
 * Common.alarmJudgement and then, as CSV, to Common.addDeteData. A failed walk is recorded as
 * state -1 with its message; any other exception becomes an alarm record instead, and the latch,
 * when present, is counted down in every case.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.SNMP4JUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;

public class SNMP4JThread implements Runnable {
	
	private Logger logger = Logger.getLogger(SNMP4JThread.class);
	
	/**
	 * 监控开始时间，构造方法配置赋予
	 */
	private Long startTime = Calendar.getInstance().getTimeInMillis();
	
	/**
	 * 线程名称
	 */
	private String name;
	
	/**
	 * 端口
	 */
	private int port = Constants.SNMP_CLIENT_PORT;
	
	/**
	 * 监测配置信息 构造方法配置赋予
	 */
	private SetInfo info;
	
	/**
	 * Target address; it also names the thread and is the key for the host ID and SNMP version
	 * lookups.
	 */
	private String hostIp;
	
	private CountDownLatch downLatch;
	
	/**
	 * 构造函数
	 * @param name
	 * @param hostIp
	 * @param info
	 * @param time
	 * @param downLatch
	 */
	public SNMP4JThread(String name, String hostIp, SetInfo info, Long time, CountDownLatch downLatch) {
		this.name = name;
		this.hostIp = hostIp;
		this.info = info;
		this.startTime = time;
		this.downLatch = downLatch;
	}
	
	/**
	 * 构造函数
	 * @param name
	 * @param hostIp
	 * @param info
	 * @param time
	 */
	public SNMP4JThread(String name,  String hostIp, SetInfo info, Long time) {
		this.name = name;
		this.hostIp = hostIp;
		this.info = info;
		this.startTime = time;
		this.downLatch = downLatch;
	}
	
	@Override
	public void run() {
		
		Thread.currentThread().setName(name+" "+hostIp);
		
		try {
			logger.debug("json setinfo:"+JSONObject.fromObject(info).toString());
			
			// Keyed by column index; resoveVersion later reads keys 1 to size, so the keys must
			// run without gaps from 1.
			Map<Integer, TableColumnsModel> CloumnsMap = Common.getTableMap().get(info.getCheckTypeName());
		
			logger.debug("table CloumnsMap:"+(CloumnsMap == null ? -1 : CloumnsMap.size()));
			
			List<String> oidList = new LinkedList<String>();
			
			if (CloumnsMap != null && CloumnsMap.size() > 0) {
				// OIDs are gathered in map iteration order, and empty OIDs are skipped, so this
				// list need not match the column order used for the output rows.
				Iterator<Map.Entry<Integer, TableColumnsModel>> entryIte = CloumnsMap.entrySet().iterator();
				
				while(entryIte.hasNext()) {
					Map.Entry<Integer, TableColumnsModel> cloumnEntry = entryIte.next();
					String oid = cloumnEntry.getValue().getOid();
					if (StringUtils.isNotEmpty(oid)) {
						oidList.add(oid);
					}
				}
			}
			
			logger.debug("table CloumnsMap:"+Arrays.toString(oidList.toArray()));
			
			int snmpVer = Common.getSnmpVerByUUID(Common.getIpSeqIdMap().get(hostIp));
				
			
			int times = info.getCheckMaxTimes() == null ? 3 : info.getCheckMaxTimes().intValue();
				
			// The configured timeout is in seconds and is sent on in milliseconds: a value of 5
			// gives 5000, and no value gives 10000.
			int timeout = info.getCheckOutTime() == null ? 10000 : info.getCheckOutTime().intValue()*1000;
			
			int state = -1;//监测结果，异常-1，成功1
			
			List<Map<String,String>> snmpDatas = new LinkedList<Map<String,String>>();
			StringBuffer stateInfo = new StringBuffer();
			List<List<String>> snmpDatasList = null;
			
			try {
				
				// A missing root-table entry throws inside this try, so it is reported as a failed
				// check (state -1) rather than as an alarm.
				String rootOid = Common.getInsertTable().get(info.getCheckTypeName()).getOid();
			
				logger.debug("rootOid "+rootOid);
				
				snmpDatasList = resoveVersion(snmpDatas, oidList, rootOid, snmpVer, 
						times, timeout, stateInfo);
				
				// Reached only when the walk and row building finish without throwing.
				state = 1;
			} catch (Exception e) {
				
				state = -1;
				
				stateInfo.append(e.getMessage());
				
				logger.error((snmpVer == SnmpConstants.version3 ? "version3" : "version2c") + " GET failure", e);
				
			} 
		
			List<String> pubDatas = new ArrayList<String>();
			
			pubDatas.add(Common.getIpSeqIdMap().get(hostIp)+"");//主机表ID(唯一标识) -- host.id
			pubDatas.add(info.getId()+"");							//监控配置表ID  for crud -- setinfo.id
			pubDatas.add(info.getCheckTypeName());						//监控检测类型 -- setinfo.checkTypeName
			pubDatas.add(info.getProcessIden());									// 进程标识
			pubDatas.add(startTime+"");							//监控开始时间
			// The timeout is stored in milliseconds, the same value that was passed to the walk.
			pubDatas.add(timeout+"");									//超时时间
			
			Calendar endTime = Calendar.getInstance();
			pubDatas.add(endTime.getTimeInMillis()+"");			//结束时间 ，主要用于生成图表
			pubDatas.add(times+"");									//检测次数
			
			//下一次监测时间
			Calendar nextTime = Calendar.getInstance();
			// A null gap throws here, outside the inner try, and so turns the whole check into an
			// alarm record.
			nextTime.add(Calendar.MINUTE, info.getCheckGap().intValue());
			pubDatas.add(nextTime.getTimeInMillis()+"");
			
			List<List<String>> pubDatasList = new ArrayList<List<String>>();
			
			// On failure the list stays empty, so only the header row is written.
			if (state != -1) {
				pubDatasList = snmpDatasList;
			} 
			
			pubDatas.add(state+"");
			pubDatas.add(stateInfo.toString());
			pubDatas.add("");
			
			if (pubDatasList.size() > 0) {
				// The count is taken before the marker is inserted, so it counts only data rows:
				// three rows give header, ["details","3"], then the three rows.
				pubDatasList.add(0, Arrays.asList(new String[]{"details",pubDatasList.size()+""}));//分隔标示数据
			}
			pubDatasList.add(0, pubDatas);
			
			if(pubDatasList != null && pubDatasList.size() > 0) {
				try{
					// The alarm judgement runs on the assembled list before it is serialized.
					Common.alarmJudgement(pubDatasList);
					
					Common.addDeteData(CSVUtils.csvFilePrinter(pubDatasList, Constants.COMMON_TEXT_CODING));
					
					logger.debug("监测数据以 CSV格式 保存完成");
				}catch(Exception e){
					logger.error("Monitoring data to save exceptions in CSV format",e);
				}
			}
		}catch(Exception e) {
			String[] alarm = com.obretia.server.common.Common.alarmExceptionInfo(info.getId(), hostIp, info.getCheckTypeName(), 
				info.getProcessIden(), startTime, 1L, Constants.DETECTION_INFO_ALARM_WRONG, e.getMessage());
			// 配置错误信息
			com.obretia.server.common.Common.addAlarmData(alarm);
			
			logger.error("Program unknown error ",e);
		} finally {
			if (downLatch != null) {
				downLatch.countDown();
			}
		}
	}
	
	/**
	 * snmpTree fills datasMapList with one map per table row, and each map is read by column OID.
	 * Each map becomes a list ordered by column index, and a column whose OID is absent from a row
	 * yields null. With no columns or no rows, an empty list is returned.
	 */
	private List<List<String>> resoveVersion(List<Map<String, String>> datasMapList,  List<String> oids,
			String oid, int version, int times, int timeout, StringBuffer stateInfo) throws Exception {
		List<List<String>> snmpDatasList = new LinkedList<List<String>>();
		
		logger.debug("SNMP4J 》》》》" + oid + " " + hostIp + " " + port + " " + Constants.SNMP_COMMUNITY + " " +
				times + " " + timeout + " " + version);
		SNMP4JUtils.snmpTree(datasMapList, oids, oid, hostIp, 
				port + "", Constants.SNMP_COMMUNITY, times, timeout, version, info.getCheckTypeName());
		
		logger.debug("datasMapList size " + datasMapList.size());
		
		Map<Integer, TableColumnsModel> cloumnsList = Common.getTableMap().get(
				info.getCheckTypeName());
		
		logger.debug(info.getCheckTypeName() + " cloumnsList size " + (cloumnsList == null ? -1 : cloumnsList.size()));
		
		if (cloumnsList != null && cloumnsList.size() > 0
				&& datasMapList != null && datasMapList.size() > 0) {
			
			//列表顺序
			//自定义列表顺序
			for (Map<String, String> datasMap : datasMapList) {// 行
				List<String> snmpDatas = new LinkedList<String>();
				// Iterates over index values rather than entries to impose column order; a gap in
				// the keys gives a null column and a NullPointerException that propagates to run.
				for (int i = 1; i <= cloumnsList.size(); i++) {// 列
					TableColumnsModel cloumn = cloumnsList.get(i);
					String oid0 = cloumn.getOid();
					snmpDatas.add(datasMap.get(oid0));
				}
				
				snmpDatasList.add(snmpDatas);
			}
		} 
		
		return snmpDatasList;
	}
	
	/**
	 * Puts three cells in front of every row: the alarm IDs, levels and thresholds from
	 * Common.getAlarmState, or three empty strings when nothing matches. The rows must accept
	 * insertion at index 0, as the LinkedLists built by resoveVersion do.
	 */
	private List<List<String>> datasBody(
			int times, String stateInfo, int state,
			List<List<String>> snmpDatas2) throws Exception {
		
		logger.debug("监测数据主体拼写 state "+state+" size" + (snmpDatas2 == null ? -1 : snmpDatas2.size()));
		
		if (snmpDatas2 != null && snmpDatas2.size() != 0) {
			//设置每行状态
			for (List<String> snmpDatas : snmpDatas2) {
				String[] datas0 = new String[0];
				datas0 = snmpDatas.toArray(datas0);
				
				String[] pArray = Common.getAlarmState(
						Common.getAlarmInfoMap().get(info.getId() + ""), datas0);
				if (pArray != null && pArray.length != 0) {
					state = 0;
					List<AlarmInfo> aiList = Common.getAlarmInfoMap().get(info.getId() + "");
					//存入数据库报警表对应id，报警级别，报警阀值
					snmpDatas.add(0, pArray == null ? "" : pArray[0]);//报警表ID
					snmpDatas.add(1, pArray == null ? "" : pArray[1]);//报警级别
					snmpDatas.add(2, pArray == null ? "" : pArray[2]);//报警阀值
					
					// stateInfo and state are parameters, so these updates stay inside this
					// method; only the inserted cells reach the caller through the returned list.
					stateInfo += Common.getStateInfo(info.getCheckTypeName(), Common.getAlarmInfoMap().get(info.getId() + ""), datas0);
				} else {
					snmpDatas.add(0, "");
					snmpDatas.add(1, "");
					snmpDatas.add(2, "");
				}
			}
		}
		
		return snmpDatas2;
	}
	
	public static void main(String[] args) {
	}
}
