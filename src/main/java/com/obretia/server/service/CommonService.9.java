package com.obretia.server.service;

import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.StringUtil;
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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonService {

	private final Logger logger = Logger.getLogger(CommonService.class);
	private final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * 老数据组装
	 * @param strsList 数据行
	 * @param allPortName 端口名称（本方法未使用）
	 * @return 解析结果
	 * @throws Exception 异常
	 */
	@SuppressWarnings("unchecked")
	public Object[] resoveOldData(List<String[]> strsList, Map<String, List<String>> allPortName) throws Exception {
		// The first row is the base record. Further rows are read only for system-info records.
		if (strsList == null || strsList.size() == 0) {
			logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
			return null;
		}

		Object[] detectInfo = null; // 解析的最终结果
		Iterator<String[]> strsIte = strsList.iterator();
		String[] datas = null;

		// ---------------------------------处理基本数据--------------------------
		if (strsIte != null && strsIte.hasNext()) {
			datas = strsIte.next();
		}
		if (datas == null) {
			logger.debug("旧格式监测数据解析：数据内容为空，不予解析;");
			return null;
		}

		if (datas.length > 0) {
			String dateTime = null;

			// This time serves only the debug line.
			if (datas.length > 6) {
				dateTime = format.format(Long.parseLong(datas[6]));
			}

			logger.debug("监测数据-旧格式 监测时间》" + dateTime + "  内容》" + Arrays.toString(datas));
			// Positions 0-14 are fixed fields read below, and per-table fields start at 15.
			// Shorter rows are rejected.
			if (datas.length < 15) {
				logger.debug("旧格式监测数据解析：数据解析长度：" + datas.length + " 小于最小解析标准，不予解析；");
				return null;
			}

			String seqId = null;
			String setInfoId = null;
			String checkType = null;
			String process = null;
			Long startTime = null;
			Integer delayTime = null;
			Long checkTime = null;
			Integer currentTimes = null;
			Long nextCheckTime = null;
			int state = -1;
			String showNums = null;
			String pLevel = null;
			int pl = 99;
			String pValue = null;
			String dsinfo = null;
			String pdata = null;
			StringBuffer errorInfo = new StringBuffer();

			// 检测数据集合标志
			boolean delyFlag = true;
			try {
				seqId = datas[0];
				if (StringUtils.isEmpty(seqId)) {
					errorInfo.append("Location0data node seqId (physical host ID) cannot be empty；");
				} else {
					if (!StringUtil.isNumber(seqId)) {
						errorInfo.append("Location0data node seqId (Physical Host ID) is not a positive integer:").append(seqId);
					}
				}

				setInfoId = datas[1];
				if (StringUtils.isEmpty(setInfoId)) {
					errorInfo.append("位置1数据 监测设置ID不能为空；");
				} else {
					// "0" is accepted on top of what isNumber allows.
					if (!StringUtil.isNumber(setInfoId) && !"0".equals(setInfoId)) {
						errorInfo.append("位置1数据 监测设置ID不是整数(包括0):").append(setInfoId);
					}
				}

				checkType = datas[2];
				if (StringUtils.isEmpty(checkType)) {
					errorInfo.append("位置2数据 监测类别不能为空；");
				}

				process = datas[3];

				String startTimeStr = datas[4];
				if (StringUtils.isNotEmpty(startTimeStr)) {
					try {
						startTime = Long.parseLong(startTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置4数据 “").append(startTimeStr).append("” 监测服务启动时间须为整形数:").append(startTime);
					}
				} else {
					errorInfo.append("位置4数据 监测服务启动时间不能为空；");

				}

				String delayTimeStr = datas[5];
				if (StringUtils.isNotEmpty(delayTimeStr)) {
					try {
						delayTime = Integer.parseInt(delayTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置5数据 “").append(delayTimeStr).append("” 检测时延（秒）须为整形数:").append(delayTime);
					}
				}

				String checkTimeStr = datas[6];
				if (StringUtils.isNotEmpty(checkTimeStr)) {
					try {
						checkTime = Long.parseLong(checkTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置6数据 “").append(checkTimeStr).append("” 本次检测时间须为整形数:").append(checkTime);
					}
				} else {
					errorInfo.append("位置6数据 本次检测时间不能为空；");

				}

				String currentTimesSre = datas[7];
				if (StringUtils.isNotEmpty(currentTimesSre)) {
					try {
						currentTimes = Integer.parseInt(currentTimesSre);
					} catch (Exception e) {
						errorInfo.append("位置7数据 “").append(currentTimesSre).append("” 尝试次数须为整形数:").append(currentTimes);
					}
				} else {
					errorInfo.append("位置7数据 尝试次数不能为空；");

				}

				String nextCheckTimeStr = datas[8];
				if (StringUtils.isNotEmpty(nextCheckTimeStr)) {
					try {
						nextCheckTime = Long.parseLong(nextCheckTimeStr);
					} catch (Exception e) {
						errorInfo.append("位置8数据 “").append(nextCheckTimeStr).append("” 下次计划监测时间须为整形数:").append(nextCheckTime);
					}
				} else {
					errorInfo.append("位置8数据 下次计划监测时间不能为空；");

				}

				String stateStr = datas[9];
				if (StringUtils.isNotEmpty(stateStr)) {
					try {
						state = Integer.parseInt(stateStr);
					} catch (Exception e) {
						errorInfo.append("位置9数据 “").append(stateStr).append("” 执行状态须为整形数:").append(state);
					}
				} else {
					errorInfo.append("位置9数据 执行状态不能为空；");

				}
				showNums = datas[10];
				pLevel = datas[11];
				// pl becomes the smallest level in the '|' list, starting from 99, e.g. "3|1|2"
				// gives 1. Empty entries are skipped, and a non-numeric entry falls into the outer
				// catch and rejects the row.
				String nums0[] = pLevel.split("\\|");
		        for (String num : nums0) {
		            if (!StringUtils.isEmpty(num)) {
		                int level = Integer.parseInt(num);
		                if(pl > level){
		                	pl = level;
		                }
		            }
		        }
		        // With state -1, the level comes only from whether the type is the NMSC type,
		        // replacing any parsed level.
		        if(state == -1){
		        	if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
		        		pl = Constants.DETECT_FAIL_NMSC_POLICE_LEVEL;
		        	}else{
		        		pl = Constants.DETECT_FAIL_NON_NMSC_POLICE_LEVEL;
		        	}
		        }
				pValue = datas[12];
				dsinfo = datas[13];
				if ((dsinfo != null) && (dsinfo.length() > 0)) {
					dsinfo = dsinfo.replaceAll("</br>", "\n");
					// The limit is measured in bytes of the default charset, so multi-byte text is
					// cut sooner than its character count suggests.
					if (dsinfo.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
						dsinfo = StringUtil.substring(dsinfo, Constants.VARCHAR_MAX_LENGTH);
					}
				}
				pdata = datas[14];
				if ((pdata != null) && (pdata.length() > 0)) {
					pdata = pdata.replaceAll("</br>", "\n");
					if (pdata.getBytes().length > Constants.VARCHAR_MAX_LENGTH) {
						pdata = StringUtil.substring(pdata, Constants.VARCHAR_MAX_LENGTH);
					}
				} else {
					// With no pdata, the details text is used in its place.
					pdata = dsinfo;
				}
			} catch (Exception e) {
				String s = "基本数据部分解析失败" + e.getMessage();
				logger.warn(s);
				errorInfo.append(s);
			}

			// Every problem found above is reported together, and any of them rejects the row.
			if (errorInfo.length() != 0) {
				logger.error("          第一步-1： 旧格式监测数据解析异常：  seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + new Date(checkTime) + " 监测数据解析异常：" + errorInfo);
				return null;
			}

			// A negative state means no detail rows are built.
			if (state < 0) {
				delyFlag = false;
			}

			// Taken once so the parent row, detail map and sub-rows share one arrival stamp.
			Calendar arriveTime = Calendar.getInstance();

			// Slots 0-19 hold the parent row, 24-25 the disk and net rows, and 30-32 the alarm
			// lists. Unset slots stay null.
			detectInfo = new Object[33];
			// ------------------------------------------------为父表赋值--------------------------------------
			detectInfo[0] = seqId;
			detectInfo[1] = setInfoId;
			detectInfo[4] = startTime;
			detectInfo[5] = delayTime;
			detectInfo[6] = checkTime;
			detectInfo[7] = currentTimes;
			detectInfo[8] = nextCheckTime;
			detectInfo[2] = checkType;
			detectInfo[15] = pdata;
			detectInfo[9] = arriveTime.getTimeInMillis();
			detectInfo[10] = state;
			detectInfo[12] = pl;
			detectInfo[14] = dsinfo;
			detectInfo[3] = process;

			// 旧格式的告警显示序号、级别和告警值
			List<String> showNumList = new LinkedList<String>();
			List<String> plevelList = new LinkedList<String>();
			List<String> alarmList = new LinkedList<String>();
			showNumList.add(showNums);
			plevelList.add(pLevel);
			alarmList.add(pValue);
			detectInfo[30] = showNumList;
			detectInfo[31] = plevelList;
			detectInfo[32] = alarmList;

			// ------------------------------------------------根据类别解析子表数据---------------------------------

			Map<String, String> detail = new HashMap<String, String>();

			// Without a table structure, detail parsing is skipped but the record is still
			// returned, with slot 17 false.
			Map<Integer, TableColumnsModel> tableMap = (Map) Common.getTableMap().get(checkType);
			if (tableMap == null || tableMap.size() == 0) {
				logger.error(checkType + "无法获取表结构");
				delyFlag = false;
			}
			List<Map<String, String>> detaiList = null;
			if (delyFlag) {
				detaiList = new ArrayList<Map<String, String>>();

				int index0 = 15;
				try {
					TableColumnsModel tm;
					String filedType;
					// Runs until every column of the table map has a value. Columns are looked up
					// by index from 0, and index0 walks the row from position 15 only for keys
					// that exist, so gaps in the keys use up no data field.
					for (int idx = 0; detail.size() < tableMap.size();) {
						tm = tableMap.get(idx);
						idx += 1;
						// Ends the scan once idx has run past the map size, which bounds the loop
						// when keys leave gaps or two columns share a field name.
						if (idx - 1 > tableMap.size()) {
							break;
						}
						if (tm == null) {
							continue;
						} else {
							// When the row runs out of fields, the remaining columns get null so
							// the loop can still reach the column count.
							if (index0 == datas.length) {
								detail.put(tm.getFiledName(), null);
								continue;
							}
						}
						try {
							filedType = tm.getFiledType().toUpperCase();
							if ("DATE".equals(filedType)) {
								// Numeric DATE values are read as epoch milliseconds and
								// formatted. Other text is kept as given.
								if (StringUtils.isNumeric(datas[index0])) {
									detail.put(tm.getFiledName(), format.format(new Date(Long.parseLong(datas[index0].trim()))));
								} else {
									detail.put(tm.getFiledName(), datas[index0].trim());
								}
							} else if ("NUMBER".equals(filedType)) {
								// Blank or rational values are kept as given, and text containing
								// " days, " goes through getLongTimeStr. Anything else rejects the
								// row.
								if (StringUtils.isBlank(datas[index0]) || StringUtil.isRationalNumber(datas[index0])) {
									detail.put(tm.getFiledName(), datas[index0].trim());
								} else if (datas[index0].trim().contains(" days, ")) {
									detail.put(tm.getFiledName(), getLongTimeStr(datas[index0].trim()));
								} else {
									throw new Exception("NUMBER数据格式错误！");
								}
							} else {
								// Any other type is read as VARCHAR2(n), where the regex keeps
								// only n (e.g. "VARCHAR2(64)" gives "64"). A trimmed value longer
								// than n, or a type not in that form, rejects the whole row.
								String length = filedType.replaceAll("VARCHAR2\\((\\d+)\\)", "$1");
								if (Integer.parseInt(length) < datas[index0].trim().length()) {
									throw new Exception("VARCHAR2数据格式错误！");
								}
								detail.put(tm.getFiledName(), datas[index0].trim());
							}
						} catch (Exception e) {
							errorInfo.append(checkType + " 表字段集合信息解析失败；");
							errorInfo.append(tm.getFiledName()).append("字段取值" + datas[index0]).append("发生错误；异常数据行：");
							for (String string : datas) {
								errorInfo.append(string).append(',');
							}
							errorInfo.deleteCharAt(errorInfo.length() - 1);

							logger.error("          第一步-1： 旧格式监测数据解析异常： seqId:" + seqId + ",setInfoId:" + setInfoId + ",checkType:" + checkType + " checkTime:" + new Date(checkTime) + " 监测数据解析异常：" + errorInfo);
							return null;
						}
						index0++;

					}

					detail.put("SEQ_ID", seqId);
					detail.put("DETECTIONED_STATE", state + "");
					detail.put("detection_set_info_id", setInfoId + "");
					detail.put("data_check_time_digital", checkTime + "");
					detail.put("data_check_time", format.format(new Date(checkTime)));
					detail.put("data_arrive_time_digital", arriveTime.getTimeInMillis() + "");
					detail.put("data_arrive_time", format.format(arriveTime.getTime()));
					detaiList.add(detail);
				} catch (Exception e) {
					String s = "详细数据部分解析失败" + e.getMessage();
					logger.warn(s);
				}
			}

			// Urgency defaults to 1. For state 0 it follows the lowest matching alarm level and
			// becomes 0 only when that level equals LEVEL_OF_EMERGENCY.
			int urgentLevel = 1;
			if(state == -1){
	        	if (checkType.equalsIgnoreCase(Constants.DETEC_NMSC_STR)) {
	        		urgentLevel = Constants.DETECT_FAIL_NMSC_POLICE_EMERGENT;
	        	}else{
	        		urgentLevel = Constants.DETECT_FAIL_NON_NMSC_POLICE_EMERGENT;
	        	}
	        }
			String[] nums = showNums.split("\\|");
			String[] levels = pLevel.split("\\|");
			pValue.split("\\|");

			// Alarm definitions are keyed by setting ID, and without them no alarm text is built.
			List<AlarmInfo> aList = (List) Common.getAlarmInfoMap().get(setInfoId);
			Iterator<AlarmInfo> iteAlarmList = null;

			String cpInfoTmp = "";
			StringBuffer alarmInfo = new StringBuffer();
			if (state == 0) {
				int pl0 = 99;
				for (int i = 0; i < nums.length; i++) {
					String num = nums[i];
					if (StringUtils.isEmpty(num) || aList == null || aList.size() == 0) {
						continue;
					} else {
						iteAlarmList = aList.iterator();
					}
					while (iteAlarmList.hasNext()) {
						AlarmInfo elem = iteAlarmList.next();
						if (elem.getShowNum().toString().equals(nums[i])) {
							try {
								// Using >= lets an entry at the same level re-evaluate urgency
								// again.
								if (pl0 >= Integer.parseInt(levels[i].trim())) {
									pl0 = Integer.parseInt(levels[i].trim());
									if (pl0 == Constants.LEVEL_OF_EMERGENCY) {
										urgentLevel = 0;
									} else {
										urgentLevel = 1;
									}
								}
							} catch (Exception e) {
								logger.error("旧格式监测数据-修改正告级别时，解析告警level:" + levels[i] + " 异常", e);
							}
							String filedName = "";
							String filedComments = "";
							if (tableMap != null) {
								TableColumnsModel tm = tableMap.get(elem.getShowNum());
								filedName = tm == null ? "" : tm.getFiledName();
								filedComments = tm == null ? "" : tm.getFiledComments();
							}

							cpInfoTmp += " ";
							cpInfoTmp += (StringUtils.isEmpty(elem.getFiledCommonts()) ? filedName : elem.getFiledCommonts());
							cpInfoTmp += " 为：";
							// When no detail was parsed, the lookup is null and the text reads
							// "null".
							cpInfoTmp += detail.get(filedName);
							cpInfoTmp += (elem.getPoliceUnit() == null ? "" : ("null".equals(elem.getPoliceUnit()) ? "" : elem.getPoliceUnit()));
							cpInfoTmp += "   报警级别：";
							cpInfoTmp += levels[i];
							cpInfoTmp += " \n";
						}
					}
					// For the NMSC type the alarm text is built but never kept.
					if (!Constants.DETEC_NMSC_STR.equalsIgnoreCase(checkType)) {
						alarmInfo.append(cpInfoTmp);
					}
				}
			}
			// 设置告警信息
			detectInfo[19] = alarmInfo.toString();
			detectInfo[18] = urgentLevel;
			detectInfo[17] = delyFlag;
			detectInfo[16] = detaiList;
			// ---------------------------------------------组装子表---------------------------------------------
			if (Constants.DETEC_SYSTEMINFO_STR.equalsIgnoreCase(checkType)) {
				String[]  detailsArr;
				while (strsIte.hasNext()) {
					detailsArr = strsIte.next();
					if ((detailsArr == null) || (detailsArr.length == 0)) {
						continue;
					}
					if (detailsArr.length != 2) {
						break;
					}
					if ("disk".equalsIgnoreCase(detailsArr[0])) {
						List<String[]> infoList = new ArrayList<String[]>();
						// endNum is decremented before each row. An empty or zero count goes
						// negative at once, so rows are then read until the input ends.
						int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
						String[] detailsArr0;
						while (strsIte.hasNext()) {
							endNum -= 1;
							detailsArr0 = strsIte.next();
							int len = detailsArr0.length;
							// Slot 0 stays null. Slots 1-2 come from the row, with missing fields
							// as "", and 3-7 hold the times and setting ID.
							String[] diskInfo = new String[8];
							diskInfo[1] = len > 0 ? detailsArr0[0] : "";
							diskInfo[2] = len > 1 ? detailsArr0[1] : "";
							diskInfo[3] = checkTime + "";
							diskInfo[4] = format.format(new Date(checkTime));
							diskInfo[5] = arriveTime.getTimeInMillis() + "";
							diskInfo[6] = format.format(arriveTime.getTime());
							diskInfo[7] = setInfoId;
							infoList.add(diskInfo);
							if (endNum == 0) {
								logger.debug("disk解析完成 跳出循环");
								break;
							}
						}
						if (infoList.size() > 0) {
							detectInfo[24] = infoList;
						}
					} else if ("net".equalsIgnoreCase(detailsArr[0])) {
						List<String[]> infoList = new ArrayList<String[]>();
						String[] netInfoTmp;

						int endNum = StringUtils.isEmpty(detailsArr[1]) ? 0 : Integer.parseInt(detailsArr[1]);
						while (strsIte.hasNext()) {
							endNum -= 1;
							netInfoTmp = strsIte.next();
							int len = netInfoTmp.length;
							// Slot 0 stays null. Slots 1-7 come from the row, with missing fields
							// as "", and 8-12 hold the times and setting ID.
							String[] netInfo = new String[13];
							netInfo[1] = len > 0 ? netInfoTmp[0] : "";
							netInfo[2] = len > 1 ? netInfoTmp[1] : "";
							netInfo[3] = len > 2 ? netInfoTmp[2] : "";
							netInfo[4] = len > 3 ? netInfoTmp[3] : "";
							netInfo[5] = len > 4 ? netInfoTmp[4] : "";
							netInfo[6] = len > 5 ? netInfoTmp[5] : "";
							netInfo[7] = len > 6 ? netInfoTmp[6] : "";
							netInfo[8] = format.format(new Date(checkTime));
							netInfo[9] = format.format(arriveTime.getTime());
							netInfo[10] = checkTime + "";
							netInfo[11] = arriveTime.getTimeInMillis() + "";
							netInfo[12] = setInfoId;
							infoList.add(netInfo);
							if (endNum == 0) {
								break;
							}
						}
						if (infoList.size() > 0) {
							detectInfo[25] = infoList;
						}
					}
				}
			}
		}
		return detectInfo;
	}

}
