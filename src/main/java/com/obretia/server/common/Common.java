/*
 * Static hub shared by the server's collection, alarm and mission threads: it holds the caches,
 * thread pools, semaphores and lookup maps they read and write, plus helpers that check alarm
 * thresholds, run ping and SSH handshake checks, and write caches to disk. Detection records pass
 * through one blocking deque. Alarm and error records use pairs of lists picked by a boolean flag,
 * so producers fill one list while a consumer flips the flag and takes the other. Mission results
 * sit in six lists, one per mission type, and mission, monitor and change tasks each hold a
 * semaphore permit until a watcher task sees them end. Background tasks are registered by key so
 * they can be cancelled; at shutdown clearDataInMem hands the caches to processing threads once
 * the database check passes, and saveDataInMemToDisk writes what remains to files.
 */
package com.obretia.server.common;

import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.fang.U;
import com.fang.lang.Db;
import com.obretia.server.bean.AlarmInfo;
import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.LoopMissionRoundInfo;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.MissionStateTable;
import com.obretia.server.bean.NmsErrorInfo;
import com.obretia.server.bean.ServerIpSegment;
import com.obretia.server.bean.ServerTable;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.bean.SimpleNode;
import com.obretia.server.bean.TableColumnsModel;
import com.obretia.server.bean.TableModel;
import com.obretia.server.thread.DBTestThread;
import com.obretia.server.thread.alarmData.AlarmDataResoveThread;
import com.obretia.server.thread.detecData.NewDetecDataResoveThread;
import com.obretia.server.thread.detectDataHandler.DataInsertManagerThread;
import com.obretia.server.thread.detectDataHandler.DetectInfoInsertThread;
import com.obretia.server.thread.mission.MissionPollingThread;
import com.obretia.server.thread.mission.MissionResultThread;
import com.obretia.server.thread.monitor.util.MonitorUtil;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.IpCovert;
import com.obretia.server.util.SNMP4JUtils;
import com.obretia.server.util.StringUtil;
import com.obretia.server.util.socket.SSLSocketCallable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.snmp4j.Snmp;

/**
 * All members are static and the class is used without instances, so every map, list and pool
 * below is shared by all threads that reach it; the HashMap-based maps have no locking of their
 * own.
 */
public class Common {
    private static final Logger logger = Logger.getLogger(Common.class);

    /**
     * 服务关闭标识
     */
    private static volatile boolean STOP = false;
    /**
     * Set by initDb and returned by getDb; no other method in this class reads it.
     */
    private static Db db;
    /**
     * 检测队列
     */
    public static final Hashtable<String, LinkedBlockingDeque> DETECT_QUEUE = new Hashtable<String, LinkedBlockingDeque>();
    /**
     * 心跳表
     */
    public static final Hashtable<String, Hashtable<String, Object>> HEARTBEAT_IPS = new Hashtable<String, Hashtable<String, Object>>();
    /**
     * Read through isDbConnected and written through setDbConnectedFlag; clearDataInMem stops with
     * an exception when it is false after the database check.
     */
    public static boolean DB_CONNECT_FLAG = true;
    /**
     * Must be set through setServerTable before hasIpInIpSegment runs, because that method reads
     * its segment list with no null check.
     */
    private static ServerTable serverTable = null;

    /**
     * Socket通讯多线程管理
     */
    public static final ExecutorService service = Executors
            .newFixedThreadPool(Constants.EXECUTOR_SOCKET_THREAD_SIZE);
    /**
     * 数据处理线程池
     */
    public static final ExecutorService dataResoveService = Executors
            .newFixedThreadPool(Constants.EXECUTOR_DATA_RESOVE_THREAD_SIZE);

    /**
     * 定时执行任务线程池s
     */
    public static final ScheduledExecutorService scheduled = Executors
            .newScheduledThreadPool(Constants.EXECUTOR_SCHEDULED_THREAD_SIZE);
    /**
     * 单线程定时线程池
     */
    public static final ScheduledExecutorService dcPrivScheduled = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * 待结束或正在执行的注册线程
     */
    private static final Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();

    /**
     * IP<>序列号映射
     */
    private static final Map<String, Long> IP_UUIDMap = new HashMap<String, Long>();
    /**
     * 节点简要信息字典 key 为 uuid
     */
    private static final Map<Long, SimpleNode> nodeInfoMape = new HashMap<Long, SimpleNode>();

    /**
     * Per-IP login data read by errorNodeToDo: element 0 is the user name, element 1 the password,
     * and element 2 must equal "1" for the SSH check to run.
     */
    private static final Map<String, String[]> IP_USERPWDMap = new HashMap<String, String[]>();
    /**
     * 监测对象关联<>告警信息映射
     */
    private static final Map<String, List<AlarmInfo>> alarmInfoMap = new HashMap<String, List<AlarmInfo>>();
    /**
     * 监测对象配置信息与数据表字段映射
     */
    private static final Map<String, Map<Integer, TableColumnsModel>> tableMap = new HashMap<String, Map<Integer, TableColumnsModel>>();

    /**
     * 监测对象名<>数据表信息映射
     */
    private static final Map<String, TableModel> InsertTable = new HashMap<String, TableModel>();

    /**
     * getSnmp returns this when it is set and otherwise builds a new one through
     * SNMP4JUtils.createSnmp on each call.
     */
    private static Snmp snmp;
    /**
     * SNMPTRAP检测配置信息对象
     */
    private static SetInfo snmpTrapSetInfo = null;
    /**
     * 监测试对象ID<> 监测对象名字典
     */
    private static final Map<Long, String> setInfoNameMape = new HashMap<Long, String>();
    /**
     * 监测名称<>监测对象类名字典
     */
    private static final Map<String, String> checkTypeNameMape = new HashMap<String, String>();
    /**
     * 检测数据缓存工作集合标识
     */
    private static boolean deteDataFlag = true;
    /**
     * 检测数据缓存集合1
     */
    private static final LinkedList<byte[]> deteDataList1 = new LinkedList<byte[]>();
    /**
     * 检测数据缓存集合2
     */
    private static final LinkedList<byte[]> deteDataList2 = new LinkedList<byte[]>();
    /**
     * 告警数据缓存工作集合标识
     */
    private static boolean alarmDataFlag = true;
    /**
     * 告警数据缓存集合1
     */
    private static final LinkedList<String[]> alarmDataList1 = new LinkedList<String[]>();
    /**
     * 告警数据缓存集合2
     */
    private static final LinkedList<String[]> alarmDataList2 = new LinkedList<String[]>();

    /**
     * 任务缓存集合
     */
    private static final LinkedList<MissionStateTable> reserveMissionList = new LinkedList<MissionStateTable>();
    /**
     * 任务ID<>来源Web IP映射
     */
    private static final Map<Long, String> missionIdWebIPNMap = new HashMap<Long, String>();
    /**
     * 任务线程
     */
    private static final MissionPollingThread firstStartThread = new MissionPollingThread(
            "First Polling Thread", 1, Common.reserveMissionList);
    /**
     * 装配失败任务ID集合
     */
    private static final List<String> assignFailMissIds = new LinkedList<String>();
    /**
     * 任务文件下载线程映射
     */
    private static final Map<Long, Future<Object>> bpDownMissionFilesMap = new HashMap<Long, Future<Object>>();
    /**
     * 循环任务ID<>任务对象映射
     */
    private static final Map<Long, MissionStateTable> loopMissionInfoMap = new HashMap<Long, MissionStateTable>();
    /**
     * 循环任务内容（各Node任务）List
     */
    private static final Map<Long, List<LoopMissionRoundInfo>> loopMissionRoundInfoList = new HashMap<Long, List<LoopMissionRoundInfo>>();
    /**
     * NMS server 升级标识
     */
    public static boolean SERVER_UN_UPGRADE_FLAG = true;

    /**
     * 任务与节点最大并发信号量
     */
    private static final Semaphore missionSemaphore = new Semaphore(
            Constants.MISSION_RELEASE_SEMAPHORE_MAX, true);
    /**
     * 监测与节点最大并发信号量
     */
    private static final Semaphore monitorSemaphore = new Semaphore(
            Constants.DETEC_RELEASE_SEMAPHORE_MAX, true);
    /**
     * 变更与节点最大并发信号量
     */
    private static final Semaphore changeSemaphore = new Semaphore(
            Constants.CHANGE_RELEASE_SEMAPHORE_MAX, true);
    /**
     * Server接收连接最大并发信号量
     */
    private static final Semaphore SERVER_ACCEPT_SEMAPHORE = new Semaphore(
            Constants.SERVER_ACCEPT_SEMAPHORE_MAX, true);
    /**
     * 缓存任务结果信息列表1
     */
    private static final LinkedList<MissionResult2> missionResult2List1 = new LinkedList<MissionResult2>();
    /**
     * 缓存任务结果信息列表2
     */
    private static final LinkedList<MissionResult2> missionResult2List2 = new LinkedList<MissionResult2>();
    /**
     * 缓存任务结果信息列表3
     */
    private static final LinkedList<MissionResult2> missionResult2List3 = new LinkedList<MissionResult2>();
    /**
     * 缓存任务结果信息列表4
     */
    private static final LinkedList<MissionResult2> missionResult2List4 = new LinkedList<MissionResult2>();
    /**
     * 缓存任务结果信息列表5
     */
    private static final LinkedList<MissionResult2> missionResult2List5 = new LinkedList<MissionResult2>();
    /**
     * 缓存任务结果信息列表6
     */
    private static final LinkedList<MissionResult2> missionResult2List6 = new LinkedList<MissionResult2>();
    /**
     * 错误信息工作集合标识
     */
    private static boolean errorInfoFlag = true;
    /**
     * 缓存错误信息列表1
     */
    private static final LinkedList<NmsErrorInfo> errorInfoList1 = new LinkedList<NmsErrorInfo>();
    /**
     * 缓存错误信息列表2
     */
    private static final LinkedList<NmsErrorInfo> errorInfoList2 = new LinkedList<NmsErrorInfo>();
    /**
     * 缓存无监测数据节点
     */
    public static final ArrayList<String> noDetectDataNodeList = new ArrayList<String>();
    /**
     * 注册线程锁
     */
    private static final Byte[] REGISTER_LOCK = new Byte[0];
    /**
     * 监测数据操作锁
     */
    private static final Byte[] DETEC_DATA_LOCK = new Byte[0];
    /**
     * 告警数据操作锁
     */
    private static final Byte[] ALARM_DATA_LOCK = new Byte[0];
    /**
     * 错误信息操作锁
     */
    private static final Byte[] ERROR_INFO_LOCK = new Byte[0];
    /**
     * 无检测数据节点集合 操作锁
     */
    private static final Byte[] NO_DETEC_DATA_NODE_LOCK = new Byte[0];
    /**
     * 最后一次与WEB版客户端发生握手通信的时间
     */
    private static long LAST_WEB_HANDSHAKE = System.currentTimeMillis();

    /**
     * 表明细序列
     */
    public static final Map<String, AtomicInteger> SEQUENCE = new HashMap<>();

    /**
     * 初始化各明细表当前序列值
     *
     * @param conn
     * @param tableNames
     */
    public static void initSequence(Connection conn, String ... tableNames) {
        // Seeds each table's counter with its current max(SEQUENCE). The connection is closed
        // here, so callers must not reuse it. A failed query for one table is printed and the
        // remaining tables are still seeded.
        logger.info("table sequence init");

        try {
            for (String tableName : tableNames) {
                String sql = new StringBuilder("select max(SEQUENCE) from ").append(tableName).toString();

                Statement smt = conn.createStatement();

                try {
                    ResultSet rs = smt.executeQuery(sql);

                    // max() gives a single row; on an empty table the SQL NULL reads as 0 through
                    // getInt, so that table's counter starts at 0.
                    while (rs.next()) {
                        SEQUENCE.put(tableName, new AtomicInteger(rs.getInt(1)));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // Closed per table in finally, so a failing query does not leave its statement
                    // open while the loop moves on to the next table.
                    smt.close();
                }
                smt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            conn = null;
        }

    }

    /**
     * Writes a debug snapshot of every cache size and of the free permits of the four semaphores.
     * It reads the collections without taking their locks, so the counts can shift while producers
     * run.
     */
    public static void detecSelf() {
        //缓存告警数据
        logger.debug("缓存中告警数据量：" + (alarmDataList1.size() + alarmDataList2.size()));
        //缓存监测数据
        logger.debug("缓存中监测数据量：" + DETE_DATA_QUEUE.size());
        //各类型缓存监测数据
        Set<Map.Entry<String, LinkedBlockingDeque>> entrySet = DETECT_QUEUE.entrySet();
        // One log line per detection type queue; a type whose queue is null is logged as 0.
        for (Map.Entry<String, LinkedBlockingDeque> en : entrySet) {
            int size = 0;
            LinkedBlockingDeque value = en.getValue();
            if (value != null) {
                size = value.size();
            }
            logger.debug("缓存中监测数据-" + en.getKey() + ": " + size);
        }
        //缓存任务结果信息
        int resultSize = missionResult2List1.size() + missionResult2List2.size() + missionResult2List3.size()
                + missionResult2List4.size() + missionResult2List5.size() + missionResult2List6.size();
        logger.debug("缓存中任务结果数信息数：" + resultSize);
        //缓存的错误信息数据
        logger.debug("缓存中错误信息数据量：" + (errorInfoList1.size() + errorInfoList2.size()));
        //缓存监测类别数量
        logger.debug("缓存中监测类别数量2：" + InsertTable.size());
        //告警设置信息集合
        logger.debug("缓存中告警设置信息集合2：" + alarmInfoMap.size());
        //IP集合数
        logger.debug("缓存中IP集合数量：" + IP_UUIDMap.size());
        //任务文件下载线程数
        logger.debug("缓存中文件下载线程数：" + bpDownMissionFilesMap.size());
        //循环任务信息数
        logger.debug("缓存中循环任务信息集1：" + loopMissionInfoMap.size());
        //循环任务轮次信息数
        logger.debug("缓存中循环任务信息集2：" + loopMissionRoundInfoList.size());
        //获取任务并发可用许可数量
        logger.debug("缓存中任务并发剩余许可：" + missionSemaphore.availablePermits());
        //获取监测并发可用许可数量
        logger.debug("缓存中监测并发剩余许可：" + monitorSemaphore.availablePermits());
        //获取变更并发可用许可数量
        logger.debug("缓存中变更并发剩余许可：" + changeSemaphore.availablePermits());
        //获取server并发可用许可数量
        logger.debug("缓存中server并发剩余许可：" + SERVER_ACCEPT_SEMAPHORE.availablePermits());
    }

    public static boolean isDbConnected() {
        return DB_CONNECT_FLAG;
    }

    public static void setDbConnectedFlag(boolean flag) {
        DB_CONNECT_FLAG = flag;
    }

    /**
     * 获取当前时间（日志）目录名称
     *
     * @return 时间格式</br>yyyyMMdd
     */
    public static String getDateDirName() {
        // A new formatter per call avoids sharing SimpleDateFormat state between threads; the
        // eight-digit result names the per-day folder used by the overflow file writers.
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance()
                .getTime());
    }

    /**
     * 获取系统IP
     *
     * @return IP地址
     */
    public static String getLocalIp() {
        // Used as both the reporting and the affected IP in addErrorInfoForMySelf.
        return Constants.SYSTEM_INET_ADDRESS;
    }

    public static String getWebIPByMissionId(Long missionId) {
        return missionIdWebIPNMap.get(missionId);
    }

    public static void addMissionIdWebIPMap(Long missionId, String webIp) {
        // A later call for the same mission ID replaces the earlier web IP.
        missionIdWebIPNMap.put(missionId, webIp);

        logger.debug("添加任务ID与系统IP映射: 任务ID[" + missionId + "]" + "来自Web[" + webIp + "]");
    }

    public static void removeMissionIdWebIPMap(Long missionId) {
        missionIdWebIPNMap.remove(missionId);

        logger.debug("删除任务ID与系统IP映射: 任务ID[" + missionId + "]");
    }

    public static void clearMissionIdWebIPMap() {
        missionIdWebIPNMap.clear();

        logger.debug("清空任务ID与系统IP映射");
    }

    /**
     * 将工作集合标识指向另一个集合
     */
    public static void chengeDeteDataFlag() {
        // Only the flag and its log line change; the detection cache methods below read and write
        // DETE_DATA_QUEUE, which this flag does not select.
        deteDataFlag = !deteDataFlag;
        logger.info("监测数据缓存集合变更为集合" + (deteDataFlag ? "1" : "2"));
    }

    /**
     * 取出队列中全部缓存内容
     *
     * @return 取出的缓存内容集合
     */
    public synchronized static LinkedList<byte[]> getDeteDataList() {
        // drainTo moves every queued record into the new list and empties the queue, so a second
        // call right after returns an empty list. The class lock keeps this and
        // getNotResovlingDeteDataList from draining at the same moment, while producers can keep
        // adding.
        LinkedList<byte[]> result = U.newLinkedList();
        DETE_DATA_QUEUE.drainTo(result);
        return result;
    }

    /**
     * Size at this instant; producers may add more while the caller acts on it.
     */
    public static int getAllDeteDataNum() {
        return DETE_DATA_QUEUE.size();
    }

    /**
     * 取出队列中全部缓存内容, 用于存储到硬盘
     *
     * @return 取出的缓存内容集合
     */
    public synchronized static LinkedList<byte[]> getNotResovlingDeteDataList() {
        // Drains the same queue as getDeteDataList. In saveDetectDataToDisk this runs first, so it
        // takes everything queued so far and the later getDeteDataList call sees only records
        // added in between.
        LinkedList<byte[]> result = U.newLinkedList();
        DETE_DATA_QUEUE.drainTo(result);
        return result;
    }

    /**
     * 添加检测数据到缓存
     *
     * @param dsb DataStringBuilder对象toString()
     */
    public static void addDeteData(byte[] dsb) {
        if (Constants.DEBUG_COMMON_ADDDETEDATA) {
            // Logged only when the debug switch is on, since it decodes every record with the
            // platform charset.
            logger.debug(new String(dsb));
        }

        // add on this unbounded deque never blocks; the record joins the tail, and consumers take
        // from the head through takeDeteDataQueue or pollDeteDataQueue.
        DETE_DATA_QUEUE.add(dsb);
    }

    /**
     * 将无监测数据的节点移动位列表前端
     */
    public static void moveNoDeteDataNodeFirst(String ip) {
        // The lock makes the remove and the insert one step for callers using this lock, so they
        // never see the IP missing or listed twice in between.
        synchronized (NO_DETEC_DATA_NODE_LOCK) {
            if (StringUtils.isNotBlank(ip)) {
                // remove(Object) drops only the first occurrence; if addNoDeteDataNode stored the
                // IP twice, one copy stays further down the list.
                noDetectDataNodeList.remove(ip);

                noDetectDataNodeList.add(0, ip);

                logger.debug("无监测数据节点列表 移动节点到最前面：" + ip);
            }
        }
    }

    /**
     * 将无监测数据的节点添加到列表
     */
    public static void addNoDeteDataNode(String ip) {
        synchronized (NO_DETEC_DATA_NODE_LOCK) {
            if (StringUtils.isNotBlank(ip)) {
                // No duplicate check: adding the same IP twice stores it twice.
                noDetectDataNodeList.add(ip);

                logger.debug("无监测数据节点列表 添加节点：" + ip);
            }
        }
    }

    /**
     * 将指定值集合添加至缓存中
     *
     * @param dbsList 检测数据集合
     */
    public static void addAllDeteDataList(List<byte[]> dbsList) {
        // An empty list adds nothing, and a null list makes addAll throw.
        DETE_DATA_QUEUE.addAll(dbsList);
    }

    /**
     * 清空监测数据缓存队列
     */
    public static void clearDeteDataList() {
        synchronized (DETEC_DATA_LOCK) {
            // Drains DETE_DATA_QUEUE and discards what was drained; DETEC_DATA_LOCK only orders
            // this against other users of that lock, and producers keep adding meanwhile.
            getDeteDataList().clear();

            logger.info("清空该集合");
        }
    }

    /**
     * 将工作集合标识指向另一个集合
     */
    public static void changeAlarmDataFlag() {
        // After the flip addAlarmData writes to the other list, and getAlarmDataList returns the
        // list that was being written before. Example: with the flag true producers fill list 1;
        // after the flip they fill list 2 and getAlarmDataList returns list 1.
        alarmDataFlag = !alarmDataFlag;

        logger.info("告警数据缓存集合变更为集合" + (alarmDataFlag ? "1" : "2"));
    }

    /**
     * 获取未处理的缓存内容
     *
     * @return 缓存内容集合
     */
    public static LinkedList<String[]> getAlarmDataList() {
        // Returns the list producers are not writing to: with the flag false new alarms go to list
        // 2, so list 1 is the one to process.
        if (!alarmDataFlag) {
            logger.info("取到集合1的缓存告警数据 共" + alarmDataList1.size());

            return alarmDataList1;
        } else {
            logger.info("取到集合2的缓存告警数据 共" + alarmDataList2.size());

            return alarmDataList2;
        }
    }

    /**
     * 获取待处理的缓存内容
     *
     * @return 缓存内容集合
     */
    public static LinkedList<String[]> getNotResovlingWarnDataList() {
        // The opposite of getAlarmDataList: returns the list producers are filling right now,
        // which saveWarningDataToDisk also writes out.
        if (alarmDataFlag) {
            logger.info("取到集合1的缓存告警数据 共" + alarmDataList1.size());

            return alarmDataList1;
        } else {
            logger.info("取到集合2的缓存告警数据 共" + alarmDataList2.size());

            return alarmDataList2;
        }
    }

    /**
     * 添加告警数据到缓存
     *
     * @param dsb
     */
    public static void addAlarmData(String[] dsb) {
        synchronized (ALARM_DATA_LOCK) {
            // Null or empty arrays are dropped, so a consumer never gets an alarm record with no
            // fields.
            if (dsb == null || dsb.length == 0) {
                logger.debug("告警数据 字节长度0 无需添加到监测数据集合");

                return;
            }

            // The flag is read inside ALARM_DATA_LOCK, so the whole add goes into one list.
            if (alarmDataFlag) {
                logger.debug("告警数据 添加到 集合1");

                alarmDataList1.add(dsb);
            } else {
                logger.debug("告警数据 添加到 集合2");

                alarmDataList2.add(dsb);
            }
        }
    }

    /**
     * 添加告警数据到缓存
     *
     * @param dbsList 告警数据集合
     */
    public static void addAllAlarmDataList(List<String[]> dbsList) {
        synchronized (ALARM_DATA_LOCK) {
            // addAll keeps the caller's order; a null or empty list is ignored.
            if (dbsList == null || dbsList.size() == 0) {
                logger.debug("告警数据 个数0 无需添加到监测数据集合");

                return;
            }

            if (alarmDataFlag) {
                logger.debug("告警数据 添加到 集合1");

                alarmDataList1.addAll(dbsList);
            } else {
                logger.debug("告警数据 添加到 集合2");

                alarmDataList2.addAll(dbsList);
            }
        }
    }

    /**
     * 销毁 当前工作集合中的元素
     */
    public static void clearAlarmDataList() {
        synchronized (ALARM_DATA_LOCK) {
            // Clears the list getAlarmDataList picks, which is the one not receiving new alarms.
            getAlarmDataList().clear();

            logger.info("清空该集合");
        }
    }

    /**
     * 将工作集合标识指向另一个集合
     */
    public static void changeErrorInfoFlag() {
        // Same two-list scheme as the alarm cache: after the flip addErrorInfo writes to the other
        // list and getErrorInfoList returns the one just filled.
        errorInfoFlag = !errorInfoFlag;

        logger.info("错误信息集合变更为集合" + (errorInfoFlag ? "1" : "2"));
    }

    /**
     * 获取未处理的缓存内容
     *
     * @return 缓存内容集合
     */
    public static LinkedList<NmsErrorInfo> getErrorInfoList() {
        // Flag false means new errors go to list 2, so list 1 is handed out for processing.
        if (!errorInfoFlag) {
            logger.info("取到集合1的错误信息数据 共" + errorInfoList1.size());

            return errorInfoList1;
        } else {
            logger.info("取到集合2的错误信息数据 共" + errorInfoList2.size());

            return errorInfoList2;
        }
    }

    /**
     * 获取未处理的缓存内容
     *
     * @return 缓存内容集合
     */
    public static LinkedList<NmsErrorInfo> getNotResovlingErrorInfoList() {
        // Returns the list currently receiving errors, the one the consumer has not taken yet.
        if (errorInfoFlag) {
            logger.info("取到集合1的缓存错误数据 共" + errorInfoList1.size());

            return errorInfoList1;
        } else {
            logger.info("取到集合2的缓存错误数据 共" + errorInfoList2.size());

            return errorInfoList2;
        }
    }

    /**
     * 添加错误信息到缓存
     *
     * @param dsb
     */
    public static void addErrorInfo(NmsErrorInfo dsb) {
        synchronized (ERROR_INFO_LOCK) {
            if (dsb == null) {
                logger.debug("错误信息 为空 无需添加到监测数据集合");

                return;
            }

            // List 1 receives errors while the flag is true and list 2 while it is false; a null
            // record was already dropped above.
            if (errorInfoFlag) {
                logger.debug("错误信息 添加到 集合1");

                errorInfoList1.add(dsb);
            } else {
                logger.debug("错误信息 添加到 集合2");

                errorInfoList2.add(dsb);
            }
        }
    }

    /**
     * 添加错误数据到缓存
     *
     * @param dbsList 错误信息集合
     */
    public static void addAllErrorInfoList(List<NmsErrorInfo> dbsList) {
        synchronized (ERROR_INFO_LOCK) {
            if (dbsList == null || dbsList.size() == 0) {
                logger.debug("错误信息 个数0 无需添加到监测数据集合");

                return;
            }

            if (errorInfoFlag) {
                logger.debug("错误信息 添加到 集合1");

                errorInfoList1.addAll(dbsList);
            } else {
                logger.debug("错误信息 添加到 集合2");

                errorInfoList2.addAll(dbsList);
            }
        }
    }

    /**
     * 插入对Server自生的异常信息
     *
     * @param errorCode
     * @param errorState
     * @param errortDesc
     */
    public static void addErrorInfoForMySelf(String errorCode, Long errorState, String errortDesc) {
        // Both the reporting and the affected IP are this server's own address, and the time is
        // the moment of the call.
        addErrorInfo(new NmsErrorInfo(errorCode, Calendar.getInstance().getTime(),
                getLocalIp(), getLocalIp(), errorState, errortDesc));
    }

    public static void addErrorInfo(String errorCode, String errortIp, Date errorTime, Long errorState, String errortDesc) {
        // The reporting IP is this server; the affected IP and the time come from the caller.
        addErrorInfo(new NmsErrorInfo(errorCode, errorTime,
                getLocalIp(), errortIp, errorState, errortDesc));
    }

    public static void addErrorInfo(String errorCode, String errorGetIp, String errortIp, Date errorTime, Long errorState, String errortDesc) {
        // Both IPs come from the caller, for errors seen on behalf of another host.
        addErrorInfo(new NmsErrorInfo(errorCode, errorTime,
                errorGetIp, errortIp, errorState, errortDesc));
    }

    /**
     * 销毁 当前工作集合中的元素
     */
    public static void clearErrorInfoList() {
        synchronized (ERROR_INFO_LOCK) {
            // Clears the list getErrorInfoList picks, the one not receiving new errors.
            getErrorInfoList().clear();

            logger.info("清空该集合");
        }
    }

    /**
     * 注册线程，运行检查
     *
     * @param key    键
     * @param future 线程
     */
    public static void registRunnable(String key, Future<?> future) {
        synchronized (REGISTER_LOCK) {
            // A second call with the same key replaces the earlier future in the map without
            // cancelling it.
            futureMap.put(key, future);

            logger.info("线程 " + key + " 注册成功");
        }
    }

    /**
     * 检查是否有该线程在运行中....
     *
     * @param key 键
     * @return 状态
     */
    public static boolean isRunnableRegist(String key) {
        synchronized (REGISTER_LOCK) {
            // A finished or cancelled future still counts as registered until one of the cancel
            // methods removes its key.
            if (futureMap.get(key) != null) {
                logger.info("线程 " + key + " 状态: 已存在");
            } else {
                logger.info("线程 " + key + " 状态: 不存在");

                return false;
            }

            return true;
        }
    }

    /**
     * 从注册表中销毁 (带阻断)
     *
     * @param key 键
     */
    public static void cancelRunnableAtOnce(String key) {
        synchronized (REGISTER_LOCK) {
            Future<?> future = futureMap.get(key);

            if (future != null) {
                // Done or cancelled tasks are only unregistered; cancel(true) interrupts a running
                // task, and it stops only if its code reacts to the interrupt.
                if (future.isDone() || future.isCancelled()) {
                    logger.info("线程 " + key + " 状态: 已停止");

                    futureMap.remove(key);
                } else {
                    logger.info("线程 " + key + " 状态: 运行中");

                    future.cancel(true);

                    futureMap.remove(key);

                    logger.info("线程 " + key + " 注销成功");
                }
            } else {
                logger.info("线程 " + key + " 状态: 不存在");
            }
        }
    }

    /**
     * 从注册表中销毁 (不带阻断)
     *
     * @param key 键
     */
    public static void cancelRunnable(final String key) {
        // This first lookup runs without REGISTER_LOCK and only decides whether to hand off; the
        // submitted task looks the key up again under the lock, since the entry can change before
        // it runs.
        final Future<?> future = futureMap.get(key);

        if (future == null) {
            logger.info("线程 " + key + " 状态: 不存在");
        } else {
            // The caller returns at once and the cancel runs on a pool thread, so the key can
            // still be registered right after this call returns.
            service.submit(new Runnable() {
                public void run() {
                    synchronized (REGISTER_LOCK) {
                        Thread.currentThread().setName(
                                "Write Off Thread " + key);

                        Future<?> future = futureMap.get(key);

                        if (future != null) {
                            if (future.isDone() || future.isCancelled()) {
                                logger.info("线程状态: 已停止");

                                futureMap.remove(key);
                            } else {
                                logger.info("线程状态: 运行中");

                                future.cancel(true);

                                futureMap.remove(key);

                                logger.info("注销成功");
                            }
                        } else {
                            logger.info("线程状态: 不存在");
                        }
                    }
                }
            });
        }
    }

    /**
     * 返回InsertTable
     *
     * @return
     */
    public static Map<String, TableModel> getInsertTable() {
        // Returns the live map itself, so entries a caller adds are what
        // getClassNameByCheckTypeName and detecSelf see.
        return InsertTable;
    }

    public static String[] alarmExceptionInfo(long setInfoId,
                                              String checkIp, String checkType, String processName,
                                              long checkTime, long level, long state, String exInfo) {
        // Nine positional fields: setInfo ID, node sequence ID, check type, process name, check
        // time, creation time, level, state and message.
        String[] datas = new String[9];

        datas[0] = String.valueOf(setInfoId);
        // An IP missing from IP_UUIDMap becomes the text "null", since String.valueOf on a null
        // Long object gives that.
        datas[1] = String.valueOf(getIpSeqIdMap().get(checkIp));
        datas[2] = checkType;
        datas[3] = processName;
        // A check time of 0 becomes an empty field rather than "0".
        datas[4] = checkTime == 0 ? "" : String.valueOf(checkTime);
        datas[5] = String.valueOf(System.currentTimeMillis());
        datas[6] = String.valueOf(level);
        datas[7] = String.valueOf(state);
        // A null message becomes empty, and a longer one keeps its first 250 characters, so a
        // 300-character message is cut to 250.
        datas[8] = exInfo == null ? "" : exInfo.length() > 250 ? exInfo
                .substring(0, 250) : exInfo;

        return datas;
    }

    /**
     * 获取任务信号量
     */
    public static void acquireMissionSemaphore() {
        // Blocks, ignoring interrupts, until a permit is free; the semaphore is fair, so waiters
        // get permits in arrival order. Each acquire must be matched by one
        // releaseMissionSemaphore, which sendMissionInfo does in its watcher or in its catch
        // block.
        missionSemaphore.acquireUninterruptibly();

        logger.debug("任务锁 已申请 剩余可用许可:> " + missionSemaphore.availablePermits());
    }

    /**
     * 释放任务信号量
     */
    public static void releaseMissionSemaphore() {
        // Semaphore.release adds a permit even with no prior acquire, so an unmatched call lifts
        // the limit above MISSION_RELEASE_SEMAPHORE_MAX.
        missionSemaphore.release();

        logger.debug("任务锁 已释放 当前可用许可:> " + missionSemaphore.availablePermits());
    }

    /**
     * 获取监测信号量
     */
    public static void acquireMonitorSemaphore() {
        // Logged before the wait as well as after, so a log with only this line marks a caller
        // waiting on a full semaphore.
        logger.debug("监测锁 正在申请 剩余可用许可:> " + monitorSemaphore.availablePermits());

        monitorSemaphore.acquireUninterruptibly();

        logger.debug("监测锁 已申请 剩余可用许可:> " + monitorSemaphore.availablePermits());
    }

    /**
     * 释放监测信号量
     */
    public static void releaseMonitorSemaphore() {
        // Called once per acquire, by the watcher in runMonitorRunnable or by its catch block.
        monitorSemaphore.release();

        logger.debug("监测锁 已释放 当前可用许可:> " + monitorSemaphore.availablePermits());
    }

    /**
     * 获取变更信号量
     */
    public static void acquireChangeSemaphore() {
        // Fair and uninterruptible like the other task semaphores; runChangeRunnable's watcher
        // releases it when the change work ends.
        changeSemaphore.acquireUninterruptibly();

        logger.debug("变更锁 已申请 剩余可用许可:> " + changeSemaphore.availablePermits());
    }

    /**
     * 释放变更信号量
     */
    public static void releaseChangeSemaphore() {
        changeSemaphore.release();

        logger.debug("变更锁 已释放 当前可用许可:> " + changeSemaphore.availablePermits());
    }

    /**
     * 获取Server信号量
     */
    public static void acquireServerSemaphore() throws InterruptedException {
        // With the switch off neither acquire nor release touches the semaphore, so both must see
        // the same switch value for permits to balance.
        if (Constants.SERVER_ACCEPT_SEMAPHORE_FLAG) {
            // Unlike the task semaphores this wait can be interrupted, and then
            // InterruptedException reaches the caller with no permit taken.
            SERVER_ACCEPT_SEMAPHORE.acquire();

            logger.debug("Server Semaphore 已申请 剩余可用许可:> " + SERVER_ACCEPT_SEMAPHORE.availablePermits());
        } else {
            logger.debug("禁用 Server Semaphore ");
        }
    }

    /**
     * 释放Server信号量
     */
    public static void releaseServerSemaphore() {
        if (Constants.SERVER_ACCEPT_SEMAPHORE_FLAG) {
            SERVER_ACCEPT_SEMAPHORE.release();

            logger.debug("Server Semaphore 已释放 当前可用许可:> " + SERVER_ACCEPT_SEMAPHORE.availablePermits());
        } else {
            logger.debug("禁用 Server Semaphore ");
        }
    }

    /**
     * 加入到队列尾端
     *
     * @param result2
     */
    public static void addResultToResultList(MissionResult2 result2) {
        logger.debug("任务结果加入到 结果队列 " + result2.getMissionType()
                + " <> " + result2.getMissionId() + " <> " + result2.getUuid()
        );

        // Types 1 to 6 each have their own list and lock, so results of different types do not
        // wait on one another; any other type is dropped without a log line.
        switch (result2.getMissionType().intValue()) {
            case 1:
                synchronized (missionResult2List1) {
                    missionResult2List1.add(result2);
                }
                break;
            case 2:
                synchronized (missionResult2List2) {
                    missionResult2List2.add(result2);
                }
                break;
            case 3:
                synchronized (missionResult2List3) {
                    missionResult2List3.add(result2);
                }
                break;
            case 4:
                synchronized (missionResult2List4) {
                    missionResult2List4.add(result2);
                }
                break;
            case 5:
                synchronized (missionResult2List5) {
                    missionResult2List5.add(result2);
                }
                break;
            case 6:
                synchronized (missionResult2List6) {
                    missionResult2List6.add(result2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 从指定结果列表中批量删除数据
     *
     * @param missionType 任务类型
     * @param resultList  结果列表
     */
    public static void removeResultsFormList(int missionType,
                                             LinkedList<MissionResult2> resultList) {
        // Null or empty batches return before any lock is taken.
        if (resultList != null && resultList.size() > 0) {
            switch (missionType) {
                case 1:
                    synchronized (missionResult2List1) {
                        logger.debug("从长度为" + missionResult2List1.size()
                                + " 的 任务结果集合1 中删除 " + resultList.size() + " 个");

                        // removeAll matches by equals, so every entry in the live list equal to
                        // any entry in the batch is removed.
                        missionResult2List1.removeAll(resultList);
                    }
                    break;
                case 2:
                    synchronized (missionResult2List2) {
                        logger.debug("从长度为" + missionResult2List2.size()
                                + " 的 任务结果集合2 中删除 " + resultList.size() + " 个");

                        missionResult2List2.removeAll(resultList);
                    }
                    break;
                case 3:
                    synchronized (missionResult2List3) {
                        logger.debug("从长度为" + missionResult2List3.size()
                                + " 的 任务结果集合3 中删除 " + resultList.size() + " 个");

                        missionResult2List3.removeAll(resultList);
                    }
                    break;
                case 4:
                    synchronized (missionResult2List4) {
                        logger.debug("从长度为" + missionResult2List4.size()
                                + " 的 任务结果集合4 中删除 " + resultList.size() + " 个");

                        missionResult2List4.removeAll(resultList);
                    }
                    break;
                case 5:
                    synchronized (missionResult2List5) {
                        logger.debug("从长度为" + missionResult2List5.size()
                                + " 的 任务结果集合5 中删除 " + resultList.size() + " 个");

                        missionResult2List5.removeAll(resultList);
                    }
                    break;
                case 6:
                    synchronized (missionResult2List6) {
                        logger.debug("从长度为" + missionResult2List6.size()
                                + " 的 任务结果集合6 中删除 " + resultList.size() + " 个");

                        missionResult2List6.removeAll(resultList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取指定的结果集合克隆
     *
     * @param missionType 指定任务类型
     * @return 任务结果克隆集合
     */
    public static LinkedList<MissionResult2> getResultListClone(int missionType) {
        // Types outside 1 to 6 leave this null, which callers such as saveResultDataToDisk check
        // for.
        LinkedList<MissionResult2> mr2List = null;

        switch (missionType) {
            case 1:
                synchronized (missionResult2List1) {
                    // A shallow copy taken under the list's lock: the caller can iterate it while
                    // producers keep adding, but the MissionResult2 objects are shared with the
                    // live list.
                    mr2List = (LinkedList<MissionResult2>) missionResult2List1
                            .clone();
                }
                break;
            case 2:
                synchronized (missionResult2List2) {
                    mr2List = (LinkedList<MissionResult2>) missionResult2List2
                            .clone();
                }
                break;
            case 3:
                synchronized (missionResult2List3) {
                    mr2List = (LinkedList<MissionResult2>) missionResult2List3
                            .clone();
                }
                break;
            case 4:
                synchronized (missionResult2List4) {
                    mr2List = (LinkedList<MissionResult2>) missionResult2List4
                            .clone();
                }
                break;
            case 5:
                synchronized (missionResult2List5) {
                    mr2List = (LinkedList<MissionResult2>) missionResult2List5
                            .clone();
                }
                break;
            case 6:
                synchronized (missionResult2List6) {
                    mr2List = (LinkedList<MissionResult2>) missionResult2List6
                            .clone();
                }
                break;
            default:
                break;
        }

        return mr2List;
    }

    /**
     * 从请求等待集合中添加到即时任务队列
     *
     * @param mission
     */
    public static void assignMssion(MissionStateTable mission) {
        try {
            logger.info("分配任务 id: " + mission.getMissionId() + " State: "
                    + mission.getMissionState() + " 分配到即时任务队列");

            // The branch choices below read this snapshot, while the edits go through the locked
            // add and remove helpers on the live list.
            LinkedList<MissionStateTable> missionList = getReserveMissionListClone();

            // Case 1, the mission already heads the queue: the polling task is cancelled and
            // unregistered first, the head entry is swapped for the new object, and polling is
            // scheduled again with no delay.
            if (missionList.size() > 0
                    && missionList.get(0).getMissionId().longValue() == mission
                    .getMissionId().longValue()) {
                getFutureMap().get("missionThread").cancel(true);
                getFutureMap().remove("missionThread");

                removeMissionToReserveMissionList(missionList.get(0));
                addMissionToReserveMissionList(0, mission);

                registRunnable("missionThread", scheduled
                        .schedule(getFirstStartThread(), 0, TimeUnit.SECONDS));
            } else if (getFutureMap().get("missionThread") != null) {
                boolean flag = true;

                for (int i = 0; i < missionList.size(); i++) {
                    MissionStateTable misTable = missionList.get(i);

                    if (misTable.getMissionId().longValue() == mission.getMissionId().longValue()) {
                        // add(i, ...) inserts, so the earlier entry with this ID moves to i + 1
                        // and both stay queued.
                        addMissionToReserveMissionList(i, mission);

                        flag = false;

                        break;
                    }
                }

                if (flag) {
                    addMissionToReserveMissionList(mission);
                }

                // A cancelled or finished poll would never pick up the new entry, so a fresh run
                // is scheduled with no delay; a poll still running is left alone.
                if (getFutureMap().get("missionThread").isCancelled()) {
                    registRunnable("missionThread", scheduled
                            .schedule(getFirstStartThread(), 0, TimeUnit.SECONDS));
                } else if (getFutureMap().get("missionThread").isDone()) {
                    registRunnable("missionThread", scheduled
                            .schedule(getFirstStartThread(), 0, TimeUnit.SECONDS));
                }
            } else {
                // Case 3, no polling registered: the mission is appended and the first poll is
                // scheduled at once.
                addMissionToReserveMissionList(mission);

                registRunnable("missionThread", scheduled.schedule(
                        getFirstStartThread(), 0, TimeUnit.SECONDS));
            }

            logger.debug("当前任务队列中任务数： " + getReserveMissionListClone().size());
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller cannot tell whether the mission
            // was queued.
            logger.error("", e);
        }
    }

    /**
     * 启动即时监测线程
     *
     * @param runnable
     */
    public static void runMonitorRunnable(final Runnable runnable) {
        try {
            // Blocks until a monitor permit is free, which caps monitor tasks running at once at
            // DETEC_RELEASE_SEMAPHORE_MAX.
            acquireMonitorSemaphore();

            final Future<?> future = service.submit(runnable);

            // Captured on the caller's thread so the watcher's log lines carry the caller's name.
            final String threadName = Thread.currentThread().getName();

            // The watcher holds a second thread of the same fixed pool for its whole wait, so each
            // monitor run occupies two pool threads while its task runs.
            service.submit(new Runnable() {
                public void run() {
                    Thread.currentThread().setName(threadName);

                    try {
                        // Waits at most SINGLE_NODE_DETECT_TIMEOUT seconds; a timeout, a failure
                        // inside the task and an interrupt all land in the catch.
                        future.get(Constants.SINGLE_NODE_DETECT_TIMEOUT,
                                TimeUnit.SECONDS);
                    } catch (Exception e) {
                        logger.error("Active Monitoring：" + threadName
                                + " Wait for timeout anomaly", e);

                        if (future != null) {
                            if (future.isDone() || future.isCancelled()) {
                                logger.info("线程 " + threadName + " 状态: 已停止");
                            } else {
                                logger.info("线程 " + threadName + " 状态: 运行中");

                                // Only a task still running is interrupted; it stops only if its
                                // code reacts to the interrupt.
                                future.cancel(true);
                            }
                        } else {
                            logger.info("线程 " + threadName + " 状态: 不存在");
                        }
                    } finally {
                        // The permit comes back here whatever the task did, so a stuck task holds
                        // it no longer than the timeout.
                        releaseMonitorSemaphore();
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Application signal anomaly", e);

            // Reached when a submit fails after the permit was taken, so the permit is returned
            // here because no watcher will return it.
            releaseMonitorSemaphore();
        }
    }

    /**
     * 发送任务信息
     *
     * @param mission
     * @param callable
     * @param uuid
     * @param testNum
     * @param startTime
     * @param endTime
     */
    public static void sendMissionInfo(final MissionStateTable mission,
                                       SSLSocketCallable callable, final long uuid, final Integer testNum,
                                       final Long startTime, final Long endTime) {
        try {
            // 申请信号量, 并:阻塞等待
            acquireMissionSemaphore();

            // The callable's result drives the outcome below: an Integer means the connection was
            // not made, and a String carries the node's reply.
            final Future<Object> future = service.submit(callable);

            final String threadName = Thread.currentThread().getName();

            service.submit(new Runnable() {
                public void run() {
                    Thread.currentThread().setName(threadName);

                    try {
                        MissionResult2 result2;

                        // Fields known before the reply are set first, so every recorded result
                        // carries mission ID, type, node, loop flag and time window.
                        result2 = new MissionResult2();
                        result2.setMissionId(mission.getMissionId());
                        result2.setMissionType(mission.getMissionType());
                        result2.setUuid(uuid);
                        result2.setLoopFlag(mission.getLoopFlag());
                        result2.setStartTime(startTime);
                        result2.setEndTime(endTime);

                        logger.debug("result Info: " + future.get());

                        /* 任务连接创建失败*/
                        if (future.get() instanceof Integer) return;

                        // A completed future returns the same value on each get, so reading it
                        // three times does not rerun the callable.
                        String resultStr = (String) future.get();

                        if (StringUtils.isNotEmpty(resultStr)) {
                            // The reply is a code and a description split on the first "$@$"; for
                            // example "0$@$copied" gives result 0 and description "copied".
                            String[] str = resultStr.split("\\$@\\$", 2);

                            /*兼容以:分隔的结果*/
                            if (str.length <= 1) {
                                // Fallback for replies without "$@$": "1:disk full: /tmp" splits
                                // at the first colon into result 1 and description "disk full:
                                // /tmp".
                                str = resultStr.split(":", 2);
                            }
                            // An empty code leaves the result unset; a non-numeric code throws
                            // NumberFormatException, which the catch logs, and nothing is
                            // recorded.
                            if (StringUtils.isNotEmpty(str[0]))
                                result2.setResult(Long.parseLong(str[0]));
                            if (str.length > 1)
                                result2.setDescription(str[1]);

                            addResultToResultList(result2);
                        } else {
                            // An empty reply is recorded only on the last attempt, when testNum
                            // equals MISSION_RELEASE_TIMES; earlier attempts record nothing,
                            // leaving room for a retry.
                            if (testNum.intValue() == Constants.MISSION_RELEASE_TIMES.intValue()) {
                                // 任务状态为6时 撤销失败
                                if (mission.getMissionState().longValue() == 6L) {
                                    // State 6 is recorded as result 6 with the revoke-failure
                                    // text; any other state as result 1, detail 41 and the
                                    // issue-failure text.
                                    result2.setResult(6L);
                                    result2.setDescription("i18n_server.Common.revokeFail_n81i");

                                    addResultToResultList(result2);
                                } else {
                                    result2.setResult(1L);
                                    result2.setResultDetail(41L);
                                    result2.setDescription("i18n_server.Common.missionLssueFail_n81i");

                                    addResultToResultList(result2);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.error("", e);
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        // Runs on every path through the watcher, including the early return for
                        // an Integer result, so each permit taken is given back once.
                        releaseMissionSemaphore();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when acquiring or submitting fails; when nodeInfoMape has no entry for the
            // node, the log shows null in its place.
            logger.warn(nodeInfoMape.get(uuid) + " Task " + mission.getMissionId()
                    + " failure of communication creation");

            // 如果是最后一次的 失败处理
            if (testNum.intValue() == Constants.MISSION_RELEASE_TIMES.intValue()) {
                MissionResult2 result2 = new MissionResult2();
                result2.setMissionId(mission.getMissionId());
                result2.setMissionType(mission.getMissionType());
                result2.setUuid(uuid);

                result2.setResult(1L);
                result2.setDescription("i18n_server.Common.createConnectionFail_n81i");

                addResultToResultList(result2);
            }

            // Balances the acquire above, since no watcher was started to release it.
            releaseMissionSemaphore();
        }
    }

    /**
     * 启动变更后续线程
     *
     * @param runnable
     */
    public static void runChangeRunnable(final Object runnable) {
        try {
            acquireChangeSemaphore();

            Future<?> future0;

            // Runnable is tested first, so an object implementing both interfaces is submitted as
            // a Runnable and its call method is not used.
            if (runnable instanceof Runnable) {
                future0 = service.submit((Runnable) runnable);
            } else if (runnable instanceof Callable) {
                future0 = service.submit((Callable) runnable);
            } else {
                // Any other object leaves future null; the watcher's get then throws, the error is
                // logged, and the permit is still released in finally.
                future0 = null;
            }

            final Future<?> future = future0;
            final String threadName = Thread.currentThread().getName();

            service.submit(new Runnable() {
                public void run() {
                    Thread.currentThread().setName(threadName);

                    try {
                        // No timeout here, unlike the monitor watcher: the change permit stays
                        // taken until the change work ends.
                        future.get();
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        releaseChangeSemaphore();
                    }
                }
            });
        } catch (Exception e) {
            logger.error("", e);

            releaseChangeSemaphore();
        }
    }

    /**
     * 验证是否处于本服务器IP管理区间
     *
     * @param ip IP地址
     * @return 是否管辖
     */
    public static boolean hasIpInIpSegment(String ip) {
        // A converted value of 0 is treated below as outside every segment.
        Long ipn = IpCovert.ipToLong(ip);

        List<ServerIpSegment> list = getServerTable().getIpSegList();

        if (ipn != 0L && list != null && list.size() > 0) {
            for (ServerIpSegment segment : list) {

                // Both bounds are inclusive: for a segment from 100 to 200 as numbers, both 100
                // and 200 count as managed.
                if (segment != null && segment.getStartIpn() <= ipn && ipn <= segment.getEndIpn()) {
                    logger.debug("ip 存在于 区间["
                            + segment.getStartIp() + "," + segment.getEndIp()
                            + "]");

                    return true;
                }

            }

            logger.debug("ip 不在当前Server的管理区间");
        } else {
            logger.debug("ip 不在当前Server的管理区间");
        }

        return false;
    }

    /**
     * 根据IP获取成员标识
     *
     * @param ip
     * @return
     */
    public static Long getUUIDByIp(String ip) {
        // Returns the mapped ID, or null when the IP is not registered.
        return IP_UUIDMap.get(ip) == null ? null : IP_UUIDMap.get(ip);
    }

    public static String getNodeIpByUUID(Long uuid) {
        return nodeInfoMape.get(uuid) == null ? null : nodeInfoMape.get(uuid).getNodeIp();
    }

    public static Integer getSnmpVerByUUID(Long uuid) {
        // Falls back to COMMON_SNMP_VERSION when the node is unknown or has no SNMP version set.
        return ((nodeInfoMape.get(uuid) == null) || (nodeInfoMape.get(uuid).getSnmpVersion() == null)) ?
                Constants.COMMON_SNMP_VERSION :
                nodeInfoMape.get(uuid).getSnmpVersion();
    }

    /**
     * 通过监测项目英文标识获取数据表名称
     *
     * @param checkTypeName
     * @return
     */
    public static String getClassNameByCheckTypeName(String checkTypeName) {
        // The check type must be present in InsertTable; an unknown one has no TableModel and the
        // call fails.
        String tableName = getInsertTable().get(checkTypeName).getTableName();

        if (StringUtils.isNotEmpty(tableName) && tableName.startsWith("DI_")) {
            // replaceFirst strips the prefix once: "DI_CPU" becomes "CPU", and names without the
            // prefix come back unchanged.
            tableName = tableName.replaceFirst("DI_", "");
        }

        return tableName;
    }

    /**
     * 获取 监测结果 告警信息等级值 和 触发规则
     *
     * @param alarmInfos 告警设置规则集合
     * @param sysData    监测结果集合
     * @return 告警等级 / 告警设置值列
     * @throws Exception
     */
    public static String[] getAlarmState(List<AlarmInfo> alarmInfos,
                                         String[] sysData) throws Exception {
        // Stays null when there are no rules, and is set back to null at the end when no rule
        // fired, so null means no alarm.
        String[] strs = null;

        logger.debug("alarm Infos : "
                + (alarmInfos == null ? null : Json.toJson(alarmInfos, JsonFormat.tidy())));

        // 字段阀值比较处理
        if (alarmInfos != null) {
            // Three parallel accumulators, each entry followed by a pipe: showNum positions, alarm
            // levels and threshold values.
            strs = new String[]{"", "", ""};
            double result;

            for (AlarmInfo alarm : alarmInfos) {
                // showNum is 1-based; a rule pointing past the end of sysData is skipped without a
                // log line.
                if (sysData.length >= alarm.getShowNum()) {
                    if (sysData[alarm.getShowNum() - 1] == null) {
                        logger.error("Monitoring data is empty and can not do alarm verification");

                        continue;
                    }

                    // 基于字符串的告警判断
                    if ("equal".equals(alarm.getPoliceSysmbols())) {
                        // "equal" compares the whole text exactly and with case.
                        if (sysData[alarm.getShowNum() - 1].equals(alarm
                                .getPoliceValue())) {
                            String nums = strs[0];

                            strs[0] = nums + alarm.getShowNum() + "|";

                            String levels = strs[1];

                            strs[1] = levels + alarm.getPoliceLevel() + "|";

                            String values = strs[2];

                            strs[2] = values + alarm.getPoliceValue() + "|";
                        }

                        continue;
                    }

                    if ("include".equals(alarm.getPoliceSysmbols())) {
                        // "include" fires when the threshold text occurs anywhere in the reading.
                        if (sysData[alarm.getShowNum() - 1].indexOf(alarm
                                .getPoliceValue()) != -1) {
                            String nums = strs[0];

                            strs[0] = nums + alarm.getShowNum() + "|";

                            String levels = strs[1];

                            strs[1] = levels + alarm.getPoliceLevel() + "|";

                            String values = strs[2];

                            strs[2] = values + alarm.getPoliceValue() + "|";
                        }

                        continue;
                    }

                    if ("exclude".equals(alarm.getPoliceSysmbols())) {
                        // "exclude" fires when the threshold text does not occur in the reading.
                        if (sysData[alarm.getShowNum() - 1].indexOf(alarm
                                .getPoliceValue()) == -1) {
                            String nums = strs[0];

                            strs[0] = nums + alarm.getShowNum() + "|";

                            String levels = strs[1];

                            strs[1] = levels + alarm.getPoliceLevel() + "|";

                            String values = strs[2];

                            strs[2] = values + alarm.getPoliceValue() + "|";
                        }

                        continue;
                    }

                    // 基于值比较的告警判断
                    Double data = Math.abs(Double
                            .parseDouble(sysData[alarm.getShowNum() - 1]));

                    // The absolute value of the reading is compared, so a reading of -95 against
                    // "> 90" gives 95 - 90 = 5 and fires. A non-numeric reading or threshold
                    // throws out of the method.
                    result = data
                            - Double.parseDouble(alarm.getPoliceValue());

                    // An operator other than these five never fires.
                    if ((">".equals(alarm.getPoliceSysmbols()) && result > 0)
                            || ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
                            || ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
                            || (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
                            || ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)) {
                        String nums = strs[0];

                        strs[0] = nums + alarm.getShowNum() + "|";

                        String levels = strs[1];

                        strs[1] = levels + alarm.getPoliceLevel() + "|";

                        String values = strs[2];

                        strs[2] = values + alarm.getPoliceValue() + "|";
                    }
                }
            }

            // Drops each trailing pipe: rules at positions 2 and 5 with levels 1 and 2 and
            // thresholds 80 and 90 end as {"2|5", "1|2", "80|90"}.
            for (int i = 0; i < strs.length; i++) {
                if (strs[i].length() > 0) {
                    strs[i] = strs[i].substring(0, strs[i].length() - 1);
                }
            }
        }

        // No rule fired, so all three strings are empty and null is returned.
        if (strs != null && "".equals(strs[0])) {
            strs = null;
        }

        return strs;
    }

    /**
     * 联机故障描述信息
     *
     * @param checkType
     * @param alarmInfos
     * @param sysData
     * @return
     * @throws Exception
     */
    public static String getStateInfo(String checkType,
                                      List<AlarmInfo> alarmInfos, String[] sysData) throws Exception {
        // Returns an empty string when there are no rules or none fired.
        StringBuffer strs = new StringBuffer();

        // 字段阀值比较处理
        if (alarmInfos != null) {
            strs = new StringBuffer();

            double result;

            for (AlarmInfo alarm : alarmInfos) {
                if (sysData.length >= alarm.getShowNum()) {
                    if (sysData[alarm.getShowNum() - 1] == null) {
                        logger.error("Monitoring data is empty and can not do alarm verification");

                        continue;
                    }

                    boolean alarmFlag = false;

                    // Same rule checks as getAlarmState, including the absolute value for numeric
                    // operators, but each rule's outcome goes through alarmFlag instead of
                    // continue statements.
                    if ("equal".equals(alarm.getPoliceSysmbols())) {
                        if (sysData[alarm.getShowNum() - 1].equals(alarm
                                .getPoliceValue())) {
                            alarmFlag = true;
                        }
                    } else if ("include".equals(alarm.getPoliceSysmbols())) {
                        if (sysData[alarm.getShowNum() - 1].indexOf(alarm
                                .getPoliceValue()) != -1) {
                            alarmFlag = true;
                        }
                    } else if ("exclude".equals(alarm.getPoliceSysmbols())) {
                        if (sysData[alarm.getShowNum() - 1].indexOf(alarm
                                .getPoliceValue()) == -1) {
                            alarmFlag = true;
                        }
                    } else {
                        Double data = Math.abs(Double.parseDouble(sysData[alarm
                                .getShowNum() - 1]));

                        result = data
                                - Double.parseDouble(alarm.getPoliceValue());

                        if ((">".equals(alarm.getPoliceSysmbols()) && result > 0)
                                || ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
                                || ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
                                || (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
                                || ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)) {
                            alarmFlag = true;
                        }
                    }

                    if (alarmFlag) {
                        // Each fired rule adds one line of field name, field comment in brackets,
                        // reading, operator and threshold, ended by a semicolon and newline;
                        // tableMap must hold both the check type and the showNum or this throws.
                        strs.append(getTableMap().get(checkType).get(alarm.getShowNum()).getFiledName()
                                + "("
                                + getTableMap().get(checkType).get(alarm
                                .getShowNum()).getFiledComments() + ") "
                                + ":> " + sysData[alarm.getShowNum() - 1] + " "
                                + alarm.getPoliceSysmbols() + " "
                                + alarm.getPoliceValue() + ";\n");
                    }
                }
            }
        }

        return strs.toString();
    }

    /**
     * 默认参数相关概要方法
     */
    private static final SimpleDateFormat format = new SimpleDateFormat(
            Constants.COMMON_DATE_FORMAT);

    public static SimpleDateFormat getFormat() {
        // A copy per call, because SimpleDateFormat is not thread-safe.
        return (SimpleDateFormat) format.clone();
    }

    /**
     * 任务缓存集合
     *
     * @return
     */
    public static LinkedList<MissionStateTable> getReserveMissionListClone() {
        // The copy is taken under the list's lock, so callers can iterate it while others add or
        // remove; changes to the copy do not reach the queue.
        synchronized (reserveMissionList) {
            return (LinkedList<MissionStateTable>) reserveMissionList.clone();
        }
    }

    /**
     * 任务结果
     *
     * @param result
     * @return
     */
    public static MissionResult2 resoveMissionResult(String[] result) {
        MissionResult2 result2;
        try {
            if (result == null) {
                return null;
            }
            // Records without a mission ID or type are rejected first. At least eight elements are
            // needed; a shorter array throws ArrayIndexOutOfBoundsException, which the catch turns
            // into null.
            if (StringUtils.isEmpty(result[0]) || StringUtils.isEmpty(result[1])) {
                return null;
            }
            result2 = new MissionResult2();

            // Each numeric field becomes null when empty or the literal text null in any case; a
            // non-numeric value makes the whole record null through the catch.
            result2.setMissionId(StringUtils.isNotEmpty(result[0])
                    && !"null".equalsIgnoreCase(result[0]) ? Long.parseLong(result[0])
                    : null);
            result2.setMissionType(StringUtils.isNotEmpty(result[1])
                    && !"null".equalsIgnoreCase(result[1]) ? Long.parseLong(result[1])
                    : null);
            result2.setUuid(StringUtils.isNotEmpty(result[2])
                    && !"null".equalsIgnoreCase(result[2]) ? Long.parseLong(result[2])
                    : null);
            result2.setLoopFlag(StringUtils.isNotEmpty(result[3])
                    && !"null".equalsIgnoreCase(result[3]) ? Long.parseLong(result[3])
                    : null);
            result2.setStartTime(StringUtils.isNotEmpty(result[4])
                    && !"null".equalsIgnoreCase(result[4]) ? Long.parseLong(result[4])
                    : null);
            result2.setEndTime(StringUtils.isNotEmpty(result[5])
                    && !"null".equalsIgnoreCase(result[5]) ? Long.parseLong(result[5])
                    : null);
            // The text field is kept as given, spaces included; only its trimmed form is checked
            // against "null".
            result2.setText(StringUtils.isNotEmpty(result[6])
                    && !"null".equalsIgnoreCase(result[6].trim()) ? result[6] : null);
            result2.setResult(StringUtils.isNotEmpty(result[7])
                    && !"null".equalsIgnoreCase(result[7]) ? Long.parseLong(result[7])
                    : null);

            // The optional ninth element becomes the description, prefixed with the start time
            // written by the shared COMMON_DATE_FORMAT formatter and ">> ".
            if (result.length > 8) {
                result2
                        .setDescription(StringUtils.isNotEmpty(result[8])
                                && !"null".equalsIgnoreCase(result[8].trim()) ? format
                                .format(result2.getStartTime()) + ">> " + result[8].trim() : null);
            }
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
        return result2;
    }

    /**
     * 将未能及时持久化的待处理数据存入硬盘
     */
    public static void saveDetectDataToDisk() {
        // The queue is drained before the resolver is cancelled, so everything queued up to now
        // goes to disk rather than to that task.
        LinkedList<byte[]> notResolvingDetectDataList = getNotResovlingDeteDataList();
        try {
            Future<?> future = getFutureMap().get("detecDataResove");

            // Interrupting the resolver keeps it from taking further records while these are
            // written.
            if (future != null && !future.isCancelled() && !future.isDone()) {
                future.cancel(true);
            }

            /*转存本地硬盘*/
            LinkedList<byte[]> detectDataList = getDeteDataList();

            // The second drain holds only records added after the first, and its batch is written
            // to disk before the first batch.
            saveByteToFile(detectDataList);
            saveByteToFile(notResolvingDetectDataList);

        } catch (IndexOutOfBoundsException e) {
            logger.error("When monitoring data is too much, the data is stored in the hard disk", e);
        } catch (Exception e) {
            logger.error(ExceptionPrintUtils.printExceptionStack(e));
        }
    }

    public static void saveByteToFile(LinkedList<byte[]> dataList) {
        String filePath = "";
        // The size is read once, and each pass writes the head and then removes it, so after a
        // failure the list holds exactly the unwritten records.
        int dataSize = dataList.size();

        try {
            for (int j = 0; j < dataSize; j++) {
                byte[] data = dataList.get(0);

                // The path is OVERRUN_DETEC_FILE_DIR, the day folder, then current milliseconds
                // and the loop index; the index keeps names apart when several records land in the
                // same millisecond, e.g. ..._0.csv and ..._1.csv.
                filePath = Constants.OVERRUN_DETEC_FILE_DIR + "/"
                        + getDateDirName() + "/" + Calendar.getInstance().getTimeInMillis() + "_" + j + ".csv";

                FileUtils.wirteBytesToFile(data, filePath);

                dataList.remove(0);
            }
        } catch (Exception e) {
            // A failure ends the loop; the remaining records stay in the list and are not retried
            // here.
            logger.error("When monitoring data is too much, the data is stored in the hard disk", e);
        }
    }

    /**
     * 将未能及时持久化的告警数据存入硬盘
     */
    public static void saveWarningDataToDisk() {
        // Taken before anything else: this is the list currently receiving alarms, while
        // getAlarmDataList below returns the other one, so both lists are written.
        LinkedList<String[]> notResolvingWarningDataList = getNotResovlingWarnDataList();
        try {
            Future<?> future = getFutureMap().get("alarmDataResove");

            if (future != null && !future.isCancelled() && !future.isDone()) {
                future.cancel(true);
            }

            LinkedList<String[]> warningDataList = getAlarmDataList();

            saveStrToFile(warningDataList);
            saveStrToFile(notResolvingWarningDataList);
        } catch (IndexOutOfBoundsException e) {
            logger.error("When the alarm data is too much, the data is stored in the hard disk", e);
        } catch (Exception e) {
            logger.error(ExceptionPrintUtils.printExceptionStack(e));
        }
    }

    private static void saveStrToFile(LinkedList<String[]> dataList) {
        String filePath = "";
        int dataSize = dataList.size();

        try {
            for (int j = 0; j < dataSize; j++) {
                String[] data = dataList.get(0);

                filePath = Constants.OVERRUN_WARNING_FILE_DIR + "/"
                        + getDateDirName() + "/"
                        + Calendar.getInstance().getTimeInMillis() + "_" + j + ".csv";

                File file = new File(filePath);

                // Fields are joined with "$@$", one record per file.
                String dataStr = StringUtil.linkToString(data, "$@$", "");

                FileUtils.writeStringToFile(file, dataStr);

                dataList.remove(0);

                logger.info("告警数据过多，已保存至" + filePath);
            }
        } catch (Exception e) {
            logger.error("When the alarm data is too much, the data is stored in the hard disk", e);
        }
    }

    /**
     * 将未能及时持久化的任务结果存入硬盘
     */
    public static void saveResultDataToDisk() {
        LinkedList<MissionResult2> result;
        try {
            Future<?> future = getFutureMap().get("missionResultResove");

            if (future != null && !future.isCancelled() && !future.isDone()) {
                future.cancel(true);
            }

            // Covers mission types 1 to 6, the same range addResultToResultList fills.
            for (int i = 1; i <= 6; i++) {
                result = getResultListClone(i);

                if (result != null && result.size() > 0) {
                    // Works on the clone; saveMissObjToFile removes each written result from the
                    // live list, and clearing the clone afterwards leaves the live list alone.
                    saveMissObjToFile(result, i);

                    result.clear();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            logger.error("When the result data is too much, the data is stored in the hard disk exception", e);
        } catch (Exception e) {
            logger.error(ExceptionPrintUtils.printExceptionStack(e));
        }
    }

    /**
     * 握手监测
     *
     * @param ip        节点IP
     * @param setInfo   检测型号配置集合
     * @param startTime 监测开始时间
     * @return DetectInfo对象
     */
    public static DetectInfo doNmsClientDetect(String ip, SetInfo setInfo,
                                               long startTime) {
        logger.info("开始握手监测>" + ip);

        DetectInfo detectInfo = null;

        try {
            // sendTime and backTime are read one after the other, so the recorded round trip is
            // close to zero.
            String sendTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
            String backTime = String.valueOf(Calendar.getInstance().getTimeInMillis());

            detectInfo = new DetectInfo();

            StringBuffer nmsClientDetailDetectInfo = new StringBuffer();

            // Detail fields are joined by "@#@": item name, success text with the send time,
            // status 0, send time, back time, and the seconds between them.
            nmsClientDetailDetectInfo.append("char:handshake");
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo
                    .append("success:char:handshake|" + sendTime);
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append("0");
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(sendTime);
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(backTime);
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(DateUtil.getSecondsFromBeinToEnd(
                    new Date(Long.parseLong(sendTime)).getTime(),
                    new Date(Long.parseLong(backTime)).getTime()));

            detectInfo.getDetailDatas().add(
                    nmsClientDetailDetectInfo.toString());

            detectInfo.setDescInfo("i18n_server.Common.nmsShakeHandBegin_n81i"
                    + DateUtil.getStringByLongStr(sendTime)
                    + " i18n_server.Common.nmsShakeHand_n81i"
                    + DateUtil.getStringByLongStr(backTime)
                    + " i18n_server.Common.nmsShakeHandSuccess_n81i ");
        } catch (Exception e) {
            logger.error("Generating node：" + ip + "information anomaly", e);
        } finally {
            // An interrupted thread returns here without building monitor data.
            if (Thread.currentThread().isInterrupted()) {
                logger.info("收集线程 被中断");

                return detectInfo;
            }

            // Monitor data is built on success and after a failure in the try block alike;
            // createNmsClientDetectData skips it when detectInfo is null or its description is
            // blank.
            createNmsClientDetectData(setInfo, ip, detectInfo, startTime);
        }

        return detectInfo;
    }

    /**
     * 异常节点握手监测 -- 监测结果处理
     *
     * @param threadName    线程名称
     * @param nmsclientFlag 是否进行握手监测
     * @param setInfo       检测型号配置结合
     * @param ip            节点IP
     * @param checkTime     检测时间
     * @param startTime
     */
    public static DetectInfo errorNodeToDo(String threadName, boolean nmsclientFlag,
                                           SetInfo setInfo, String ip, Long checkTime, long startTime) {
        // 该类型监测异常时
        Thread.currentThread().setName(threadName + "(Abnormal node)");

        // An interrupted collector stops before any ping and returns null.
        if (Thread.currentThread().isInterrupted()) {
            logger.info("收集线程 被中断");

            return null;
        }

        // With the handshake switch off no check runs and null is returned.
        if (!nmsclientFlag) return null;

        DetectInfo detectInfo = null;
        String stateInfo = "";

        try {
            detectInfo = new DetectInfo();

            String failStartTime = String.valueOf(Calendar
                    .getInstance().getTimeInMillis());

            // Defaults to 1; the value only widens the line budget of the ping reader.
            long maxTimes = 1;

            if (setInfo != null && setInfo.getCheckMaxTimes() != null) {
                maxTimes = setInfo.getCheckMaxTimes();
            }

            /*网络层ping*/
            String[] pingData = pingHandshake(ip, maxTimes);

            String failEndTime = String.valueOf(Calendar
                    .getInstance().getTimeInMillis());

            // pingData[1] is the reply count; any reply above zero means the node answered, so the
            // SSH or handshake outcome is reported instead of a network error.
            if (!StringUtils.isEmpty(pingData[1]) && !"0".equals(pingData[1])) {
                String sshResult = "success";

                // SSH is tried only when the global switch equals 1 and this IP has stored login
                // data whose third field is "1"; otherwise sshResult stays "success".
                if (1 == Constants.FLAG_HANDWALK_SSH) {
                    String[] userPwdInfo = getIpUserPwdMap().get(ip);

                    if (userPwdInfo != null && userPwdInfo.length >= 3
                            && "1".equals(userPwdInfo[2])) {
                        sshResult = sshConnect(ip, userPwdInfo[0], userPwdInfo[1]);
                    }
                }

                if ("success".equals(sshResult)) {
                    stateInfo = "i18n_server.Common.nmsShakeHandBegin_n81i"
                            + DateUtil.getStringByLong(checkTime)
                            + " i18n_server.Common.nmsShakeHand_n81i"
                            + DateUtil.getCurrentTime()
                            + " i18n_server.Common.nmsShakeHandFail_n81i ";
                } else {
                    // sshConnect returns an i18n key on failure, which becomes the description as
                    // is.
                    stateInfo = sshResult;
                }

                StringBuffer detailInfo = new StringBuffer();

                detailInfo.append("char:handshake");
                detailInfo.append("@#@");
                detailInfo.append("");
                detailInfo.append("@#@");
                // Status 1 marks this handshake record as failed, against 0 in doNmsClientDetect;
                // the second field is left empty.
                detailInfo.append("1");
                detailInfo.append("@#@");
                detailInfo.append(failStartTime);
                detailInfo.append("@#@");
                detailInfo.append(failEndTime);
                detailInfo.append("@#@");
                detailInfo.append(DateUtil.getSecondsFromBeinToEnd(
                        new Date(Long.parseLong(failStartTime)).getTime(),
                        new Date(Long.parseLong(failEndTime)).getTime()));
                detectInfo.getDetailDatas().add(detailInfo.toString());
            } else {
                // No ping reply at all is reported as a network error with no detail record.
                stateInfo = "i18n_server.Common.netErr_n81i";
            }
        } catch (Exception e) {
            logger.error("Generating abnormal nodes：" + ip + "information anomaly", e);
        } finally {
            // Sets whatever description was reached; an empty one, left when the try fails early,
            // makes createNmsClientDetectData skip the record.
            detectInfo.setDescInfo(stateInfo);

            logger.info("与 " + ip + " 的握手监测发生异常  失败：" + stateInfo);

            createNmsClientDetectData(setInfo, ip, detectInfo, startTime);
        }

        return detectInfo;
    }

    /**
     * 处理握手监测数据
     *
     * @param setInfo
     * @param ip
     * @param detectInfo
     * @param startTime
     */
    public static void createNmsClientDetectData(SetInfo setInfo, String ip,
                                                 DetectInfo detectInfo, long startTime) {
        // A null detectInfo, as returned for an interrupted or disabled check, produces nothing.
        if (detectInfo != null) {
            int testTimes = 1;

            Long checkTime = System.currentTimeMillis();

            // Each record counts as one test and is stamped with the current time; startTime is
            // passed on separately.
            detectInfo.setTestTimes(testTimes);
            detectInfo.setCheckTime(checkTime);

            try {
                // Records without a description are not turned into monitor data.
                if (StringUtils.isNotBlank(detectInfo.getDescInfo())) {
                    MonitorUtil.createMonitorData(
                            ip,
                            setInfo,
                            startTime,
                            getAlarmInfoMap().get(setInfo.getId() + ""),
                            detectInfo);
                }
            } catch (Exception ex) {
                // A failure is logged and turned into an alarm record about this collector, queued
                // through addAlarmData.
                logger.error(ExceptionPrintUtils.printExceptionStack(ex));

                // 收集线程 添加对当前server的错误 --
                String processIden = setInfo.getProcessIden() == null ? "" : setInfo
                        .getProcessIden();

                // Level 1 and state DETECTION_INFO_ALARM_WRONG; the exception message, cut to 250
                // characters by alarmExceptionInfo, becomes the alarm text.
                String[] alarm = alarmExceptionInfo(setInfo.getId(), ip,
                        Constants.DETEC_NMSC_STR, processIden, startTime, 1,
                        Constants.DETECTION_INFO_ALARM_WRONG, ex
                                .getMessage());

                addAlarmData(alarm);
            }
        }
    }

    /**
     * 测试相连的主机
     *
     * @param nodetectdatanodelist
     * @return
     */
    public static List<String> pingHandshake(List<String> nodetectdatanodelist) {
        List<String> list = new ArrayList<String>();
        StringBuffer commond = new StringBuffer();
        // The OS name picks the ping count flag; each address gets four echo requests, and all
        // pings run one after another in a single shell command.
        String system = System.getProperty("os.name").toLowerCase();
        Process process = null;
        BufferedReader in = null;
        long startTime = new Date().getTime();
        for (String str : nodetectdatanodelist) {
            // 只接受地址字符, 防止拼接进shell命令
            if (str == null || !str.matches("[\\w.:-]+")) {
                continue;
            }
            if (system.toLowerCase().indexOf("win") != -1) {
                // Windows chains with "&" and the Linux shell with ";", so a failing ping does not
                // stop the ones after it.
                commond.append("ping -n 4 " + str + " & ");
            } else if (system.toLowerCase().indexOf("linux") != -1) {
                commond.append("ping -c 4 " + str + " ; ");
            } else {
                commond.append("ping -w 4 " + str + " & ");
            }

        }
        // Removes the separator before the final space: "ping -c 4 a ; " loses its ";" and keeps
        // the trailing space.
        if (commond.length() > 1)
            commond = commond.delete(commond.length() - 2, commond.length() - 1);
        logger.info("异常节点列表ping commond:" + commond);
        // The combined command runs through a shell, cmd /C or /bin/sh -c, because it chains
        // several pings.
        String[] cmd = new String[3];
        if (system.toLowerCase().indexOf("win") != -1) {
            cmd[0] = "cmd";
            cmd[1] = "/C";
            cmd[2] = commond.toString();
        } else if (system.toLowerCase().indexOf("linux") != -1) {
            cmd[0] = "/bin/sh";
            cmd[1] = "-c";
            cmd[2] = commond.toString();
        }
        try {
            process = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));
            String line = "";
            // Only lines containing "ttl" count as replies; every line is also printed to standard
            // output.
            while ((line = in.readLine()) != null) {
                System.out.println(line.toLowerCase());
                if (line.toLowerCase().indexOf("ttl") > 0) {
                    String[] str = line.split(" ");
                    String ip = "";
                    if (system.toLowerCase().indexOf("win") != -1) {
                        // The sender is the second space-separated token on Windows and the fourth
                        // token minus its last character on Linux; empty or repeated senders are
                        // skipped.
                        ip = str[1];
                    } else if (system.toLowerCase().indexOf("linux") != -1) {
                        ip = str[3].substring(0, str[3].length() - 1);
                    }
                    if (StringUtils.isBlank(ip) || list.contains(ip)) {
                        continue;
                    }
                    list.add(ip.trim());
                }
            }
            long endTime = System.currentTimeMillis();
            logger.info("-----------执行ping命令  节点数量："
                    + nodetectdatanodelist.size() + "    总耗时："
                    + (endTime - startTime) + "毫秒，     "
                    + (endTime - startTime) / 1000 + "秒");
            for (String s : list) {
                logger.info(" ping 成功的ip：" + s);
            }
            // Lists each replying address once, in order of first reply; an IOException returns
            // the addresses gathered so far.
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }

            if (process != null) {
                try {
                    // The child's streams are closed and the process destroyed whether or not
                    // reading finished.
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (IOException e) {
                    logger.error("", e);
                }

                process.destroy();
            }
        }

        return list;
    }

    /**
     * Pings one IP and returns seven strings: counted lines, replies, failures, loss percent, and
     * minimum, maximum and average reply time in whole milliseconds.
     */
    private static String[] pingHandshake(String ip, long maxTimes) {
        String command = "";

        int minTime = Integer.MAX_VALUE;
        int maxTime = 0;
        int totalTime = 0;
        int snum = 0;
        int fnum = 0;

        String system = System.getProperty("os.name").toLowerCase();

        if (system.toLowerCase().indexOf("win") != -1) {
            command += "ping -n 4 " + ip;
        } else if (system.toLowerCase().indexOf("linux") != -1) {
            command += "ping -c 4 " + ip;
        } else {
            command += "ping -w 4 " + ip;
        }

        String stateInfo = "";
        String[] datas2 = new String[7];
        Process process = null;
        BufferedReader in = null;

        StringBuffer buffer = new StringBuffer();

        try {
            logger.debug("ping command:" + command);

            // exec(String) splits the command on whitespace and runs ping directly, with no shell
            // in between.
            process = Runtime.getRuntime().exec(command);

            in = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));

            String line = null;

            // Line budget of maxTimes + 10: blank lines, reply lines and short lines each use one,
            // and reading stops at zero even if output continues; with maxTimes 1 the budget is
            // 11.
            long count = maxTimes + 10;

            while ((line = in.readLine()) != null && count != 0) {
                if ("".equals(line)) {
                    count -= 1;

                    continue;
                }

                buffer.append(line + "\n");

                line = line.toLowerCase();

                logger.debug("line:" + line);

                //Java获取Ping命令返回的结果
                if (line.indexOf("ttl") > 0) {
                    count -= 1;

                    int index;

                    // The time is the run of digits and dots just before the last "ms", rounded
                    // to whole ms. "time=12 ms" and "time=12ms" both give 12, "time=1.68 ms" 2.
                    if ((index = line.lastIndexOf("ms")) != -1) {
                        char[] buf = line.toCharArray();

                        int start = 0;
                        int end = buf.length;
                        int i, j;

                        for (i = index; i >= 0; i--) {
                            if (Character.isDigit((char) buf[i])) {
                                end = i;
                                break;
                            }
                        }

                        if (i != 0) {
                            for (j = end; j >= 0; j--) {
                                if (!Character.isDigit((char) buf[j]) && buf[j] != '.') {
                                    start = j + 1;
                                    break;
                                }
                            }

                            int curTime = (int) Math.round(Double.parseDouble(new String(buf,
                                    start, end + 1 - start)));

                            // Only replies with a parsed time count as successes; a "ttl" line
                            // without "ms" uses budget but adds to neither count.
                            snum += 1;
                            totalTime += curTime;

                            if (curTime < minTime) {
                                minTime = curTime;
                            }

                            if (curTime > maxTime) {
                                maxTime = curTime;
                            }
                        }
                    }
                } else if (line.split(" ").length < 4) {
                    // Lines with fewer than four space-separated tokens count as failed probes;
                    // longer lines that are not replies are collected into stateInfo.
                    count -= 1;
                    fnum += 1;
                } else {
                    stateInfo += line + "\n";
                }
            }

            // With no timed reply minTime would still be Integer.MAX_VALUE, so it is reported as
            // 0; it is also 0 when every reply rounded to 0 ms.
            if (totalTime == 0) {
                minTime = 0;
            }

            datas2[0] = (snum + fnum) + "";
            datas2[1] = snum + "";
            datas2[2] = fnum + "";

            BigDecimal fnum0 = new BigDecimal(fnum);
            BigDecimal tnum0 = new BigDecimal(snum + fnum);
            DecimalFormat df = new DecimalFormat("####0.00");

            // Loss is failures over all counted lines, rounded to four places, formatted to two
            // and multiplied by 100: 1 failure in 4 gives 0.2500, then 0.25, then 25.00. With
            // nothing counted this field stays null.
            if (tnum0.intValue() != 0) {
                datas2[3] = (new BigDecimal(df.format(fnum0.divide(tnum0, 4,
                        RoundingMode.HALF_UP))).multiply(new BigDecimal(100)))
                        + "";
            }

            datas2[4] = minTime + "";
            datas2[5] = maxTime + "";
            // Integer division: replies of 1, 2 and 2 ms give 5 / 3 = 1.
            datas2[6] = (snum == 0 ? 0 : totalTime / snum) + "";
        } catch (Exception e) {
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
                process.destroy();
            }

            process = null;
        }

        return datas2;
    }

    /**
     * ssh连接
     *
     * @param hostname
     * @param username
     * @param password
     * @return
     */
    public static String sshConnect(String hostname, String username,
                                    String password) {
        // Returns "success", or an i18n key for a failed login or a failed connection; callers
        // compare against "success".
        String result = "success";

        long startTime = new Date().getTime();

        ch.ethz.ssh2.Connection conn = null;
        Session sess = null;

        try {
            // A blank host skips the test and still returns "success".
            if (StringUtils.isNotBlank(hostname)) {
                conn = new ch.ethz.ssh2.Connection(hostname);

                logger.debug("SSHConnect----链接ip:" + hostname + " 用户名："
                        + username);

                // SSH_CONNECT_TIMEOUT bounds both the TCP connect and the key exchange.
                conn.connect(null, Constants.SSH_CONNECT_TIMEOUT,
                        Constants.SSH_CONNECT_TIMEOUT);

                long connectTime = new Date().getTime();

                logger.debug("SSHConnect----链接ip:" + hostname + "耗时："
                        + (connectTime - startTime) + "毫秒,"
                        + (connectTime - startTime) / 1000 + "秒");

                boolean isAuthenticated = conn.authenticateWithPassword(
                        username, password);

                if (isAuthenticated) {
                    sess = conn.openSession();

                    // Runs date and reads its output to the end, so success means the login yields
                    // a working session; the output itself is discarded.
                    sess.execCommand("date");

                    InputStream stdout = new StreamGobbler(sess.getStdout());

                    BufferedReader stdoutReader = new BufferedReader(
                            new InputStreamReader(stdout, Charset.forName("utf-8")));

                    while (true) {
                        String line = stdoutReader.readLine();

                        if (line == null) break;
                    }
                } else {
                    result = "i18n_server.Common.sshLogin_n81i";
                }

                long endTime = new Date().getTime();

                logger.debug("SSHConnect----测试完成ip:" + hostname + "，总耗时："
                        + (endTime - startTime) + "毫秒,"
                        + (endTime - startTime) / 1000 + "秒");
            }
        } catch (IOException e) {
            long ioFailTime = new Date().getTime();

            logger.error("SSHConnect----Connection exception IP:" + hostname
                    + "，Time consuming：" + (ioFailTime - startTime) + "Millisecond,"
                    + (ioFailTime - startTime) / 1000 + "Second", e);

            result = "i18n_server.Common.sshConnectionFail_n81i";
        } catch (Exception ex) {
            long errTime = new Date().getTime();

            logger.error("SSHConnect----Connection exception IP:" + hostname
                    + "，Time consuming：" + (errTime - startTime) + "Millisecond,"
                    + (errTime - startTime) / 1000 + "Second", ex);

            result = "i18n_server.Common.sshConnectionFail_n81i";
        } finally {
            if (conn != null) {
                // Both are closed whatever the outcome.
                conn.close();
            }

            if (sess != null) {
                sess.close();
            }
        }

        return result;
    }

    public static void saveMissObjToFile(LinkedList<MissionResult2> missObjList,
                                         int missionType) {
        String filePath = "";
        int missObjSize = missObjList.size();

        try {
            // The parent path is OVERRUN_RESULT_FILE_DIR minus its final character; each file goes
            // under missionResult plus the type number, then the day folder, then millis and
            // index.
            String parPath = Constants.OVERRUN_RESULT_FILE_DIR.substring(0,
                    Constants.OVERRUN_RESULT_FILE_DIR.length() - 1);

            LinkedList<MissionResult2> tmpList = new LinkedList<MissionResult2>();

            for (int j = 0; j < missObjSize; j++) {
                MissionResult2 result = missObjList.get(j);

                filePath = parPath + "/" + "missionResult" + missionType + "/"
                        + getDateDirName() + "/"
                        + Calendar.getInstance().getTimeInMillis() + "_" + j + ".result";

                File file = new File(filePath);

                // Each result is removed from the live list right after its file is written, so a
                // failure leaves only unwritten results in memory.
                FileUtils.writeObjToFile(result, file);

                tmpList.add(result);

                removeResultsFormList(missionType, tmpList);

                tmpList.clear();

                logger.info("任务结果数据过多，已保存至" + filePath);
            }
        } catch (Exception e) {
            logger.error("When the result data is too much, the data is stored in the hard disk exception", e);
        }
    }

    /**
     * Server服务关闭时 将业务缓存数据自行处理掉!!!
     *
     * @throws Exception
     */
    public static void clearDataInMem() throws Exception {
        // Cleared first, before the database check, so the flag is false even when this method
        // throws.
        SERVER_UN_UPGRADE_FLAG = false;

        // With the database down nothing below could store the data: this throws, and the exit
        // hook saves the caches to disk instead. The check runs where its schedule runs it.
        dcPrivScheduled.submit(new DBTestThread()).get();
        if (!isDbConnected()) {
            throw new SQLException("Database not connected");
        }

        //断开所有节点的通讯连接
        logger.info("关闭通讯");

        // Registered managers and resolvers are cancelled before their caches are handed to the
        // shutdown workers, so they stop taking new items.
        cancelRunnableAtOnce("detecDataResoveManager");
        cancelRunnableAtOnce("dataCollectManager");

        cancelRunnableAtOnce("DETECT_RESOVE_THREAD_KEY");
        cancelRunnableAtOnce("DETECT_INFO_THREAD_KEY");
        cancelRunnableAtOnce("DETECT_DETAIL_THREAD_KEY");

        Future<?> detecFuture = null;
        Future<?> detecFuture2 = null;
        // Mode 1 cancels the resolver and drains the queue into one resolver task; mode 2 submits
        // DataInsertManagerThread and DetectInfoInsertThread to the socket pool; any other mode
        // starts nothing for detection data.
        if (Constants.DETECT_INSERT_THREAD_MODE == 1) {
            if (getFutureMap().get("detecDataResove") != null) {
                getFutureMap().get("detecDataResove").cancel(true);
            }
            //处理监测数据 1
            LinkedList<byte[]> dsbList = getDeteDataList();

            detecFuture = Common.scheduled.submit(
                    new NewDetecDataResoveThread(
                            "Server Before Closing The Cache Monitoring Data Warehouse " + 1,
                            dsbList));
        } else if (Constants.DETECT_INSERT_THREAD_MODE == 2) {
            detecFuture = Common.service.submit(new DataInsertManagerThread());
            detecFuture2 = Common.service.submit(new DetectInfoInsertThread());
        }

        logger.info("缓存监测数据 清理中");

        if (getFutureMap().get("alarmDataResove") != null) {
            getFutureMap().get("alarmDataResove").cancel(true);
        }

        //处理告警数据 1
        LinkedList<String[]> adList = getAlarmDataList();

        // First alarm batch: the list getAlarmDataList returns before the flag is flipped.
        Future<?> alarmFuture = Common.scheduled.submit(
                new AlarmDataResoveThread(
                        "Server Before Closing The Cache Alarm"
                                + " Data Into The Library " + 1, adList));

        //转换缓存集合标识
        changeAlarmDataFlag();

        //处理告警数据 2
        LinkedList<String[]> adList2 = getAlarmDataList();

        // After the flip getAlarmDataList returns the other list, so both alarm lists are
        // processed.
        Future<?> alarmFuture2 = Common.scheduled.submit(
                new AlarmDataResoveThread(
                        "Server Before Closing The Cache Alarm"
                                + " Data Into The Library " + 2,
                        adList2));

        logger.info("缓存告警数据 清理中");

        if (getFutureMap().get("missionResultResove") != null) {
            getFutureMap().get("missionResultResove").cancel(
                    true);
        }

        //处理任务结果
        Future<?> mrFuture = Common.scheduled.submit(new MissionResultThread(
                "Server Before Closing The Result"
                        + " Of Caching Task"));

        logger.info("缓存任务结果 清理中");

        // Waits run one after another, each up to MISSION_UPGRADE_DAILY seconds, so shutdown can
        // take several times that; the first timeout or failure skips the remaining waits.
        try {
            if (detecFuture != null) {
                detecFuture.get(Constants.MISSION_UPGRADE_DAILY,
                        TimeUnit.SECONDS);
            }

            if (detecFuture2 != null) {
                detecFuture2.get(Constants.MISSION_UPGRADE_DAILY,
                        TimeUnit.SECONDS);
            }

            logger.info("缓存监测数据 清理结束");

            alarmFuture.get(Constants.MISSION_UPGRADE_DAILY,
                    TimeUnit.SECONDS);

            alarmFuture2.get(Constants.MISSION_UPGRADE_DAILY,
                    TimeUnit.SECONDS);

            logger.info("缓存告警数据 清理结束");

            mrFuture.get(Constants.MISSION_UPGRADE_DAILY,
                    TimeUnit.SECONDS);

            logger.info("缓存任务结果 清理结束");
        } catch (Exception e) {
            // Tasks still running are not cancelled; they go on in their pools and the method
            // returns normally.
            logger.warn("DC handles (parse, store) cache data timeout, confirm shutdown");
        }
    }

    /**
     * 将缓存中的数据存至硬盘
     */
    public static void saveDataInMemToDisk() {

        try {
            logger.info("缓存数据存至硬盘...");

            logger.info("缓存 监测数据 存至硬盘...");

            // Order is detection data, alarms, then results; each step catches its own failures,
            // so one failing does not stop the next.
            saveDetectDataToDisk();

            logger.info("缓存 监测数据 存至硬盘 完成");

            logger.info("缓存 告警数据 存至硬盘...");

            saveWarningDataToDisk();

            logger.info("缓存 告警数据 存至硬盘 完成");

            logger.info("缓存 结果数据 存至硬盘...");

            saveResultDataToDisk();

            logger.info("缓存 结果数据 存至硬盘 完成");
        } catch (Exception e) {
            logger.error("将缓存中的数据存至硬盘 异常", e);
        }
    }

    public static void printMemUse() {
        // A collection is requested first so the free figure holds less garbage; values are whole
        // megabytes, e.g. 536870912 bytes shows as 512M.
        Runtime.getRuntime().gc();

        long totleByte = Runtime.getRuntime().totalMemory();
        long freeByte = Runtime.getRuntime().freeMemory();

        logger.info("占用内存：" + "目前总内存："
                + (totleByte / 1024 / 1024) + "M  "
                + "空闲内存：" + (freeByte / 1024 / 1024) + "M "
                + "占用内存：" + ((totleByte - freeByte) / 1024 / 1024) + "M");
    }

    //扩展接口
    public static Object alarmJudgement(List<List<String>> data) {
        if (data != null) {
            // data.get(0) holds the shared fields; detail rows start at index 2, and index 1 is
            // never read.
            List<String> pubData = data.get(0);
            // More than 12 shared fields is treated as the older layout and returned untouched;
            // exactly 12 is handled here; fewer is rejected.
            if (pubData.size() > 12) {
                logger.debug("旧格式数据，暂不实现");
            } else if (pubData.size() >= 12) {
                logger.debug(String.format("告警判断-新格式数据：%s", Arrays.toString(pubData.toArray())));

                String seqId = pubData.get(0);  //0 唯一键
                String setInfoId = pubData.get(1);//1 setInfoId
                String checkType = pubData.get(2);//2 checkType
                String detectIden = pubData.get(3);//3 detectIden

                StringBuilder infoSb = new StringBuilder();
                // Field 9 is the detection status, field 10 the description, and field 11 extra
                // text placed in front of the alarm text.
                int detectStatus = Integer.valueOf(pubData.get(9));//检测状态
                // Rules are looked up by the setInfo ID as text.
                List<AlarmInfo> alarmInfoList = getAlarmInfoMap().get(setInfoId);
                // With no detail rows the data is returned unchanged, and the result is not
                // logged.
                if (data.size() < 3) {
                    //无数据返回
                    return data;
                }
                for (int i = 2; i < data.size(); i++) {
                    List<String> detailList = data.get(i);
                    if (detailList != null && detailList.size() > 0) {
                        // Lower level numbers are more severe, so 99 means no alarm seen yet in
                        // this row.
                        int maxAlarmLevel = 99;//当前最高告警级别（数值越小级别越高）
                        String maxShowNum = "";
                        // Three leading slots are reserved for the result: showNum of the most
                        // severe rule, its level, and a threshold; that is why showNum n is read
                        // at index n - 1 + 3.
                        detailList.add(0, "");
                        detailList.add(1, "");
                        detailList.add(2, "");
                        if (alarmInfoList != null && alarmInfoList.size() > 0) {
                            for (AlarmInfo alarm : alarmInfoList) {
                                //3 ~ n  匹配showNum  字段 作为告警参数
                                if (detailList.size() < alarm.getShowNum() + 3) {
                                    //showNum 大于实际字段。跳过为防止报错
                                    continue;
                                }
                                String value = detailList.get(alarm.getShowNum() - 1 + 3);
                                boolean alarmFlag = false;//是否告警
                                String marker = alarm.getMarker();
                                Integer markerShowNum = alarm.getMarkerFiledShowNum();
                                String markerCurVal = "";
                                // When the rule names a marker field, it applies only to rows
                                // whose marker value is in the rule's separator-joined list,
                                // case-insensitively. With marker "eth0|eth1" and a row value
                                // "ETH1", "|eth0|eth1|" contains "|eth1|", so the rule is checked.
                                if (markerShowNum != null && markerShowNum > 0
                                        && StringUtils.isNotBlank(marker)) {
                                    markerCurVal
                                            = detailList.get(markerShowNum - 1 + 3);
                                    //使用"|" 分隔
                                    String sperator = Config.getString("alarm.set.marker.separator", "|");

                                    // 当前标识值不在告警标识列表中时跳过
                                    if (StringUtils.isBlank(markerCurVal)
                                            || !(new StringBuilder(sperator).append(marker.trim()).append(sperator).toString()
                                            .toLowerCase().contains(new StringBuilder(sperator).append(markerCurVal.trim()).append(sperator).toString()
                                                    .toLowerCase()))) {
                                        continue;
                                    }
                                }

                                //字符串比较
                                if ("equals".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
                                    if (value.equals(alarm.getPoliceValue())) {
                                        alarmFlag = true;
                                    }
                                } else if ("include".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
                                    if (value.contains(alarm.getPoliceValue())) {
                                        alarmFlag = true;
                                    }
                                } else if ("exclude".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
                                    if (!value.contains(alarm.getPoliceValue())) {
                                        alarmFlag = true;
                                    }
                                } else {
                                    //数值类型
                                    double result = Double.parseDouble(value) - Double.parseDouble(alarm.getPoliceValue());
                                    // No absolute value here, unlike getAlarmState: a reading of
                                    // -95 against "> 90" gives -185 and does not fire.
                                    if ((">".equals(alarm.getPoliceSysmbols()) && result > 0)
                                            || ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
                                            || ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
                                            || (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
                                            || ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)) {
                                        alarmFlag = true;
                                    }
                                }

                                //翻译 告警符号
                                String sysmbol = getAlarmSymbol(alarm.getPoliceSysmbols(), alarmFlag);
                                if (alarmFlag) {
                                    // Any fired rule in any row sets the shared status to 0.
                                    detectStatus = 0; //已告警
                                    if (StringUtils.isNotBlank(markerCurVal)) {
                                        // Entries with a marker value start with the
                                        // five-character "</br>" separator.
                                        infoSb.append("</br> [").append(markerCurVal).append("]");
                                    }
                                    infoSb.append(alarm.getFiledCommonts()).append(":")
                                            .append(detailList.get(alarm.getShowNum() - 1 + 3)).append("(").append(alarm.getPoliceUnit()).append(")  ")
                                            .append(sysmbol).append("i18n_client.GetInfoRun.warningValue_n81i")
                                            .append(alarm.getPoliceValue()).append("(").append(alarm.getPoliceUnit()).append(") ")
                                            .append("  i18n_client.GetInfoRun.abnormal_n81i；");

                                    // Only a strictly more severe rule replaces the recorded
                                    // showNum and level; on a tie the first stays.
                                    if (maxAlarmLevel > alarm.getPoliceLevel()) {
                                        maxAlarmLevel = alarm.getPoliceLevel();
                                        maxShowNum = alarm.getShowNum() + "";//最高级别的showNum
                                    }
                                    detailList.set(0, maxShowNum);
                                    detailList.set(1, maxAlarmLevel + "");
                                    // Slot 2 takes the threshold of each fired rule in turn, so it
                                    // ends with the last fired rule's threshold, which can differ
                                    // from the rule recorded in slots 0 and 1.
                                    detailList.set(2, alarm.getPoliceValue());
                                }
                            }//end 单条数据告警分析
                        }
                    }
                }//end 多条数据
                pubData.set(9, detectStatus + "");//检测状态
                if (infoSb.length() > 0) {
                    //告警描述 拼接
                    String perform = pubData.get(11);
                    if (StringUtils.isNotBlank(perform)) {
                        // Existing text from field 11 goes in front of the alarm text.
                        infoSb.insert(0, perform);
                    } else {
                        // Without that text the first five characters are removed, the length of
                        // the leading "</br>" separator.
                        infoSb.delete(0, 5);
                    }
                    //描述 异常描述
                    pubData.set(10, infoSb.toString());
                }
            } else {
                //缺乏解析标准 非法数据 返回
                logger.debug("基本数据解析长度：" + pubData.size() + " 小于最小解析标准，不予解析；");
            }
        }

        if (logger.isDebugEnabled()) {
            // The check skips building the tidy JSON of every row when debug logging is off.
            logger.debug("告警判断-结果： "
                    + Json.toJson(data, JsonFormat.tidy()));
        }

        return data;
    }

    /**
     * 翻译阈值符号为 中文展示
     *
     * @param oldSymbol 阈值符号
     * @param alarmFlag 是否告警
     * @return 翻译后字符串
     */
    public static String getAlarmSymbol(String oldSymbol, boolean alarmFlag) {
        String symbol = "";
        // When alarming, each operator maps to its own i18n key, and unknown operators pass
        // through unchanged.
        if (alarmFlag) {
            if (">".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.gt_n81i";
            } else if (">=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.out_n81i";
            } else if ("<".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.lt_n81i";
            } else if ("<=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.in_n81i";
            } else if ("=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.eq_n81i";
            } else {
                symbol = oldSymbol;
            }
        } else {
            //转换逻辑 告警相反
            if (">".equals(oldSymbol)) {
                // When not alarming, the key of the opposite comparison is used, e.g. ">" maps to
                // the key used for "<=" when alarming; unknown operators give an empty string.
                symbol = "i18n_client.GetInfoRun.in_n81i";
            } else if (">=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.lt_n81i";
            } else if ("<".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.out_n81i";
            } else if ("<=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.gt_n81i";
            } else if ("=".equals(oldSymbol)) {
                symbol = "i18n_client.GetInfoRun.notEquels_n81i";
            } else if ("equals".equalsIgnoreCase(oldSymbol)) {
                // The string operators map to their opposites as plain text.
                symbol = "not equals";
            } else if ("include".equalsIgnoreCase(oldSymbol)) {
                symbol = "exclude";
            } else if ("exclude".equalsIgnoreCase(oldSymbol)) {
                symbol = "include";
            }
        }
        return symbol;
    }

    public static void main(String[] args) {
        String result = "261$@$4$@$1$@$0$@$1358241982955$@$1358241996202$@$$@$0$@$";

        // split drops trailing empty fields, so this sample gives eight elements and
        // resoveMissionResult sets no description.
        resoveMissionResult(result.split("\\$@\\$"));

        List<String> ipList = new ArrayList<String>();
        ipList.add("10.0.6.102");

        ipList.add("10.0.6.100");
    }

    public static Map<String, Map<Integer, TableColumnsModel>> getTableMap() {
        return tableMap;
    }

    /**
     * Returns the live registry, which registRunnable and the cancel methods guard with
     * REGISTER_LOCK.
     */
    public static Map<String, Future<?>> getFutureMap() {
        return futureMap;
    }

    public static Map<String, List<AlarmInfo>> getAlarmInfoMap() {
        return alarmInfoMap;
    }

    public static Map<String, Long> getIpSeqIdMap() {
        return IP_UUIDMap;
    }

    public static Map<String, String[]> getIpUserPwdMap() {
        return IP_USERPWDMap;
    }

    public static void putSimpleNode(Long uuid, SimpleNode node) {
        nodeInfoMape.put(uuid, node);
    }

    /**
     * Removes by index; an index outside the list throws IndexOutOfBoundsException.
     */
    public static void removeMissionToReserveMissionList(int i) {
        synchronized (reserveMissionList) {
            reserveMissionList.remove(i);
        }
    }

    /**
     * Removes the first entry equal to mission.
     */
    public static void removeMissionToReserveMissionList(MissionStateTable mission) {
        synchronized (reserveMissionList) {
            reserveMissionList.remove(mission);
        }
    }

    public static void addMissionToReserveMissionList(MissionStateTable mission) {
        synchronized (reserveMissionList) {
            reserveMissionList.add(mission);
        }
    }

    /**
     * Inserts at i and shifts later entries back; i may equal the size to append.
     */
    public static void addMissionToReserveMissionList(int i, MissionStateTable mission) {
        synchronized (reserveMissionList) {
            reserveMissionList.add(i, mission);
        }
    }

    /**
     * The same MissionPollingThread object is scheduled each time assignMssion restarts polling.
     */
    public static MissionPollingThread getFirstStartThread() {
        return firstStartThread;
    }

    public static Map<Long, MissionStateTable> getLoopMissionInfoMap() {
        return loopMissionInfoMap;
    }

    public static Map<Long, List<LoopMissionRoundInfo>> getLoopMissionRoundInfoList() {
        return loopMissionRoundInfoList;
    }

    public static Map<Long, Future<Object>> getBpDownMissionFilesMap() {
        return bpDownMissionFilesMap;
    }

    public static Snmp getSnmp() {
        return snmp == null ? SNMP4JUtils.createSnmp() : snmp;
    }

    public static ServerTable getServerTable() {
        return serverTable;
    }

    public static void setServerTable(ServerTable serverTable) {
        Common.serverTable = serverTable;
    }

    public static SetInfo getSnmpTrapSetInfo() {
        return snmpTrapSetInfo;
    }

    public static void setSnmpTrapSetInfo(SetInfo snmpTrapSetInfo) {
        Common.snmpTrapSetInfo = snmpTrapSetInfo;
    }

    public static Map<Long, String> getSetInfoNameMape() {
        return setInfoNameMape;
    }

    public static Map<String, String> getCheckTypeNameMape() {
        return checkTypeNameMape;
    }

    /**
     * Returns the live list, while the add and remove helpers below lock on it.
     */
    public static List<String> getAssignFailMissIds() {
        return assignFailMissIds;
    }

    public static void addAssignFailMissionIds(String missId) {
        synchronized (assignFailMissIds) {
            assignFailMissIds.add(missId);
        }
    }

    public static void addAllAssignFailMissionIds(List<String> missIds) {
        synchronized (assignFailMissIds) {
            assignFailMissIds.addAll(missIds);
        }
    }

    /**
     * Empties the list under its own lock.
     */
    public static void removeAllAssignFailMissionIds() {
        synchronized (assignFailMissIds) {
            assignFailMissIds.clear();
        }
    }

    public static long getLastWebHandshake() {
        return LAST_WEB_HANDSHAKE;
    }

    public static void setLastWebHandshake(long LastWebHandshake) {
        LAST_WEB_HANDSHAKE = LastWebHandshake;
    }

    /**
     * 检测数据顺序队列
     */
    private static final LinkedBlockingDeque<byte[]> DETE_DATA_QUEUE = new LinkedBlockingDeque<>();


    public static void addDeteDataQueue(byte[] data) {
        // Same as addDeteData without the debug log.
        DETE_DATA_QUEUE.add(data);
    }

    public static void addDeteDataQueue(List<byte[]> data) {
        // Appends in the list's order; a null list throws.
        DETE_DATA_QUEUE.addAll(data);
    }

    public static byte[] takeDeteDataQueue() throws InterruptedException {
        // Blocks until a record arrives; an interrupt ends the wait with InterruptedException.
        return DETE_DATA_QUEUE.take();
    }

    public static byte[] pollDeteDataQueue() {
        // Returns null at once when the queue is empty.
        return DETE_DATA_QUEUE.poll();
    }


    /**
     * @return 返回系统关闭状态
     */
    public static boolean isStop() {
        // STOP is volatile, so a worker loop reading this sees stop() without extra locking.
        return STOP;
    }

    /**
     * 停止系统
     */
    public static synchronized void stop() {
        // 设置系统关闭状态
        Common.STOP = true;


    }

    /**
     * 数据库链接
     *
     * @param db
     */
    public static void initDb(Db db) {
        Common.db = db;
    }

    /**
     * @return 缓存的db连接
     */
    public static Db getDb() {
        return db;
    }

    /**
     * 添加检测信息, 用于通讯服务数据处理
     */
    public static synchronized void putDetectQueue(String type, Map<String, String> detail) {
        // The method holds the class lock, so two first calls for one type cannot create two
        // queues and lose one's records.
        LinkedBlockingDeque queue = DETECT_QUEUE.get(type);
        if (queue == null) {
            queue = new LinkedBlockingDeque();
            DETECT_QUEUE.put(type, queue);
        }

        queue.add(detail);
    }

    public static synchronized void putDetectInfoQueue(Object[] info) {
        // Uses the fixed key "INFO", the same key putDetectQueue would use for that type name.
        LinkedBlockingDeque queue = DETECT_QUEUE.get("INFO");
        if (queue == null) {
            queue = new LinkedBlockingDeque();
            DETECT_QUEUE.put("INFO", queue);
        }

        queue.add(info);
    }

    /**
     * 添加检测信息, 用于通讯服务数据处理
     */
    public static synchronized void putAllDetectQueue(String type, List<Map<String, String>> details) {
        LinkedBlockingDeque queue = DETECT_QUEUE.get(type);
        if (queue == null) {
            queue = new LinkedBlockingDeque();
            DETECT_QUEUE.put(type, queue);
        }

        // A null list makes addAll throw after the queue was created.
        queue.addAll(details);
    }

    /**
     * 心跳信息更新
     */
    public static void saveHbInfo(String ip, String key, Object value) {
        Hashtable<String, Object> hashtable;
        // Lookup and creation happen under one lock, so concurrent first saves for an IP share a
        // single table; the put afterwards relies on Hashtable's own locking.
        synchronized (HEARTBEAT_IPS) {
            hashtable = HEARTBEAT_IPS.get(ip);
            if (hashtable == null) {
                hashtable = new Hashtable<>();
                HEARTBEAT_IPS.put(ip, hashtable);
            }
        }

        hashtable.put(key, value);
    }


    public static <T> T getHbInfo(String ip, String key) {
        Hashtable<String, Object> hashtable = HEARTBEAT_IPS.get(ip);
        if (hashtable != null) {
            // Unchecked cast: a stored value of another type fails with ClassCastException where
            // the caller uses it. Null for an unknown IP or key.
            return (T) hashtable.get(key);
        }

        return null;
    }

    public static int byteArrayToInt(byte[] bytes) {
        // Big-endian: bytes[0] is most significant, so {0, 0, 1, 2} gives 258; masking with 0xFF
        // stops sign extension of negative bytes. Needs at least four bytes, and bytes beyond
        // index 3 are ignored.
        return bytes[3] & 0xFF |
                (bytes[2] & 0xFF) << 8 |
                (bytes[1] & 0xFF) << 16 |
                (bytes[0] & 0xFF) << 24;
    }

    public static byte[] intToByteArray(int value) {
        // Inverse of byteArrayToInt: 258 becomes {0, 0, 1, 2}, and -1 becomes four bytes of 0xFF.
        return new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)};
    }
}
