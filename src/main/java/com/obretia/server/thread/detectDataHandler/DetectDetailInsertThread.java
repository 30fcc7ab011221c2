/*
 * Inserts one check type's list of detail rows, each a map from field name to value, into that
 * type's detail table. run takes a connection from the shared Db into conn, calls saveData, and
 * closes the connection afterwards. saveData and saveToDb read conn and the sw stopwatch, so run
 * must have set both. saveData picks the table, builds one insert statement from the first row and
 * adds a computed ID to every row. It sends rows in groups of BATCH_RESOVE_COUNT to saveToDb,
 * which commits or rolls back each group as one transaction. Stopwatch tags time the whole run,
 * each type and each group.
 */
package com.obretia.server.thread.detectDataHandler;

import com.fang.U;
import com.fang.lang.Db;
import com.fang.lang.StopWatch;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.TableModel;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @Description: 监测数据详细信息解析入库
 */
public class DetectDetailInsertThread implements Runnable {

    private static final Logger logger = Logger.getLogger(DetectDetailInsertThread.class);

    /**
     * Static, so it is fetched from Common once and shared by every instance.
     */
    private static Db db = Common.getDb();
    private StopWatch sw = null;

    private Connection conn = null;

    private String key;
    private List<Map<String, String>> data;

    public DetectDetailInsertThread(String key, List<Map<String, String>> data) {
        this.key = key;
        this.data = data;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("DetectDetailInsertThread-" + key);
        logger.info("开始运行->" + key);
        sw = U.StopWatch.newStopWacth();
        sw.start();

        try {
            conn = db.getConnection();

            saveData(key, data);

            sw.end();

        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // The connection is closed whether or not saving failed.
            Db.closeQuiet(conn);
        }

        logger.info(key + " 监测数据详细信息解析入库，耗时： " + U.StopWatch.toString(sw.total()));
        logger.info("结束运行->" + key);
        sw = null;
    }


    /**
     * @Title: saveData
     * @Description: 按监测类别将详细数据批量保存到对应的详细表
     */
    public void saveData(String checkType, List<Map<String, String>> data) {
        logger.info("监测类别：" + checkType + " 开始入库");
        sw.tag(checkType + "-start");
        int count = 0;
        PreparedStatement stmt = null;

        // 保存到DB
        try {

            Map<String, String> ele = null;
            String detailTableName = null;

            //根据规则判断表名
            if ("NET_STR".equalsIgnoreCase(checkType)) {
                detailTableName = "di_systeminfo_net";
            } else if ("DISK_STR".equalsIgnoreCase(checkType)) {
                detailTableName = "di_systeminfo_disk";
            } else {
                // Any other type looks up its table in Common's insert-table map; a type absent
                // from the map leaves the name null.
                detailTableName = Common.getInsertTable().get(checkType) == null ? null : ((TableModel) Common.getInsertTable().get(checkType)).getTableName();
            }

            if (detailTableName == null) {
                logger.error(checkType + " the corresponding detailed table was not found and the data could not be stored");
                // Returning here skips the end tag and the timing log, and no row of this list is
                // saved.
                return;
            }

            List<Object[]> params = new LinkedList<Object[]>();
            List<String> fieldNames = new ArrayList<String>();
            String sql = null;

            Iterator<Map<String, String>> ite = data.iterator();
            while (ite.hasNext()) {
                ele = ite.next();
                count++;

                if (sql == null) {
                    // Built from the first row only. The order createDetailSql leaves in
                    // fieldNames fixes the parameter positions for every later row.
                    sql = DetectInfo.createDetailSql(fieldNames, detailTableName, ele);
                    stmt = conn.prepareStatement(sql);
                }

                //生成主key id
                String checkTime = ele.get("DATA_CHECK_TIME_DIGITAL");
                String setId = ele.get("DETECTION_SET_INFO_ID");
                String seqId = ele.get("SEQ_ID");
                String id = DetectInfo.computeId(checkTime, seqId, setId);
                // Added before mapToArray, so the ID is bound whenever DETECTION_INFO_ID is among
                // fieldNames.
                ele.put("DETECTION_INFO_ID", id);

                Object[] detail = mapToArray(fieldNames, ele);
                params.add(detail);

                // With a count of 500 and 1203 rows, groups are sent at rows 500 and 1000, and the
                // last 203 after the loop. A count of zero makes the modulo throw
                // ArithmeticException, which the catch below logs.
                if (count % Constants.BATCH_RESOVE_COUNT == 0) {
                    saveToDb(params, checkType, stmt);
                    params.clear();
                }

            }

            if (params.size() > 0) {
                saveToDb(params, checkType, stmt);
                params.clear();
            }

        } catch (Exception e) {
            logger.error("save detect detail error ", e);
        } finally {
            // Closes the statement on every exit, including the early return for an unknown table.
            Db.closeQuiet(stmt);
        }

        sw.tag(checkType + "-end");

        logger.info("监测类别： " + checkType + " , 耗时： " + U.StopWatch.toString(sw.between(checkType + "-end", checkType + "-start"))
                + " ,共  " + count + "条");

    }

    private void saveToDb(List<Object[]> params, String checkType, PreparedStatement stmt) {
        Object temp = null;
        Object[] arrTemp = null;
        long tagTime = System.currentTimeMillis();
        sw.tag(tagTime + "start");
        try {
            if (params != null && params.size() > 0)
            {
                // Auto-commit is off, so the whole group is committed together below.
                conn.setAutoCommit(false);

                int count = 0;
                for (Object[] e : params) {
                    arrTemp = e;
                    if (Constants.DEBUG_DETECTDETAILINSERTTHREAD_SAVETODB) {
                        logger.debug(" params " + Arrays.toString(e) + "addToBatch ：" + (++count));
                    }

                    for (int i = 0; i < e.length; i++) {
                        Object value = e[i];
                        temp = value;
                        // Values that match COMMON_DATE_FORMAT are bound as Timestamp and all
                        // others as objects; JDBC parameter indexes start at 1.
                        if (DateUtil.isDate((String) value, Constants.COMMON_DATE_FORMAT)) {
                            String str_format = (String) value;
                            SimpleDateFormat sFormat = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
                            Date parse = sFormat.parse(str_format);
                            long time = parse.getTime();
                            Timestamp timestamp = new Timestamp(time);
                            stmt.setTimestamp(i + 1, timestamp);
                        } else {
                            stmt.setObject(i + 1, value);
                        }
                    }
                    stmt.addBatch();
                }

                stmt.executeBatch();
                conn.commit();
                stmt.clearBatch();

            }
        } catch (Exception e) {
            try {
                // A failing group is rolled back and its batch cleared so the next group starts
                // empty. Its rows are not retried, and errors from rollback or clear are ignored.
                conn.rollback();
            } catch (SQLException e1) {
            }
            try {
                stmt.clearBatch();
            } catch (SQLException e1) {
            }
            logger.error("", e);
        }

        sw.tag(tagTime + "end");

        // params.size() still gives the group size here, because the caller clears the list only
        // after this returns.
        logger.info("批量保存，类型 ：" + checkType + " , 共  " + params.size() + " 条" + " , 耗时： " + U.StopWatch.toString(sw.between(tagTime + "end", tagTime + "start")));
    }

    private Object[] mapToArray(List<String> fieldNames, Map<String, String> data) {
        int size = fieldNames.size();
        Object[] result = new Object[size];
        for (int i = 0; i < size; i++) {
            String name = fieldNames.get(i);
            // A field missing from the row leaves null at that position.
            String value = data.get(name);
            result[i] = value;
        }
        return result;
    }

}
