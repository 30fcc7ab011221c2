/*
 * Turns a queue of raw CSV monitoring records into database rows, one batch at a time. call()
 * parses each byte array with CSVUtils and picks the old or new parser by the width of the first
 * row. detecAddToList groups the parsed Object[] records by check type, set id and seq id. Every
 * BATCH_RESOVE_COUNT records, on stop, or at the last record, judgeStateAndSave compares each
 * group with the newest stored rows to set alarm state, change times and email data (judgeState,
 * stateChange, judgeAndCollect), then queues and commits the inserts per check type and writes
 * failed records back to error files. After the loop, updateDetectDataValid marks
 * detection_info_new rows invalid when their seq id is no longer listed for their set; the batch
 * lists and the warning statement are instance fields shared by these methods and reset for each
 * batch.
 */
package com.obretia.server.thread.detecData;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.EmailInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.thread.socket.SSLClient;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.StringUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 监测数据解析,入库线程类
 */
public class NewDetecDataResoveThread implements Callable<Object> {

	Logger logger = Logger.getLogger(NewDetecDataResoveThread.class);

	// 线程中断标记
	volatile boolean stop = false;
	// 线程名
	private String name;
	// 监测数据文件数据集合
	private LinkedList<byte[]> dsbList;

	/**
	 * Formats the check time shown in alarm emails built by stateChange; the pattern comes from
	 * Constants.COMMON_DATE_FORMAT.
	 */
	private SimpleDateFormat format2 = new SimpleDateFormat(
			Constants.COMMON_DATE_FORMAT);

	/**
	 * infoId and interval describe the id block last fetched by getSequenceId: ids infoId through
	 * infoId + interval - 1 are handed out locally before a new block is requested, and -1 means
	 * no block yet.
	 */
	private long infoId = -1l;
	/**
	 * Last id handed out by getSequenceId; judgeStateAndSave also overwrites it with the
	 * detection_info id computed for each record it saves and passes it to the detail, disk and
	 * net statements.
	 */
	private long currentId = -1l;
	private long interval = -1l;

	/**
	 * Number of stored rows attached to new records as recovery warnings in [26] during the
	 * current batch; logged by judgeStateAndSave and reset to zero after each batch.
	 */
	private int warnResumeNum = 0;

	/**
	 * Passed to service.saveToNew in mode 0 together with insertDataTonew.
	 */
	private PreparedStatement infoNewInsertStmt;

	/**
	 * Passed to service.saveToNew in mode 1 together with updateDataTonew.
	 */
	private PreparedStatement infoNewUpdateStmt;

	/**
	 * Newest record of each seq id that has no stored row yet; recreated before each batch and
	 * saved by saveToNew.
	 */
	private List<Object[]> insertDataTonew;

	/**
	 * Newest records that are later than their stored detection_info_new row, collected by
	 * judgeAndCollect; recreated before each batch.
	 */
	private List<Object[]> updateDataTonew;

	/**
	 * Prepared from DetectInfo.getChangeWarningInfoSql() before each batch; judgeAndCollect adds
	 * one entry per seq id whose newest state is 1, and the statement runs in the same transaction
	 * as the other batches of a check type.
	 */
	private PreparedStatement warnUpdateStmt;

	/**
	 * The list is consumed: call() removes each record as it is handled and clears the list after
	 * the loop.
	 */
	public NewDetecDataResoveThread(String name, LinkedList<byte[]> dsbList) {
		this.name = name;
		this.dsbList = dsbList;
	}

	@Override
	public Object call() {
		// The start time in the name tells runs apart in the logs.
		Thread.currentThread().setName(name + "-" + System.currentTimeMillis());
		logger.info("配置文件设置批量入库监测数据条数："
				+ Constants.DETECTION_INFO_DATA_MAX_ROWS);
		// Declared outside the try so finally can close the batch statements and the connection
		// even when setup or parsing throws.
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			// An empty queue returns at once, but finally still closes the dao and, in insert
			// modes 1 and 3, sends the release signal.
			if (dsbList == null || dsbList.size() == 0) {
				logger.debug("缓存监测数据 为空，无需解析");
				return null;
			}
			
			// The port table is loaded once per run and passed to every parse call; its load time
			// is logged as step zero.
			long eNewTime = System.currentTimeMillis();
			
			// 获取当前所有节点的端口表
			Map<String, List<String>> allPortName = service.getAllPortName();
			
			long portTime = System.currentTimeMillis() - eNewTime;

			// Splits elapsed milliseconds into minutes, seconds and milliseconds for the log:
			// 125300 ms gives 2 min 5 s 300 ms.
			int portTimeM = (int) portTime / 1000 / 60;
			int portTimeS = (int) (portTime / 1000 % 60);
			int portTimeMS = (int) portTime % 1000;
			logger.info("第零步：获取端口表的所有数据，总耗时："+portTimeM + "分 "+ portTimeS + "秒 "+portTimeMS + "毫秒");

			logger.debug("缓存监测数据 " + dsbList.size() + "条，解析开始");
			// An explicit iterator lets each handled record be removed from the shared list during
			// the loop.
			Iterator<byte[]> dsbIte = dsbList.iterator();
			int totalCount = dsbList.size();
			int successCount = 0;
			int falseCount = 0;
			int zeroByteCount = 0;
			// count is the 1-based position in the whole list and decides when to flush;
			// resoveCount is the position within the current batch and restarts after each flush.
			// With a batch size of 100, flushes happen at count 100, 200 and so on, and at the
			// last record.
			int count = 1;
			int resoveCount = 1;
			int allResove = 0;
			int allSuccess = 0;
			int allFail = 0;
			int allZero = 0;

			// Grouping built by detecAddToList: each element is [checkType, setList...], each
			// setList is [setInfoId, seqList...], and each seqList is [seqId, List<Object[]>
			// records]; index 0 of every level holds its key.
			List<List<Object>> dataList = new LinkedList<List<Object>>();

			long sTime = System.currentTimeMillis();

			// stop is set on a thread interrupt, on an InterruptedException or when the iterator
			// reports concurrent modification; the current batch is still flushed below before the
			// loop ends.
			while (dsbIte.hasNext() && !stop) {
				byte[] dsb = null;
				try {
					dsb = dsbIte.next();
					if (dsb != null && dsb.length > 0) {
						// Only the first CSV row decides the format, but the whole row list goes
						// to the parser.
						List<String[]> strsList = CSVUtils.csvBytesParser(dsb,
								Constants.COMMON_TEXT_CODING);
						if (strsList != null && strsList.size() > 0) {
							Object[] detecInfo = null;
							String[] detailsStr = strsList.get(0);
							if (detailsStr != null) {
								// More than 12 fields uses resoveOldData, exactly 12 uses
								// resoveNewData, and fewer leaves detecInfo null, so the record is
								// counted as failed and written to an error file.
								if (detailsStr.length > 12) {
									logger.debug("旧格式数据");
									detecInfo = service.resoveOldData(strsList,
											allPortName);

								} else if (detailsStr.length < 12) {
									logger.debug("基本数据解析长度："
											+ detailsStr.length
											+ " 小于最小解析标准，不予解析；");
								} else {
									logger.debug("新格式数据");
									detecInfo = service.resoveNewData(strsList,
											allPortName);
								}
							}
							if (detecInfo != null) {
								successCount++;
								// Fills defaults for missing fields and places the record in the
								// type/set/seq grouping.
								detecAddToList(dataList, detecInfo);
							} else {
								falseCount++;
								// Each call yields a distinct file name in the current error
								// directory.
								String filePath = getFilePath();
								logger.error("Abnormal monitoring data format，file has been saved to "
										+ filePath);
								FileUtils.wirteBytesToFile(dsb, filePath);
							}
						}

					} else {
						// Null or empty arrays are counted separately and never saved.
						zeroByteCount++;
					}

					// A record whose parsing throws skips this removal; it is counted and saved to
					// an error file, and dropped by the clear after the loop.
					dsbIte.remove();

					// Checked after every record so that an interrupt ends the run at a record
					// boundary; the flush below still runs.
					if (Thread.currentThread().isInterrupted()) {
						logger.info("监测数据解析线程 被中断");
						stop=true;
					}

				} catch (InterruptedException e) {
					logger.error("Monitoring data parsing threads are interrupted", e);
					stop=true;
				} catch (ConcurrentModificationException e) {
					logger.debug("获取下一条监测数据 异常 停止本轮解析!", e);
					stop=true;
				} catch (Exception e) {
					logger.debug("一条监测数据解析失败!", e);
					// A parse that throws is counted as failed and its raw bytes are written to an
					// error file; the write has its own catch so a failed write does not end the
					// loop.
					falseCount++;
					if (dsb != null) {
						try {
							FileUtils.wirteBytesToFile(dsb, getFilePath());
						} catch (Exception ex) {
							logger.error("Saving the unparsable monitoring data to file failed", ex);
						}
					}
				}

				// Flushes when the batch is full, when stopping, or at the last record; count ==
				// totalCount covers a final partial batch, such as records 201 to 250 with a batch
				// size of 100.
				if (count % Constants.BATCH_RESOVE_COUNT == 0 || stop
						|| count == totalCount) {
					long resoveCurTime = System.currentTimeMillis();
					long resoveTime = resoveCurTime - sTime;
					int resoveTimeM = (int) resoveTime / 1000 / 60;
					int resoveTimeS = (int) (resoveTime / 1000 % 60);
					int resoveTimeMS = (int) resoveTime % 1000;
					logger.info("第一步：解析完毕，共:" + resoveCount + "条[成功:"
							+ successCount + "条,失败:" + falseCount + "条,空数据:"
							+ zeroByteCount + "条]" + " 总耗时："
							+ resoveTimeM + "分 " + resoveTimeS + "秒 " + resoveTimeMS
							+ "毫秒");
					// 批量进行数据入库
					insertDataTonew = new ArrayList<Object[]>();
					updateDataTonew = new ArrayList<Object[]>();
					// The previous batch's warning statement is closed before a fresh one is
					// prepared on the same connection.
					if (warnUpdateStmt != null) {
						warnUpdateStmt.close();
					}
					warnUpdateStmt = dao.getConn().prepareStatement(
							DetectInfo.getChangeWarningInfoSql());
					// Judges alarm state and saves the batch; the counters passed in cover this
					// batch only.
					judgeStateAndSave(dataList, sTime, resoveCount, successCount, falseCount,
							zeroByteCount, service, dao);

					// Cleared even when some check types were not saved (no detail table, or
					// saving disabled), so their records are dropped rather than carried into the
					// next batch.
					dataList.clear();
					// Batch counters are added to the run totals and reset; resoveCount restarts
					// at 0 and is raised to 1 just below.
					allResove += resoveCount;
					allSuccess += successCount;
					allFail += falseCount;
					allZero += zeroByteCount;
					warnResumeNum = 0;
					resoveCount = 0;
					successCount = 0;
					falseCount = 0;
					zeroByteCount = 0;
				}

				resoveCount++;
				count++;

			}

			// Also drops records never reached when the loop stopped early, so they are not parsed
			// in this run.
			dsbList.clear();
			
			// Validity is updated once per run, after all batches, on the same dao.
			long startUpdateTime = System.currentTimeMillis();
			// 遍历 所有 seqid 更新有效性
			updateDetectDataValid(dao);
			long updateCurTime = System.currentTimeMillis() - startUpdateTime;

			int updateCurTimeM = (int) updateCurTime / 1000 / 60;
			int updateCurTimeS = (int) (updateCurTime / 1000 % 60);
			int updateCurTimeMS = (int) updateCurTime % 1000;
			logger.info("第四步：更新监测数据有效性完毕，总耗时："
					+ updateCurTimeM + "分 " + updateCurTimeS + "秒 " + updateCurTimeMS
					+ "毫秒");
			
			long eTime = System.currentTimeMillis();
			long curTime = eTime - sTime;

			// The total is measured from the start of parsing, so it excludes the port table load.
			int m = (int) curTime / 1000 / 60;
			int s = (int) (curTime / 1000 % 60);
			int ms = (int) curTime % 1000;
			logger.info("第一到四步，整体解析批量入库监测数据全过程执行完毕，共:" + allResove + "条[成功:"
					+ allSuccess + "条,失败:" + allFail + "条,空数据:" + allZero
					+ "条]" + " 总耗时：" + m + "分 " + s + "秒 " + ms
					+ "毫秒");
		} catch (Exception e) {
			// An exception from setup, a flush or the validity update ends the run here; check
			// types already committed stay saved.
			logger.error("Running exception", e);
		} finally {
			// Closed here too because a flush may throw before the next batch would close it.
			if (warnUpdateStmt != null) {
				try {
					warnUpdateStmt.close();
				} catch (SQLException e) {
					logger.error("", e);
				}
				warnUpdateStmt = null;
			}
			if (dao != null) {
				// The batch statements are closed before the connection.
				dao.closeCommonBatchStatement();
				dao.closeDetailBatchStatement();
				dao.close();
				dao = null;
			}
			// In insert modes 1 and 3 the release signal is sent on every exit, including an empty
			// queue or a failure.
			if (Constants.DETECT_INSERT_MODE == 1
					|| Constants.DETECT_INSERT_MODE == 3) {
				// 向服务器发送 监测数据文件释放信号
				SSLClient.sengReleaseDetect();
			}
			logger.debug("数据清理 解析完成");
		}
		return null;
	}

	/**
	 * 判断告警状态并且保存
	 * @param dataList
	 * @param sTime
	 * @param resoveCount
	 * @param successCount
	 * @param falseCount
	 * @param zeroByteCount
	 * @param service
	 * @param dao
	 * @throws Exception
	 */
	public void judgeStateAndSave(List<List<Object>> dataList, long sTime, int resoveCount,
			int successCount, int falseCount, int zeroByteCount, CommonService service, CommonDao dao)
			throws Exception {
		// Two phases share this method, state judging over the whole batch and then saving per
		// check type, and each is timed and logged as a step.
		long resoveCurTime = System.currentTimeMillis();
		
		if (dataList != null && dataList.size() > 0) {
			// Index 0 of each type list is the type name, so set lists start at 1; the same holds
			// for seq lists inside a set list.
			for (List<Object> checkTypeList : dataList) {
				int checkTypeSize = checkTypeList.size();
				int j = checkTypeSize;
				for (int i = 1; i < j; i++) {
					List<Object> setIdList = (List<Object>) checkTypeList.get(i);
					String setId = (String) setIdList.get(0);
					
					List<Object[]> detectionInfoNewData = null;
					List<String> seqList = new ArrayList<String>();
					int setIdSize = setIdList.size();
					// 获取当前setinfoId,所有的检测数据seqId 最新的检测数据
					for(int h=1; h<setIdSize; h++){
						List<Object> seqIdList = (List<Object>) setIdList.get(h);
						String seqId = (String) seqIdList.get(0);
						seqList.add(seqId);
					}
					// One query per set fetches the newest stored row of every listed seq id;
					// getIndexObj then picks out the row for a single seq id.
					detectionInfoNewData = service.getDetectionInfoNewListBySet(setId, seqList);
					
					for (int ii=1; ii<setIdSize; ii++) {
						List<Object> seqIdList = (List<Object>) setIdList.get(ii);
						String seqId = (String) seqIdList.get(0);
						// 获取新的有效数据
						List<Object[]> allDeteInfo = (List<Object[]>) seqIdList.get(1);
						// 判断是否有有效数据
						if (allDeteInfo != null && allDeteInfo.size() > 0) {
							// 获取数据库里面最新的数据
							Object[] oldDetecInfo = null;
							if(detectionInfoNewData != null){
								oldDetecInfo = (Object[]) service.getIndexObj(seqList, seqId, detectionInfoNewData);
							}else{
								oldDetecInfo = null;
							}
							
							// A stored row means the seq id was saved before, and its state and
							// change time are the baseline for the new records.
							if (oldDetecInfo != null) {
								// With a single new record: if it is newer than the stored row,
								// stateChange compares the two; otherwise a non-1 state following
								// a stored state of 1 with level 99 attaches the stored row as a
								// recovery warning in [26].
								if (allDeteInfo.size() < 2) {
									Object[] newDetecInfo = allDeteInfo.get(0);
									int state = ((Integer) newDetecInfo[10])
											.intValue();
									if (((Long) oldDetecInfo[6]).longValue() < ((Long) newDetecInfo[6])
											.longValue()) {
										
										// 判断告警状态
										stateChange(newDetecInfo,
												oldDetecInfo);
										
									} else if (state != 1
											&& ((Integer) oldDetecInfo[10]).intValue() == 1
											&& ((Integer) oldDetecInfo[12])
													.intValue() == 99) {
										newDetecInfo[26] = oldDetecInfo;
										warnResumeNum++;
									}
								} else {
									
									// 根据时间排序
									Collections.sort(allDeteInfo,
											new Comparator<Object[]>() {

												@Override
												public int compare(
														Object[] o1,
														Object[] o2) {
													// Sorts ascending by check time [6] so that
													// judgeState walks the records oldest first.
													Long time1 = (Long) o1[6];
													Long time2 = (Long) o2[6];
													return time1 < time2 ? -1
															: 1;
												}

											});
									
									// 比较状态变更
									judgeState(allDeteInfo, oldDetecInfo);
								}
								
								// Runs in both cases and works on the last, newest record of the
								// list.
								judgeAndCollect(allDeteInfo,
										oldDetecInfo, updateDataTonew, service);
							} else if(allDeteInfo != null && allDeteInfo.size() > 0){//说明是首次入库 
								// 新增数据
								for(Object[] newInfo: allDeteInfo){
									// A first-time record keeps a change time it already has;
									// otherwise [22] takes the check time [6], or [4] when [6] is
									// null.
									if( newInfo[22] != null && (Long)newInfo[22] != -1l){
										continue;
									}else{
										newInfo[22] = newInfo[6] == null ? newInfo[4]:newInfo[6];//首次入库，变更时间取检测时间
									}
								}
								// one detection_info_new row per node and set: the newest record
								insertDataTonew.add(Collections.max(allDeteInfo, new Comparator<Object[]>() {
									public int compare(Object[] o1, Object[] o2) {
										return ((Long) o1[6]).compareTo((Long) o2[6]);
									}
								}));
							}
						}
					}
					// The fetched rows are released before the next set.
					if (detectionInfoNewData != null) {
						detectionInfoNewData.clear();
					}
					detectionInfoNewData = null;

				}
			}
		}
		
		long stateCurTime = System.currentTimeMillis();
		long stateCheckTime = stateCurTime - resoveCurTime;

		int stateCheckM = (int) stateCheckTime / 1000 / 60;
		int stateCheckS = (int) (stateCheckTime / 1000 % 60);
		int stateCheck = (int) stateCheckTime % 1000;
		logger.info("第二步：判断监测状态变更完毕（只针对解析成功的），共:" + resoveCount
				+ "条" + "  总耗时：" + stateCheckM + "分 " + stateCheckS
				+ "秒 " + stateCheck + "毫秒");
		logger.info("          第二步-1： 补录告警恢复告警信息："
				+ warnResumeNum + "条");

		// When saving is disabled only the judging runs; the caller still clears the batch, so its
		// records are not stored.
		if (Constants.FLAG_RESOVE_COMMIT_DB != 1) {
			String s = "file.resove.commitDB.flag 不为1,数据不可保存，请检查配置文件";
			logger.warn(s);
			return;
		}

		int failBatchInsert = 0;
		String failBatchInsertCheckType = "";
		if (dataList != null && dataList.size() > 0) {
			int infoCount = 0;
			int detailCount = 0;
			int sysinfoCount = 0;
			int warnningCount = 0;
			int statusChange = 0;
			int emailCount = 0;
			Map<String, List<String>> setInfoEmail = null;
			Map<String, List<String>> seqIdEmail = null;

			// 开启事务
			dao.setAutoCommit(false);
			// Raw bytes of every record queued for the current check type, kept so that a failed
			// commit can write them back to error files.
			LinkedList<byte[]> dsbBatchList = new LinkedList<byte[]>();
			// 遍历类别集合
			Iterator<List<Object>> iteDataList = dataList.iterator();
			while (iteDataList.hasNext()) {
				List<Object> checkTypeList = iteDataList.next();
				String checkType = (String) checkTypeList.get(0);
				int checkTypeRecordNum = 0;

				String insertDetailSql = null;
				List<String> fieldNames = new ArrayList<String>();

				// A check type without an entry in Common.getInsertTable() is skipped together
				// with all its records.
				String detailTableName = Common.getInsertTable().get(checkType) == null ? null
						: ((TableModel) Common.getInsertTable().get(checkType)).getTableName();

				if (detailTableName == null) {
					logger.error(checkType
							+ " the corresponding detailed table was not found and the data could not be stored");
					continue;
				}

				String seqId = null;
				// 检测类型中遍历监测设置项id
				Iterator checkIte = checkTypeList.iterator();
				// firstKey1 and firstKey2 skip the key at index 0 of the type and set lists; every
				// element, key included, is removed after it is visited, so the lists are emptied
				// as they are saved.
				boolean firstKey1 = true;
				while (checkIte.hasNext()) {
					if (!firstKey1) {
						List<Object> setIdList = (List<Object>) checkIte.next();
						String setInfoId = (String) setIdList.get(0);

						// 监测设置项id 中遍历seqId
						Iterator setIte = setIdList.iterator();
						boolean firstKey2 = true;
						while (setIte.hasNext()) {
							if (!firstKey2) {
								List<Object> seqIdList = (List<Object>) setIte
										.next();
								// seqId
								seqId = (String) seqIdList.get(0);

								// seqId 中遍历监测数据
								List<Object[]> detecDatas = (List<Object[]>) seqIdList
										.get(1);
								Iterator<Object[]> detecIte = detecDatas
										.iterator();

								// For each seq id, the latest positive change time [22] among
								// DETEC_NMSC_STR records is kept and written once as a state
								// change.
								long statusChangeTime = -1;
								while (detecIte.hasNext()) {
									Object[] temInfo = detecIte.next();
									// 转换为字节数据，入库失败时用于保存文件
									byte[] dsb = objectToString(temInfo);
									dsbBatchList.add(dsb);

									if (temInfo != null) {
										String checkTime = temInfo[6]
												.toString();
										String setId = temInfo[1].toString();
										String nodeId = temInfo[0].toString();
										// The detection_info id is derived from check time, seq id
										// and set id, so the same record always gets the same id;
										// it keys the info row and its detail, disk and net rows.
										String id = DetectInfo.computeId(
												checkTime, seqId, setId);
										currentId = Long.parseLong(id);
										service.addInfoStmt(currentId, temInfo);
										infoCount++;

										logger.debug(" detection_info表id:"
												+ currentId
												+ ",监测类别："
												+ checkType
												+ ",监测设置id："
												+ setInfoId
												+ ",seqId："
												+ seqId);

										// [17] marks a record that carries detail rows in [16].
										if ((Boolean) temInfo[17]) {
											List<Map<String, String>> details = (List<Map<String, String>>) temInfo[16];
											if (details != null
													&& details.size() > 0) {
												for (Map<String, String> tempMap : details) {

													// The insert statement and fieldNames are built once
													// per check type, from the keys of the first detail
													// map.
													if (insertDetailSql == null
															|| "".equals(insertDetailSql)) {
														insertDetailSql = createDetailSql(
																fieldNames,
																detailTableName,
																tempMap);
														logger.debug("监测设置id: "
																+ setInfoId
																+ " ,detail表插入语句:"
																+ insertDetailSql);
													}

													dao.setDetailVals(
															insertDetailSql,
															fieldNames,
															tempMap, currentId,
															detailTableName);
													checkTypeRecordNum++;
													detailCount++;
												}
											}
										}

										// For the system info type, disk rows from [24] and net
										// rows from [25] with more than 7 fields are queued under
										// the same info id.
										if (Constants.DETEC_SYSTEMINFO_STR
												.equalsIgnoreCase(checkType)) {
											List<String[]> diskInfoList = (List<String[]>) temInfo[24];
											List<String[]> netInfoList = (List<String[]>) temInfo[25];
											if (diskInfoList != null
													&& diskInfoList.size() > 0) {
												for (String[] temDiskInfo : diskInfoList) {
													if (temDiskInfo != null
															&& temDiskInfo.length > 7) {
														service.addDiskStmt(
																currentId,
																temDiskInfo);
														sysinfoCount++;
													}
												}
											}
											if (netInfoList != null
													&& netInfoList.size() > 0) {
												for (String[] temNetInfo : netInfoList) {
													if (temNetInfo != null
															&& temNetInfo.length > 7) {
														service.addNetStmt(
																currentId,
																temNetInfo);
														sysinfoCount++;
													}
												}
											}
										}

										// 告警信息插入
										if (((Integer) temInfo[10]).intValue() != 1
												|| ((Boolean) temInfo[21])
														.booleanValue()) {
											// A warning row is queued when state [10] is not 1 or
											// when stateChange flagged a change in [21].
											service.addWarningStmt(
													new StringBuilder(
															String.valueOf(currentId))
															.toString(),
													temInfo);
											warnningCount++;
										}

										// A stored row attached as a recovery warning is queued
										// under its own id taken from its [28].
										if (temInfo[26] != null) {
											Object[] warningInfo = (Object[]) temInfo[26];
											service.addWarningStmt(
													(String) warningInfo[28],
													warningInfo);
											warnningCount++;
										}

										// Emails are queued only when the feature flag is 1 and
										// the record has its email flag [20] set and an EmailInfo
										// in [23].
										if (Constants.flag_email != 1) {
											logger.info("邮件功能已关闭");
										} else if (((Boolean) temInfo[20])
												.booleanValue()) {
											// 从监测数据中获取邮件信息
											EmailInfo emailInfo = (EmailInfo) temInfo[23];
											if (emailInfo != null) {
												// 查询所有的邮件地址，每批次只查询一次
												if (setInfoEmail == null) {
													// The address maps are fetched once per call of this
													// method and reused for every check type.
													setInfoEmail = service
															.getDetecSetEmailListOf123();
												}
												if (seqIdEmail == null) {
													seqIdEmail = service
															.getDetecEmailListOf4();
												}

												if ((setInfoEmail == null || setInfoEmail
														.size() == 0)
														&& (seqIdEmail == null || seqIdEmail
																.size() == 0)) {
													logger.debug("未找到邮件地址！");
												} else {

													List<String> emailAddress = null;
													// Addresses for the set id take precedence; seq id
													// addresses are used only when the set has none.
													if (setInfoEmail != null) {
														emailAddress = setInfoEmail
																.get(setInfoId);
													}
													if (emailAddress == null) {
														emailAddress = seqIdEmail
																.get(seqId);
													}

													if (emailAddress != null
															&& emailAddress
																	.size() > 0) {
														for (String tempAddress : emailAddress) {
															if (StringUtils
																	.isNotEmpty(tempAddress)) {
																emailCount++;
																service.addEmailStmt(
																		emailInfo,
																		tempAddress);
															}
														}
													}
												}
											}
										}
										// Only records of the DETEC_NMSC_STR type feed the state
										// change time.
										if (checkType
												.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
											long temChangeTime = (Long) temInfo[22];
											if (temChangeTime > 0
													&& temChangeTime > statusChangeTime) {
												statusChangeTime = temChangeTime;
											}
										}
									}

									// Each record is removed once it is queued, which empties the
									// seq list.
									detecIte.remove();
								}

								if (statusChangeTime > 0) {
									// 存在状态变更
									service.addStateChangeStmt(
											statusChangeTime, seqId);
									statusChange++;
									logger.info("状态变更详细信息：seqId=" + seqId
											+ " changeTime=" + statusChangeTime);
								}
							} else {
								firstKey2 = false;
								setIte.next();
							}
							setIte.remove();
						}

					} else {
						checkIte.next();
						firstKey1 = false;
					}
					checkIte.remove();
				}

				iteDataList.remove();

				// Number of records in this check type; it is added to the failure total if the
				// commit fails.
				int dataLastLen = dsbBatchList.size();
				try {
					// 监测信息入库
					dao.executeBatchAllStmt(true);
					service.saveToNew(insertDataTonew, 0, infoNewInsertStmt);
					service.saveToNew(updateDataTonew, 1, infoNewUpdateStmt);
					warnUpdateStmt.executeBatch();
					dao.commit();
				} catch (SQLException e) {
					logger.error("", e);
					// 回滚事务
					dao.rollback();
					// handleException chooses between one error file per record and
					// Common.saveByteToFile for the whole list.
					handleException(dsbBatchList, e);
					// 记录数累加
					failBatchInsert += dataLastLen;
					// 记录批量插入失败监测类型
					failBatchInsertCheckType = new StringBuilder(
							String.valueOf(failBatchInsertCheckType))
							.append(checkType).append("  ").toString();

				} catch (Exception e) {
					logger.error("Batch save failed, database error, total"
							+ dsbBatchList.size(), e);
					// 回滚事务
					dao.rollback();
					logger.error("Monitoring data batch storage, database error, the file has been saved to the hard disk.");
					Common.saveByteToFile(dsbBatchList);
					// 记录数累加
					failBatchInsert += dataLastLen;
					// 记录批量插入失败监测类型
					failBatchInsertCheckType = new StringBuilder(
							String.valueOf(failBatchInsertCheckType))
							.append(checkType).append("  ").toString();
				} finally {
					// 关闭批量 statement; a failed type's pending batches are not run with the next type
					dao.closeCommonBatchStatement();
					dsbBatchList.clear();
				}
			}

			long endTime = System.currentTimeMillis();
			long curTime = endTime - stateCurTime;

			int m = (int) curTime / 1000 / 60;
			int s = (int) (curTime / 1000 % 60);
			int ms = (int) curTime % 1000;
			// successCount is the batch's parse count passed in; the table counts cover only check
			// types whose records were queued.
			logger.info("第三步：批量保存入库完毕（只针对解析成功的），共:"
					+ successCount + "条[共插入detection_info表： " + infoCount
					+ " 条，detail表： " + detailCount + " 条，特殊追加信息： "
					+ sysinfoCount + " 条，warning 表： " + warnningCount
					+ " 条。]" + " 总耗时：" + m + "分 " + s + "秒 " + ms
					+ "毫秒,批量入库失败记录数：" + failBatchInsert + "  具体"
					+ failBatchInsertCheckType);
		}
	}

	/**
	 * 处理批量插入异常
	 * 
	 * @param dsbBatchList
	 * @param e
	 */
	public void handleException(LinkedList<byte[]> dsbBatchList, SQLException e) {
		try {
			int size = dsbBatchList.size();
			// A message containing any of these five codes is treated as a data format problem,
			// and each record goes to its own file under getParentDirPath(); any other SQL error
			// hands the whole list to Common.saveByteToFile.
			if (e.getMessage().indexOf("ORA-01722") >= 0
					|| e.getMessage().indexOf("ORA-01400") >= 0
					|| e.getMessage().indexOf("ORA-01401") >= 0
					|| e.getMessage().indexOf("ORA-01861") >= 0
					|| e.getMessage().indexOf("ORA-00351") >= 0) {
				logger.error("Monitoring data batch storage：Monitor data format exception，a total of"
						+ size
						+ "，the file has been saved to "
						+ getParentDirPath(), e);
				for (int j = 0; j < size; j++) {
					byte[] data = dsbBatchList.get(j);
					FileUtils.wirteBytesToFile(data, getFilePath());
				}

			} else {
				logger.error(
						"Monitoring data batch storage, database error,a total of "
								+ size
								+ ",the file has been saved to the hard disk.",
						e);
				Common.saveByteToFile(dsbBatchList);
			}
		} catch (Exception e2) {
			// Failures while writing the error files are only logged.
			logger.error(
					"Batch storage of hard disk abnormal after batch storage of abnormal monitoring data",
					e2);
		}
	}

	/**
	 * 将监测数据按 监测类型/监测设置项id/seqId 分组加入集合
	 * 
	 * @param dataList
	 * @param detecInfo
	 */
	public void detecAddToList(List<List<Object>> dataList, Object[] detecInfo) {
		// Index 0 holds the seq id, 1 the set id and 2 the check type; the other methods of this
		// class read the same positions.
		String checkType = (String) detecInfo[2];
		String setInfoId = (String) detecInfo[1];
		String seqId = (String) detecInfo[0];

		// Defaults for missing fields so that later casts and unboxing succeed: state [10] -1,
		// level [12] 99, detail flag [17] false, urgent level [18] 0, email flag [20] false,
		// warning flag [21] false, change time [22] -1.
		if (detecInfo[10] == null) {
			detecInfo[10] = -1;
		}

		if (detecInfo[12] == null) {
			detecInfo[12] = 99;
		}

		if (detecInfo[17] == null) {
			detecInfo[17] = false;
		}

		if (detecInfo[18] == null) {
			detecInfo[18] = 0;
		}

		if (detecInfo[20] == null) {
			detecInfo[20] = false;
		}

		if (detecInfo[21] == null) {
			detecInfo[21] = false;
		}

		if (detecInfo[22] == null) {
			detecInfo[22] = -1l;
		}

		// Linear search: a matching type, then set, then seq gets the record appended; reaching
		// the last element of a level without a match appends a new branch there. For example, a
		// record for type ping, set 7, seq 9 added to [[ping, [7, [5, recs]]]] adds [9, [record]]
		// under set 7.
		if (dataList.size() != 0) {
			int j = dataList.size();
			for (int i = 0; i < j; i++) {
				List<Object> tempObj = dataList.get(i);
				String key = (String) tempObj.get(0);
				if (checkType.equals(key)) {
					int jj = tempObj.size();
					for (int ii = 1; ii < jj; ii++) {
						List<Object> tempSet = (LinkedList<Object>) tempObj
								.get(ii);
						String setKey = (String) tempSet.get(0);
						if (setInfoId.equals(setKey)) {
							int jjj = tempSet.size();
							for (int iii = 1; iii < jjj; iii++) {
								List<Object> tempSeq = (LinkedList<Object>) tempSet
										.get(iii);
								String seqKey = (String) tempSeq.get(0);
								if (seqId.equals(seqKey)) {
									List<Object[]> detecList = (List<Object[]>) tempSeq
											.get(1);
									detecList.add(detecInfo);
									return;
								}
								// jjj was read before this append, so the loop ends right after
								// it.
								if (iii == jjj - 1) {
									List<Object[]> detecList = new LinkedList<Object[]>();
									detecList.add(detecInfo);
									List<Object> seqList = new LinkedList<Object>();
									seqList.add(seqId);
									seqList.add(detecList);
									tempSet.add(seqList);
								}
							}
							// The set matched, so the record has been placed by this point.
							return;
						}
						if (ii == jj - 1) {
							List<Object[]> detecList = new LinkedList<Object[]>();
							detecList.add(detecInfo);
							List<Object> seqList = new LinkedList<Object>();
							seqList.add(seqId);
							seqList.add(detecList);
							List<Object> setIdList = new LinkedList<Object>();
							setIdList.add(detecInfo[1]);
							setIdList.add(seqList);
							tempObj.add(setIdList);
						}
					}
					return;
				}
				// No type matched, so a new type list holding one set and one seq is appended.
				if (i == j - 1) {
					List<Object[]> detecList = new LinkedList<Object[]>();
					detecList.add(detecInfo);
					List<Object> seqList = new LinkedList<Object>();
					seqList.add(seqId);
					seqList.add(detecList);
					List<Object> setIdList = new LinkedList<Object>();
					setIdList.add(detecInfo[1]);
					setIdList.add(seqList);
					List<Object> checkTypeList = new LinkedList<Object>();
					checkTypeList.add(checkType);
					checkTypeList.add(setIdList);
					dataList.add(checkTypeList);
				}
			}
		} else {
			// First record of the batch starts the whole structure.
			List<Object[]> detecList = new LinkedList<Object[]>();
			detecList.add(detecInfo);
			List<Object> seqList = new LinkedList<Object>();
			seqList.add(seqId);
			seqList.add(detecList);
			List<Object> setIdList = new LinkedList<Object>();
			setIdList.add(detecInfo[1]);
			setIdList.add(seqList);
			List<Object> checkTypeList = new LinkedList<Object>();
			checkTypeList.add(checkType);
			checkTypeList.add(setIdList);
			dataList.add(checkTypeList);
		}
	}

	/**
	 * 生成detail表插入语句，并记录对应的字段名
	 * 
	 * @param fieldNames
	 * @param detailTableName
	 * @param tempMap
	 * @return
	 */
	public String createDetailSql(List<String> fieldNames,
			String detailTableName, Map<String, String> tempMap) {
		// Builds the column list and the placeholder list each with a leading comma and drops the
		// first comma. For table t_x and keys a, b the result is insert into t_x (
		// detection_info_id,a,b ) values (?,?,? ) and fieldNames becomes [detection_info_id, a,
		// b]. Column order follows the map's key iteration order, and fieldNames is appended to,
		// so it must start empty.
		StringBuffer preSql = new StringBuffer();
		StringBuffer sufSql = new StringBuffer();
		preSql.append(",detection_info_id");
		sufSql.append(",?");
		fieldNames.add("detection_info_id");
		for (String tempField : tempMap.keySet()) {
			fieldNames.add(tempField);
			preSql.append(new StringBuilder(",").append(tempField).toString());
			String value = tempMap.get(tempField);
			sufSql.append(",?");
		}
		String insertDetailSql = new StringBuilder("insert into ")
				.append(detailTableName).append(" ( ")
				.append(preSql.substring(1)).append(" ) values (")
				.append(sufSql.substring(1)).append(" )").toString();
		return insertDetailSql;
	}

	/**
	 * 循环比较状态变更
	 * 
	 * @param allDetectInfo
	 *            数据集合
	 * @param inDbInfo
	 *            数据库中最新数据
	 */
	public void judgeState(List<Object[]> allDetectInfo, Object[] inDbInfo) {
		// The list is sorted by check time. Records older than the stored row are skipped and
		// counted in startIndex; the first record that is not older is compared with the stored
		// row, and each later one with the record before it. With a stored time of 100 and records
		// at 90, 110 and 120, 90 is skipped, 110 is compared with the stored row and 120 with 110.
		int startIndex = 0;
		int j = allDetectInfo.size();
		for (int i = 0; i < j; i++) {
			Object[] newDetecInfo = allDetectInfo.get(i);
			Object[] oldDetecInfo = null;
			if (newDetecInfo == null
					|| ((Long) newDetecInfo[6]).longValue() < ((Long) inDbInfo[6])
							.longValue()) {
				startIndex++;
				// When even the last record is older, it gets the same recovery check as a single
				// record and is then compared with the record before it.
				if (i < j - 1) {
					continue;
				}
				if (((Integer) newDetecInfo[10]).intValue() != 1
						&& ((Integer) inDbInfo[10]).intValue() == 1
						&& ((Integer) inDbInfo[12]).intValue() == 99) {
					newDetecInfo[26] = inDbInfo;
					warnResumeNum++;
				}
			}
			if (i == startIndex) {
				oldDetecInfo = inDbInfo;
			} else {
				oldDetecInfo = allDetectInfo.get(i - 1);
			}
			// 判断告警状态
			stateChange(newDetecInfo, oldDetecInfo);
		}
	}

	/**
	 * 判断监测告警状态变更，状态变更时设置告警信息与邮件信息
	 * 
	 * @param newDetecInfo
	 *            当前数据
	 * @param oldDetecInfo
	 *            上一次数据
	 */
	public void stateChange(Object[] newDetecInfo, Object[] oldDetecInfo) {
		// Nothing changes when either record is null or the new record is older.
		if (newDetecInfo != null
				&& oldDetecInfo != null
				&& (((Long) newDetecInfo[6]).longValue() >= ((Long) oldDetecInfo[6])
						.longValue())) {

			// The condition reduces to both records having the same state [10] and level [12].
			if ((((Integer) oldDetecInfo[10]) == ((Integer) newDetecInfo[10]))
					&& (((Integer) oldDetecInfo[10] != (Integer) newDetecInfo[10]) || ((Integer) oldDetecInfo[12]) == ((Integer) newDetecInfo[12])))

			{
				// 状态未变更，沿用上次变更时间
				newDetecInfo[22] = oldDetecInfo[22];
			} else {

				// A change builds the alarm text from [19]: state -1 appends a fixed text and
				// [14]; state 0 appends [14] twice, or for DETEC_NMSC_STR replaces the text with
				// [14] alone; state 1 appends a fixed text with action type 10. Any other state
				// keeps the text with action 11 and urgent level 1.
				int state = (Integer) newDetecInfo[10];
				StringBuffer alarmInfo = new StringBuffer(
						(String) newDetecInfo[19]);
				String dsinfo = (String) newDetecInfo[14];
				String checkType = (String) newDetecInfo[2];
				long checkTime = (Long) newDetecInfo[6];
				int actionType = 11;
				int urgentLevel = 1;
				if (state == -1) {
					alarmInfo.append("i18n_server.DetecDataResoveThread.alarmInfo1_n81i\n  ");
					alarmInfo.append(dsinfo + "\n");

					actionType = 11;
					if (Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
						urgentLevel = 0;
					}
				} else if (state == 0) {
					alarmInfo.append("  " + dsinfo + "\n");

					if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
						alarmInfo.append(dsinfo + " \n");
					} else {
						alarmInfo.delete(0, alarmInfo.length());
						alarmInfo.append(dsinfo + " \n");
						urgentLevel = 0;
					}
					actionType = 11;
				} else if (state == 1) {
					alarmInfo.append("i18n_server.DetecDataResoveThread.alarmInfo1_n81i");
					actionType = 10;
					urgentLevel = 1;
					if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
						newDetecInfo[22] = checkTime;
					}
				}
				// Flags the record for a warning row [21] and an email [20], as judgeStateAndSave
				// reads them.
				newDetecInfo[21] = true;
				newDetecInfo[19] = alarmInfo.toString();
				newDetecInfo[20] = true;
				newDetecInfo[18] = urgentLevel;

				// Urgent level 0 and the emergency level imply each other: 0 forces [12] to
				// LEVEL_OF_EMERGENCY, and that level forces [18] to 0.
				if (urgentLevel == 0) {
					newDetecInfo[12] = Constants.LEVEL_OF_EMERGENCY;
				}

				if (newDetecInfo[12].equals(Constants.LEVEL_OF_EMERGENCY)) {
					newDetecInfo[18] = 0;
				}

				// Seq and set ids must be numeric strings; they key the name and node address
				// lookups for the email.
				long seqIdLong = Long.parseLong((String) newDetecInfo[0]);
				long setInfoIdLong = Long.parseLong((String) newDetecInfo[1]);

				String emailContent = alarmInfo.toString();
				// Content longer than 290 bytes in the platform encoding is cut by
				// StringUtil.substring with that limit.
				if (emailContent.getBytes().length > 290) {
					emailContent = StringUtil.substring(emailContent, 290);
				}
				// The title is the set name followed by the check type name in brackets;
				// String.valueOf turns a missing set name into the text null.
				EmailInfo emailInfo = new EmailInfo(
						actionType,
						new StringBuilder(String.valueOf(Common
								.getSetInfoNameMape().get(setInfoIdLong)))
								.append("(")
								.append(Common.getCheckTypeNameMape().get(
										checkType)).append(")").toString(),
						Common.getNodeIpByUUID(seqIdLong), format2
								.format(new Date(checkTime)), emailContent, 0,
						urgentLevel);

				newDetecInfo[23] = emailInfo;
				// The change time becomes this record's check time, so later records in the same
				// run carry it forward.
				newDetecInfo[22] = newDetecInfo[6];
			}
		}
	}

	/**
	 * 监测信息表id生成方法
	 * 
	 * @return
	 */
	public long getSequenceId(CommonService service) {
		// Hands out ids from a block. If the service returns [1000, 20], the first call returns
		// 1000, later calls return 1001 through 1019, and the call after 1019 fetches a new block.
		// A non-positive start leaves the state unchanged and returns -1.
		long result = -1;

		if (infoId != -1 && currentId != -1 && currentId < (infoId + interval -1)
				&& interval != -1) {
			++currentId;
			result = currentId;
		} else {
			long[] temp = service.getDetectionInfoSequenceID();
			if (temp[0] > 0) {
				currentId = infoId = temp[0];
				result = temp[0];
				interval = temp[1];
			}
		}
		return result;
	}

	/**
	 * Last millisecond value used for an error file name, shared by every getFilePath call on this
	 * instance.
	 */
	private long lastFileTime = -1;

	/**
	 * 错误文件目录获取
	 */
	private String getFilePath() {
		// Files are named by the current time in milliseconds, or one past the last one used when
		// that is not later. An empty string is returned if the directory lookup throws.
		String filePath = "";
		try {
			String parentDirPath = getParentDirPath();
			long fileTime = Math.max(Calendar.getInstance().getTimeInMillis(), lastFileTime + 1);
			lastFileTime = fileTime;
			filePath = parentDirPath + "/" + fileTime + ".csv";
		} catch (Exception e) {
			logger.error("Getting the error file path exception", e);
		}
		return filePath;
	}

	/**
	 * 获取错误文件保存目录，目录内文件数达到500时使用新的编号目录
	 * 
	 * @return
	 */
	private String getParentDirPath() {
		// Error files go under ERROR_DETEC_FILE_DIR in a directory named after
		// Common.getDateDirName(), or in a numbered sibling when that is full; if the base
		// directory does not exist, base/date is returned unchecked.
		String parentDirPath = Constants.ERROR_DETEC_FILE_DIR;
		String currentDirName = Common.getDateDirName();
		String dirPath = parentDirPath + "/" + currentDirName;
		File parentDirFile = new File(parentDirPath);
		List<File> existDir = new ArrayList<File>();
		if (parentDirFile.exists()) {
			File[] dirFiles = parentDirFile.listFiles();
			if (dirFiles.length > 0) {
				for (File dirFile : dirFiles) {
					// Any entry whose name contains the date name counts, for example D, D_1 and
					// D_2.
					if (dirFile.getName().contains(Common.getDateDirName())) {
						existDir.add(dirFile);
					}
				}
			}

			boolean isGetFile = false;
			for (File dirFile : existDir) {
				File[] files = dirFile.listFiles();
				// Tracks the highest name seen up to the first directory with room: a longer name
				// wins, then the larger text at equal length, so D_10 beats D_9.
				if (currentDirName.length() < dirFile.getName().length()
						|| (currentDirName.length() == dirFile.getName().length()
						&& currentDirName.compareTo(dirFile.getName()) < 0)) {
					currentDirName = dirFile.getName();
				}
				// The first directory, in listFiles order, with fewer than 500 entries is used.
				if (files.length < 500) {
					dirPath = dirFile.getAbsolutePath();
					isGetFile = true;
					break;
				}
			}
			// When all are full or none matched, the next number after the highest name is used: D
			// becomes D_1 and D_3 becomes D_4; with no matching directory the date name itself
			// yields D_1.
			if (!isGetFile) {
				String[] currentDirNames = currentDirName.split("_");
				if (currentDirNames.length == 1) {
					currentDirName = currentDirName + "_1";
				} else {
					currentDirName = currentDirNames[0]
							+ "_"
							+ (Integer.parseInt(currentDirNames[1]) + 1);
				}

				dirPath = parentDirPath + "/" + currentDirName;
			}
			return dirPath;

		}
		return dirPath;
	}

	/**
	 * 遍历更新所有数据库中 监测节点的有效性
	 * 
	 * @param dao
	 *            数据库连接对象
	 * @throws Exception
	 */
	public void updateDetectDataValid(CommonDao dao) throws Exception {
		CommonService service = new CommonService(dao);
		// Maps each set id to a comma-separated string of its valid seq ids.
		Map<String, String> detectSetSeqIdMap = service.getDetectSetInfo();
		// 把 检测任务列表中 有效的监测设置项id 和所有seq_id 封装为一个 以监测设置项id为key 的 map
		// 其中value 为该监测设置项下所有有效的seq_id

		// 遍历检测数据表 得到检测设置id作为key 下面所有的seq_id作为value 的 map
		Map<String, String[]> detectDataSeqIdMap = service.getDetectSeq("detection_info_new");

		// 遍历检测数据 map
		Iterator detectDateSeqIte = detectDataSeqIdMap.entrySet().iterator();

		// 遍历得到setid下面的无效seq_id  拼接更新sql
		String invalidSeqIds = "";

		// One update statement is built per set that has seq ids to invalidate, and all of them
		// run as one batch.
		List<String> sqls = new ArrayList<String>();
		while (detectDateSeqIte.hasNext()) {
			invalidSeqIds = "";
			Map.Entry en = (Map.Entry) detectDateSeqIte.next();
			String setId = (String) en.getKey();
			String seqIdsValid = detectSetSeqIdMap.get(setId);
			// Sets stored in detection_info_new that have no entry in the valid map are skipped.
			if (seqIdsValid != null) {
				// Both the list and each probe are wrapped in commas so that only whole ids match:
				// with valid ids 3,4 and stored seq ids 3, 5 and 6, the probe ,3, is found, while
				// 5 and 6 go into seq_id in (5,6).
				seqIdsValid = new StringBuilder(",").append(seqIdsValid)
						.append(",").toString();
				String[] seqIds = (String[]) en.getValue();
				// 遍历 检测数据的all seq_id
				for (String seqIdTmp : seqIds) {
					if (seqIdTmp != null && !"".equals(seqIdTmp)
							&& !seqIdsValid.contains(new StringBuilder(",")
									.append(seqIdTmp).append(",").toString())) {
						invalidSeqIds = new StringBuilder(
								String.valueOf(invalidSeqIds))
								.append(seqIdTmp).append(",").toString();
					}
				}

				// 执行语句 根据invalidSeqIds 更新数据库表
				if (invalidSeqIds.endsWith(",")) {
					invalidSeqIds = invalidSeqIds.substring(0,
							invalidSeqIds.length() - 1);
					sqls.add(new StringBuilder(
							"update detection_info_new t set valid=0 where t.valid=1  and t.detection_set_info_id=")
							.append(setId).append(" and t.seq_id in (")
							.append(invalidSeqIds).append(")").toString());
				}
			}

		}

		if (sqls.size() > 0) {
			dao.dbUpdateByBatch(sqls);
			// the run leaves auto-commit off, and closing the dao rolls back what is not committed
			dao.commit();
		}

	}

	/**
	 * 打印解析完毕的监测数据集合
	 */
	private void printDetectDataInfo(
			Map<String, Map<String, Map<String, List<Object[]>>>> newDataMap) {
		// Logs at debug level how many sets each check type has, how many seq ids each set has,
		// and how many records each seq id has.
		if (newDataMap != null && newDataMap.size() > 0) {
			logger.debug("解析完毕：共" + newDataMap.size() + "个监测类型");
			for (Map.Entry<String, Map<String, Map<String, List<Object[]>>>> setInfoIdMap : newDataMap
					.entrySet()) {
				logger.debug("监测类型： " + setInfoIdMap.getKey() + " 共有："
						+ setInfoIdMap.getValue().size() + " 个监测设置项");
				if (setInfoIdMap.getValue() != null) {
					for (Map.Entry<String, Map<String, List<Object[]>>> me : setInfoIdMap
							.getValue().entrySet()) {
						if (me.getValue() != null) {
							logger.debug("监测设置id: " + me.getKey() + " 共包含："
									+ me.getValue().size() + " 节点");
							for (Map.Entry<String, List<Object[]>> seqMe : me
									.getValue().entrySet()) {
								if (seqMe.getValue() != null) {
									logger.debug("seqId : " + seqMe.getKey()
											+ " 共包含：" + seqMe.getValue().size()
											+ " 条监测数据");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 把监测数据转换为byte[]
	 * 
	 * @param temInfo
	 *            监测数据
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private byte[] objectToString(Object[] temInfo) {
		byte[] dsb = null;
		try {
			// Rebuilds a CSV form of a parsed record. The first row has 12 fields taken from
			// [0]-[8], [10], [14] and [15], the width that call() routes to resoveNewData. Detail,
			// net and disk sections follow, each as a label row with a count and then the rows
			// themselves.
			int index = 0;
			String[] totalData = new String[12];
			totalData[index++] = (String) temInfo[0];
			totalData[index++] = (String) temInfo[1];
			String checkType = totalData[index++] = (String) temInfo[2];
			totalData[index++] = (String) temInfo[3];
			totalData[index++] = new StringBuilder().append(
					temInfo[4]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[5]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[6]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[7]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[8]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[10]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[14]).toString();
			totalData[index++] = new StringBuilder().append(
					temInfo[15]).toString();

			List<String> showNumList = (List<String>) temInfo[30];
			List<String> plevelList = (List<String>) temInfo[31];
			List<String> alarmList = (List<String>) temInfo[32];

			List<String[]> dataList = new LinkedList<String[]>();
			dataList.add(totalData);

			List<Map<String, String>> details = (List<Map<String, String>>) temInfo[16];
			if (details != null && details.size() > 0) {
				Map<Integer, TableColumnsModel> tableMap = Common
						.getTableMap().get(checkType);
				Map<String, Integer> fieldMap = fieldNameToLower(tableMap);
				dataList.add(new String[] { "details",
						new StringBuilder(String.valueOf(details.size()))
								.toString() });
				List<String[]> detailDataList = new LinkedList<String[]>();
				int listIndex = 0;
				for (Map<String, String> temp : details) {
					// Each detail row starts with three values from [30], [31] and [32] at the
					// detail's own position, followed by table columns: a column keyed k in the
					// table map goes to slot k + 2.
					String[] tempDetail = new String[tableMap.size() + 4];
					tempDetail[0] = showNumList.get(listIndex);
					tempDetail[1] = plevelList.get(listIndex);
					tempDetail[2] = alarmList.get(listIndex);
					for (Map.Entry<String, String> tempEntry : temp.entrySet()) {
						String fieldName = tempEntry.getKey().toLowerCase();
						// Seq id, set id, state and the four time fields are left out of detail
						// rows; every other field must appear in the table map, since its slot
						// comes from there.
						if ("seq_id".equals(fieldName)) {
							continue;
						}
						if ("detectioned_state".equals(fieldName)) {
							continue;
						}
						if ("detection_set_info_id".equals(fieldName)) {
							continue;
						}
						if ("data_check_time_digital".equals(fieldName)) {
							continue;
						}
						if ("data_check_time".equals(fieldName)) {
							continue;
						}
						if ("data_arrive_time_digital".equals(fieldName)) {
							continue;
						}
						if ("data_arrive_time".equals(fieldName)) {
							continue;
						}
						String value = tempEntry.getValue();
						int arrIndex = fieldMap.get(fieldName) + 2;
						tempDetail[arrIndex] = value;
					}
					detailDataList.add(tempDetail);
					listIndex++;
				}
				dataList.addAll(detailDataList);

				// Net and disk sections are written only for system info records that also have
				// details.
				if ("systeminfo".equalsIgnoreCase(checkType)) {
					List<String[]> netList = (List<String[]>) temInfo[25];
					if (netList != null && netList.size() > 0) {
						dataList.add(new String[] { "net",
								new StringBuilder(String.valueOf(netList.size()))
										.toString() });
						dataList.addAll(netList);
					}

					List<String[]> diskList = (List<String[]>) temInfo[24];
					if (diskList != null && diskList.size() > 0) {
						dataList.add(new String[] { "disk",
								new StringBuilder(String.valueOf(diskList.size()))
										.toString() });
						dataList.addAll(diskList);
					}
				}
			}

			dsb = CSVUtils.csvBytesPrinter1(dataList,
					Constants.COMMON_TEXT_CODING);
		} catch (Exception e) {
			// Any failure is logged and null is returned, and the caller still queues that null.
			e.printStackTrace();
			logger.error("Conversion from Object[] to byte[] failure", e);
		}
		return dsb;
	}

	private Map<String, Integer> fieldNameToLower(
			Map<Integer, TableColumnsModel> tableMap) {
		// Inverts the table map into lowercase field name to column key; null columns are skipped,
		// and a null or empty map gives an empty result.
		Map<String, Integer> result = new HashMap<String, Integer>();
		if (tableMap != null && tableMap.size() > 0) {
			for (Map.Entry<Integer, TableColumnsModel> temp : tableMap
					.entrySet()) {
				TableColumnsModel column = temp.getValue();
				if (column != null) {
					result.put(column.getFiledName().toLowerCase(),
							temp.getKey());
				}
			}
			return result;
		}
		return result;
	}

	private List<String> generateLog(byte[] info, String head) {
		// Formats each CSV row as the head, the current time in milliseconds and the comma-joined
		// fields, separated by two spaces; on any failure the lines built so far are returned.
		List<String> warnInfoList = new ArrayList<String>();
		try {
			List<String[]> strsList = CSVUtils.csvBytesParser(info,
					Constants.COMMON_TEXT_CODING);
			String time = new StringBuilder(String.valueOf(System
					.currentTimeMillis())).toString();
			for (String[] strArr : strsList) {
				warnInfoList.add(new StringBuilder(String.valueOf(head))
						.append("  ").append(time).append("  ")
						.append(StringUtils.join(strArr, ",")).toString());
			}
			return warnInfoList;
		} catch (Exception e) {
		}
		return warnInfoList;
	}

	private void printLogs(List<String> logList) {
		for (String log : logList) {
			logger.info(log);
		}
	}

	private void judgeAndCollect(List<Object[]> allDeteInfo,
			Object[] oldDetecInfo, List<Object[]> newDataList,
			CommonService service) {
		// Only the last record of the list is considered here, which is the newest one after the
		// sort above. It is queued for the update of detection_info_new only when newer than the
		// stored row.
		Object[] newDeteInfo = allDeteInfo.get(allDeteInfo.size() - 1);

		if (((Long) newDeteInfo[6]).longValue() > ((Long) oldDetecInfo[6])
				.longValue()) {
			newDataList.add(newDeteInfo);
		}

		// A newest state of 1 adds seq id [0] and set id [1] to warnUpdateStmt, which runs with
		// the check type's other batches; a failure to add is only printed.
		if (((Integer) newDeteInfo[10]).intValue() == 1) {
			Object[] params = { newDeteInfo[0], newDeteInfo[1] };
			try {
				service.addRecordToStatement(warnUpdateStmt, params);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
	}

}
