/*
 * Parses a batch of alarm records through CommonService.resoveAlarms on one database connection.
 * It then marks cached detection warnings as invalid when their seq_id is no longer in their set's
 * valid list. call() walks the list handed in by the manager and removes each record once handled,
 * so only unprocessed records remain in it. An interrupt, such as Future.cancel(true), ends the
 * loop after the current record. updateDetectWarningDataValid runs afterwards on the same dao,
 * which call() closes in its finally block.
 */
package com.obretia.server.thread.alarmData;

import com.obretia.server.common.Common;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 告警数据解析执行类
 * </pre>
 * 
 */
public class AlarmDataResoveThread implements Callable<Object> {
	private Logger logger = Logger.getLogger(AlarmDataResoveThread.class);
	/**
	 * Set when parsing is interrupted; the loop checks it before each record.
	 */
	volatile boolean stop = false;
	private String name;
	/**
	 * The list shared with the manager; call() removes entries from it as they are handled.
	 */
	private LinkedList<String[]> adList;

	/**
	 * 告警数据解析执行类
	 * 
	 * @param name
	 *            THreadName
	 * @param adList
	 *            需要解析的数据集
	 */
	public AlarmDataResoveThread(String name, LinkedList<String[]> adList) {
		this.name = name;
		this.adList = adList;
	}

	/**
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Object call() {
		Thread.currentThread().setName(name);
		// Returns before any database connection is opened.
		if (adList == null || adList.size() == 0) {
			return null;
		}

		logger.debug(" 解析数量 " + adList.size());

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		CommonDao dao = null;
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			int totalCount = adList.size();
			long sTime = System.currentTimeMillis();

			logger.debug("缓存告警数据 " + totalCount + "条，解析开始");

			Iterator<String[]> adIte = adList.iterator();
			while (adIte.hasNext() && stop == false) {
				String[] alarms = adIte.next();
				try {
					if (alarms != null && alarms.length > 0) {
						String dateTime = null;
						// Field 5 is read as epoch milliseconds only for records with more than 6
						// fields. The formatted time feeds only the debug log below.
						if (alarms.length > 6) {
							// A non-numeric field 5 is logged for this record only; the run goes on
							// with the next record.
							dateTime = format.format(Long.parseLong(alarms[5]));
						}

						logger.debug("告警数据 监测时间》" + dateTime + "  "
								+ "内容》" + Arrays.toString(alarms));

						service.resoveAlarms(alarms);
					}

					// Removal comes after the record is handled, so a record cut short by
					// InterruptedException stays in the list.
					adIte.remove();
				} catch (InterruptedException e) {
					logger.error("Alarm data parsing threads are interrupted",
							e);
					// The record is kept in the list and the loop ends.
					stop = true;
				} catch (Exception e) {
					logger.error("Alarm record parse failed: " + Arrays.toString(alarms), e);
					// Other failures drop the record, so one bad entry cannot hold up the rest.
					adIte.remove();
				}

				// Also catches an interrupt that resoveAlarms did not raise as
				// InterruptedException.
				if (Thread.currentThread().isInterrupted()) {
					logger.info("告警数据解析线程 被中断");
					stop = true;
				}
			}

			// Runs even when the loop stopped early.
			updateDetectWarningDataValid(dao);

			long eTime = System.currentTimeMillis();
			long curTime = eTime - sTime;
			// Splits the elapsed milliseconds into minutes, seconds and millis; for example,
			// 125430 ms gives 2 min 5 s 430 ms.
			int m = (int) curTime / 1000 / 60;
			int s = (int) (curTime / 1000 % 60);
			int ms = (int) curTime % 1000;
			logger.debug(totalCount + "条，解析完成 耗时：" + m + "分 " + s + "秒 " + ms
					+ "毫秒");
		} catch (Exception e) {
			logger.error("Running exception", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}

			logger.debug("数据清理 解析完成");
		}

		return null;
	}

	/**
	 * 侦测值域告警数据 部分字段有效标记更新 seq_id是否有效
	 * 
	 * @param dao
	 */
	public void updateDetectWarningDataValid(CommonDao dao) throws Exception {
		// For each detection set, compares the seq_ids of its cached warnings with the set's valid
		// seq_id list. Ids no longer listed get valid=0, with one UPDATE per set, and all
		// statements run as one batch.
		CommonService service = new CommonService(dao);
		Map<String, String> detectSetSeqIdMap = service.getDetectSetInfo();
		Map<String, String[]> detectWarnDataSeqIdMap = service
				.getDetectSeq("detection_info_warning");
		Iterator detectWarnDateSeqIte = detectWarnDataSeqIdMap.entrySet()
				.iterator();
		String invalidSeqIds = "";
		String[] seqIds;
		List<String> sqls = new ArrayList<String>();
		while (detectWarnDateSeqIte.hasNext()) {
			invalidSeqIds = "";
			Map.Entry en = (Map.Entry) detectWarnDateSeqIte.next();
			String setId = (String) en.getKey();
			String seqIdsValid = detectSetSeqIdMap.get(setId); // 该组数据有效
																// seqIds
			if (seqIdsValid != null && isNumeric(setId)) {
				// Wrapping the list in commas makes contains match whole ids. With a valid list of
				// "3,15", ",5," is not found in ",3,15,", though a plain "5" would match. Example:
				// cached {"3","4","15"} gives invalidSeqIds "4".
				seqIdsValid = "," + seqIdsValid + ",";
				seqIds = (String[]) en.getValue(); // 该组缓存告警数据 有效
													// valid=1时的seqIds
				for (String seqIdTmp : seqIds) {
					// Only numeric ids are kept because they are concatenated into the SQL text;
					// setId was checked the same way above.
					if (seqIdTmp != null
							&& !"".equals(seqIdTmp)
							&& isNumeric(seqIdTmp)
							&& !seqIdsValid.contains("," + seqIdTmp + ",")) {
						invalidSeqIds += seqIdTmp + ",";
					}
				}
				// Drops the trailing comma. Sets with no invalid id add no statement.
				if (invalidSeqIds.endsWith(",")) {
					invalidSeqIds = invalidSeqIds.substring(0,
							invalidSeqIds.length() - 1);

					sqls.add("update detection_info_warning t set valid=0 where t.valid=1  and t.detection_set_info_id="
							+ setId + " and t.seq_id in (" + invalidSeqIds + ")");
				}
			}
		}

		// Called even when sqls is empty.
		dao.dbUpdateByBatch(sqls);
	}

	/**
	 * True when the trimmed value parses as a long, which allows a leading sign. Values beyond the
	 * long range return false.
	 */
	private static boolean isNumeric(String value) {
		if (value == null) {
			return false;
		}
		try {
			Long.parseLong(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 告警数据解析测试入口
	 */
	public static void main(String[] args) {
		// check table info
		CommonDao dao = null;
		// Fills the Common caches through CommonService, then parses one sample record split on
		// "$@$" and prints the elapsed milliseconds.
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			service.updateCheckTableInfo(Common.getInsertTable(), null);
			service.updateTableColumnsMap(Common.getTableMap(), null);
			service.updateSimpleNodeByUUID(null);
			service.updateSeqIdByNodeIp(Common.getIpSeqIdMap(), null);
			service.updateAlarmInfo(Common.getAlarmInfoMap(), null);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
		long l = Calendar.getInstance().getTimeInMillis();
		LinkedList<String[]> adList = new LinkedList<String[]>();
		adList.add(("141$@$143$@$cpu$@$detection288$@$1364280094312$@$1364280094312$@$1$@$0$@$总的使用率(%)12.5%大于告警值1%  不正常；")
				.split("\\$@\\$"));
		Future<?> future = Common.service.submit(new AlarmDataResoveThread("", adList));
		try {
			future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// Shuts down the shared executor once the sample parse has finished.
		Common.service.shutdown();
		System.out.println(Calendar.getInstance().getTimeInMillis() - l);
	}
}
