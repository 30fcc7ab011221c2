/*
 * Reads every server setting once, into a static field, as the class loads. When a key is absent,
 * the second argument of the Config call is used; settings whose fallback is null stay null and
 * must be configured before anything uses them. Only the mission download folder and the error
 * detection folder are resolved against the working directory. A few mutable static fields at the
 * end hold state changed while the server runs. DetectInfoInsertThread divides by
 * BATCH_RESOVE_COUNT and calls equalsIgnoreCase on DETEC_NMSC_STR, so those two keys need values.
 */
package com.obretia.server.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocket;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Settings of the server, read once from myconfig.properties through Config. Keys are the member
 * names in lower case with '_' as '.', FLAG_X as x.flag, unless the code names another key.
 * Static initializers run in text order, so a member used by another one stays above it. This
 * class must not use Common: Common's static init reads these members.
 */
public class Constants {
    /**
     * Declared above SYSTEM_INET_ADDRESS because static fields initialize in text order and
     * getLocalHostAddress logs through this logger. If it were placed lower, it would still be
     * null when that lookup failed.
     */
    private static Logger logger = Logger.getLogger(Constants.class);

    /**
     * Shown by Config when myconfig.properties is missing, so it cannot come from that file.
     */
    public static final String COMMON_CONFIG_EXE_NAME = "DCConfig.exe ";

    /** Working directory of the process */
    public static final String SYSTEM_PATH = System.getProperty("user.dir");
    /** Local address: system.inet.address, else the address of this host */
    public static final String SYSTEM_INET_ADDRESS = Config.getString("system.inet.address", getLocalHostAddress());
    /**
     * With no fallback, a missing temp dir or pid file key leaves the field null rather than
     * empty, as with every null-fallback setting below.
     */
    public static final String COMMON_TEMP_DIR = Config.getString("common.temp.dir", null);
    public static final String COMMON_RUNTIME_PID_FILE = Config.getString("common.runtime.pid.file", null);
    /**
     * Java date pattern for timestamps kept as text, such as EmailInfo.actionDate. It differs from
     * the Oracle mask in DB_DATE_FORMAT, which writes the 24-hour clock as HH24 and minutes as mi.
     */
    public static final String COMMON_DATE_FORMAT = Config.getString("common.date.format", "yyyy-MM-dd HH:mm:ss");
    public static final String COMMON_TEXT_CODING = Config.getString("common.text.coding", null);
    /**
     * Boxed Integer, so an absent key can stay null; unboxing it then throws NullPointerException,
     * as with every Integer setting here whose fallback is null.
     */
    public static final Integer VARCHAR_MAX_LENGTH = Config.getInteger("varchar.max.length", null);

    /* ---------------- database ---------------- */
    public static final String DB_URL = Config.getString("db.url", null);
    /**
     * Driver class, user name and password that go with DB_URL; all three are null when not
     * configured.
     */
    public static final String DB_DRIVER = Config.getString("db.driver", null);
    public static final String DB_USER_NAME = Config.getString("db.user.name", null);
    public static final String DB_PASSWORD = Config.getString("db.password", null);
    /** true for a MySQL or MariaDB url: SQL is then rewritten by OracleToMysql */
    public static final boolean IS_MYSQL = StringUtils.contains(DB_URL, "mysql") || StringUtils.contains(DB_URL, "mariadb");
    /** Oracle date mask; upper-cased it must be a key of OracleToMysql.DATEFORMAT_MAPPING */
    public static final String DB_DATE_FORMAT = Config.getString("db.date.format", "yyyy-MM-dd HH24:mi:ss");
    /**
     * Names of the next-value and current-value sequence functions, nextval and currval when the
     * keys are absent.
     */
    public static final String NEXTVAL_FUNCTION_NAME = Config.getString("nextval.function.name", "nextval");
    public static final String CURRVAL_FUNCTION_NAME = Config.getString("currval.function.name", "currval");
    /** bonecp or druid */
    public static final String DB_POOL_TYPE = Config.getString("db.pool.type", null);
    /**
     * Pool sizing and helper-thread settings, none with a fallback, so each stays null unless
     * myconfig.properties sets it.
     */
    public static final Integer DB_POOL_PARTITION_COUNT = Config.getInteger("db.pool.partition.count", null);
    public static final Integer DB_POOL_CONNECTIONS_PER_PARTITION_MAX = Config.getInteger("db.pool.connections.per.partition.max", null);
    public static final Integer DB_POOL_CONNECTIONS_PER_PARTITION_MIN = Config.getInteger("db.pool.connections.per.partition.min", null);
    public static final Integer DB_POOL_ACQUIRE_INCREMENT = Config.getInteger("db.pool.acquire.increment", null);
    public static final Integer DB_POOL_RELEASE_HELPER_THREADS = Config.getInteger("db.pool.release.helper.threads", null);
    public static final Integer DB_POOL_STATEMENT_RELEASE_HELPER_THREADS = Config.getInteger("db.pool.statement.release.helper.threads", null);
    /** minutes */
    public static final Integer DB_POOL_MAX_CONNECTION_AGE = Config.getInteger("db.pool.max.connection.age", null);
    public static final Integer DB_POOL_IDLE_MAX_AGE = Config.getInteger("db.pool.idle.max.age", null);
    public static final Integer DB_POOL_IDLE_CONNECTION_TEST_PERIOD = Config.getInteger("db.pool.idle.connection.test.period", null);
    /** seconds */
    public static final Integer DB_GET_CONNECTION_TIMEOUT = Config.getInteger("db.get.connection.timeout", null);
    /**
     * A Boolean whose fallback is null stays null when the key is absent, and unboxing it in a
     * condition then throws NullPointerException.
     */
    public static final Boolean DB_POOL_LOG_STATEMENT_ENABLE = Config.getBoolan("db.pool.log.statement.enable", null);
    /** seconds */
    public static final Integer DB_POOL_QUERY_EXECUTE_TIME_LIMIT = Config.getInteger("db.pool.query.execute.time.limit", null);
    /** ms, applied after druid.properties */
    public static final Integer DRUID_MAXWAIT_MILLIS = Config.getInteger("druid.maxwait.millis", null);
    /** seconds */
    public static final Integer DB_STATEMENT_EXECUTE_TIMEOUT = Config.getInteger("db.statement.execute.timeout", null);
    /**
     * Statement batch size and JDBC fetch size, both null when absent.
     */
    public static final Integer DB_EXECUTE_BATCH = Config.getInteger("db.execute.batch", null);
    public static final Integer FETCH_SIZE = Config.getInteger("fetch.size", null);
    /**
     * Number of records between commits in DetectInfoInsertThread, which tests count %
     * BATCH_RESOVE_COUNT, so it must be set and non-zero. For example, with 1200 records and a
     * value of 500, commits follow records 500 and 1000, and the final commit takes the last 200.
     */
    public static final Integer BATCH_RESOVE_COUNT = Config.getInteger("batch.resove.count", null);

    /* ---------------- thread pools and semaphores (Common's static init needs them) ---------------- */
    public static final Integer EXECUTOR_SOCKET_THREAD_SIZE = Config.getInteger("executor.socket.thread.size", 100);
    /**
     * Unlike most settings, these sizes have fallbacks, so Common's static init gets a number even
     * without the keys: 100 socket threads, then 20 resolve threads and 20 scheduled threads.
     */
    public static final Integer EXECUTOR_DATA_RESOVE_THREAD_SIZE = Config.getInteger("executor.data.resove.thread.size", 20);
    public static final Integer EXECUTOR_SCHEDULED_THREAD_SIZE = Config.getInteger("executor.scheduled.thread.size", 20);
    /**
     * Semaphore permit counts, falling back to 50, 50, 10 and 100 in the order written.
     */
    public static final Integer MISSION_RELEASE_SEMAPHORE_MAX = Config.getInteger("mission.release.semaphore.max", 50);
    public static final Integer DETEC_RELEASE_SEMAPHORE_MAX = Config.getInteger("detec.release.semaphore.max", 50);
    public static final Integer CHANGE_RELEASE_SEMAPHORE_MAX = Config.getInteger("change.release.semaphore.max", 10);
    public static final Integer SERVER_ACCEPT_SEMAPHORE_MAX = Config.getInteger("server.accept.semaphore.max", 100);
    /**
     * Unlike the sizes above, this switch has no fallback and is null when absent.
     */
    public static final Boolean SERVER_ACCEPT_SEMAPHORE_FLAG = Config.getBoolan("server.accept.semaphore.flag", null);

    /* ---------------- switches of the server threads (1 = on) ---------------- */
    public static final Integer FLAG_DETEC_RESOVE = Config.getInteger("detec.resove.flag", null);
    /**
     * Besides this one, only FLAG_FILES_READER_RESOVE, FLAG_EMAIL_START, FLAG_DELETE_TMP_FILES and
     * FLAG_SYSTEMDATE fall back to 1, so these five are on when their keys are absent. Every other
     * flag in this block is null.
     */
    public static final Integer FLAG_ERROR_INFO = Config.getInteger("error.info.flag", 1);
    public static final Integer FLAG_ALARM_RESOVE = Config.getInteger("alarm.resove.flag", null);
    /**
     * Read from data.files.reader.flag, not from a key derived from the field name.
     */
    public static final Integer FLAG_FILES_READER_RESOVE = Config.getInteger("data.files.reader.flag", 1);
    public static final Integer FLAG_DATA_COLLECT = Config.getInteger("data.collect.flag", null);
    public static final Integer FLAG_DATA_COLLECT_ONLY_HANDSHAKE = Config.getInteger("data.collect.only.handshake.flag", null);
    public static final Integer FLAG_EMAIL_START = Config.getInteger("email.start.flag", 1);
    /**
     * Read from delete.files.flag; DELETE_TMP_FILES_PERIOD below likewise uses
     * delete.files.period.
     */
    public static final Integer FLAG_DELETE_TMP_FILES = Config.getInteger("delete.files.flag", 1);
    public static final Integer FLAG_NONRLTTASK_RESULT_COLLECT = Config.getInteger("nonrlttask.result.collect.flag", null);
    public static final Integer FLAG_FILE_UPLOAD = Config.getInteger("file.upload.flag", null);
    public static final Integer FLAG_CHANGE_OPERATIONS = Config.getInteger("change.operations.flag", null);
    public static final Integer FLAG_MISSION = Config.getInteger("mission.flag", null);
    public static final Integer FLAG_MISSION_RESULT = Config.getInteger("mission.result.flag", null);
    public static final Integer FLAG_NMSC = Config.getInteger("nmsc.flag", null);
    public static final Integer FLAG_SNMP = Config.getInteger("snmp.flag", null);
    public static final Integer FLAG_PING = Config.getInteger("ping.flag", null);
    public static final Integer FLAG_SWITCH = Config.getInteger("switch.flag", null);
    public static final Integer FLAG_SYSTEMDATE = Config.getInteger("systemdate.flag", 1);
    public static final Integer FLAG_ZIP = Config.getInteger("zip.flag", null);
    public static final Integer FLAG_HANDWALK_SSH = Config.getInteger("handwalk.ssh.flag", null);
    /** Detection data is stored only when this is 1 (its key as the log text names it) */
    public static final Integer FLAG_RESOVE_COMMIT_DB = Config.getInteger("file.resove.commitDB.flag", null);
    /**
     * Detection, warning, error and task-result data each have their own save-to-disk flag, and
     * each flag is null when its key is absent.
     */
    public static final Integer FLAG_DETECT_DATA_SAVE_DISK_RESOVE = Config.getInteger("detect.data.save.disk.resove.flag", null);
    public static final Integer FLAG_WARN_DATA_SAVE_DISK_RESOVE = Config.getInteger("warn.data.save.disk.resove.flag", null);
    public static final Integer FLAG_ERROR_DATA_SAVE_DISK_RESOVE = Config.getInteger("error.data.save.disk.resove.flag", null);
    public static final Integer FLAG_TASK_RLT_SAVE_DISK_RESOVE = Config.getInteger("task.rlt.save.disk.resove.flag", null);
    public static final Boolean DETECSELFTHREAD_FLAG = Config.getBoolan("detecselfthread.flag", null);
    /**
     * The three debug switches fall back to false, so unlike the Boolean switches with a null
     * fallback they can be unboxed without a NullPointerException.
     */
    public static final Boolean DEBUG_COMMON_ADDDETEDATA = Config.getBoolan("debug.common.adddetedata", false);
    public static final Boolean DEBUG_DETECTDETAILINSERTTHREAD_SAVETODB = Config.getBoolan("debug.detectdetailinsertthread.savetodb", false);
    public static final Boolean DEBUG_MESSAGEDECODER_DECODE = Config.getBoolan("debug.messagedecoder.decode", false);

    /* ---------------- periods and delays, in seconds unless noted ---------------- */
    /** 1: fixed rate staggered over the DCs; 2: separate info/detail insert threads */
    public static final Integer DETECT_INSERT_THREAD_MODE = Config.getInteger("detect.insert.thread.mode", null);
    /** 1: on web notice; 2: every run; 3: on web notice, or every run after WEB_NOTICE_INSERT_DETECT_OVER_TIMES missed periods */
    public static final Integer DETECT_INSERT_MODE = Config.getInteger("detect.insert.mode", null);
    /**
     * With DETECT_INSERT_MODE 3 and this default of 2, detection data is inserted on every run
     * once two periods have passed with no web notice.
     */
    public static final Integer WEB_NOTICE_INSERT_DETECT_OVER_TIMES = Config.getInteger("web.notice.insert.detect.over.times", 2);
    public static final Integer DETEC_DATA_RESOLVE_PERIOD = Config.getInteger("detec.data.resolve.period", null);
    /** 1 = fixed rate, else fixed delay */
    public static final Integer DETECT_INFO_THREAD_MODE = Config.getInteger("detect.info.thread.mode", null);
    /**
     * The TIME and DELAY settings of the info thread, applied as a fixed rate or a fixed delay
     * according to DETECT_INFO_THREAD_MODE above.
     */
    public static final Integer DETECT_INFO_THREAD_TIME = Config.getInteger("detect.info.thread.time", null);
    public static final Integer DETECT_INFO_THREAD_DELAY = Config.getInteger("detect.info.thread.delay", null);
    /**
     * The detail thread has its own mode, time and delay, separate from the info thread's, so the
     * two can run on different schedules.
     */
    public static final Integer DETECT_DETAIL_THREAD_MODE = Config.getInteger("detect.detail.thread.mode", null);
    public static final Integer DETECT_DETAIL_THREAD_TIME = Config.getInteger("detect.detail.thread.time", null);
    public static final Integer DETECT_DETAIL_THREAD_DELAY = Config.getInteger("detect.detail.thread.delay", null);
    public static final Integer ERROR_INFO_RESOVE_PERIOD = Config.getInteger("error.info.resove.period", null);
    public static final Integer DISK_DATA_RESOLVE_PERIOD = Config.getInteger("disk.data.resolve.period", null);
    public static final Integer DATA_COLLECT_PERIOD = Config.getInteger("data.collect.period", null);
    public static final Integer DATA_COLLECT_DAILY = Config.getInteger("data.collect.daily", null);
    public static final Integer ERROR_NODE_DATA_COLLECT_PERIOD = Config.getInteger("error.node.data.collect.period", null);
    /** hours */
    public static final Integer DELETE_TMP_FILES_PERIOD = Config.getInteger("delete.files.period", 24);
    /** days */
    public static final Integer KEEP_FILE_DAYS = Config.getInteger("keep.file.days", 7);
    /**
     * Periods of the result collection and change operation threads, both null when absent.
     */
    public static final Integer NONRLTTASK_RESULT_COLLECT_PERIOD = Config.getInteger("nonrlttask.result.collect.period", null);
    public static final Integer CHANGE_OPERATIONS_PERIOD = Config.getInteger("change.operations.period", null);
    public static final Integer DETECSELFTHREAD_INITIALDELAY = Config.getInteger("detecselfthread.initialdelay", null);
    public static final Integer DETECSELFTHREAD_PERIOD = Config.getInteger("detecselfthread.period", null);
    /**
     * Falls back to 180 seconds, that is three minutes, for the detection of a single node.
     */
    public static final Integer SINGLE_NODE_DETECT_TIMEOUT = Config.getInteger("single.node.detect.timeout", 180);
    /** ms */
    public static final Integer HANDSHANK_DELAY_TIME = Config.getInteger("handshank.delay.time", null);
    /** ms */
    public static final Integer SSH_CONNECT_TIMEOUT = Config.getInteger("ssh.connect.timeout", null);
    /**
     * Caps on how many detection records are collected, resolved or kept in a row; all are null
     * when absent.
     */
    public static final Integer MAX_COLLECT_RESOVE_DETECT_DATA_NUM = Config.getInteger("max.collect.resove.detect.data.num", null);
    public static final Integer MAX_DETECT_DATA_RESOVE_LIMIT_NUM = Config.getInteger("max.detect.data.resove.limit.num", null);
    public static final Integer DETECTION_INFO_DATA_MAX_ROWS = Config.getInteger("detection.info.data.max.rows", null);

    /* ---------------- missions ---------------- */
    public static final Integer MISSION_FIRST_START = Config.getInteger("mission.first.start", null);
    /**
     * None of the mission settings in this block has a fallback, so each is null when its key is
     * absent.
     */
    public static final Integer MISSION_CHECK_NEW_START = Config.getInteger("mission.check.new.start", null);
    public static final Integer MISSION_CHECK_NEW_PERIOD = Config.getInteger("mission.check.new.period", null);
    public static final Integer MISSION_RESULTS_SAVE_START = Config.getInteger("mission.results.save.start", null);
    public static final Integer MISSION_RESULTS_SAVE_PERIOD = Config.getInteger("mission.results.save.period", null);
    public static final Integer MISSION_RELEASE_PERIOD = Config.getInteger("mission.release.period", null);
    public static final Integer MISSION_RELEASE_TIMES = Config.getInteger("mission.release.times", null);
    public static final Integer MISSION_FILE_UPLOAD_PERIOD = Config.getInteger("mission.file.upload.period", null);
    public static final Integer MISSION_FILE_DOWNLOAD_DELAY = Config.getInteger("mission.file.download.delay", null);
    public static final Integer MISSION_UPGRADE_DAILY = Config.getInteger("mission.upgrade.daily", null);
    public static final Integer MISSION_LOOP_PRESET_NUMBER = Config.getInteger("mission.loop.preset.number", null);
    public static final Integer TASK_RLT_COLLECT_RESERVED_PERIOD = Config.getInteger("task.rlt.collect.reserved.period", null);
    /** "1": only missions within this server's IP segments */
    public static final String MISSION_SINGLE = Config.getString("mission.single", null);
    public static final Boolean FILE_DOWNLOAD_FROM_COMMUNICATE_WEB = Config.getBoolan("file.download.from.communicate.web", null);

    /* ---------------- folders (those joined with a file name end with a separator) ---------------- */
    public static final String MISSION_FILE_UPLOAD_DIR = Config.getString("mission.file.upload.dir", null);
    /** absolute: DeleteFilesThread cleans only an absolute folder */
    public static final String MISSION_FILE_DOWNLOAD_DIR = absolutePath(Config.getString("mission.file.download.dir", null));
    /** absolute: DeleteFilesThread cleans only an absolute folder */
    public static final String ERROR_DETEC_FILE_DIR = absolutePath(Config.getString("error.detec.file.dir", null));
    /**
     * These folders are used as configured. Only MISSION_FILE_DOWNLOAD_DIR and
     * ERROR_DETEC_FILE_DIR go through absolutePath, so a relative value here stays relative.
     */
    public static final String OVERRUN_DETEC_FILE_DIR = Config.getString("overrun.detec.file.dir", null);
    public static final String OVERRUN_WARNING_FILE_DIR = Config.getString("overrun.warning.file.dir", null);
    public static final String OVERRUN_RESULT_FILE_DIR = Config.getString("overrun.result.file.dir", null);
    /**
     * The ZIP_FILE folders and the ZIP_RESOVE folders form three matching pairs: detection data,
     * task results and task return files.
     */
    public static final String ZIP_FILE_DETECT_DATA_DIR = Config.getString("zip.file.detect.data.dir", null);
    public static final String ZIP_FILE_TASK_RESULT_DIR = Config.getString("zip.file.task.result.dir", null);
    public static final String ZIP_FILE_TASK_RETURN_DIR = Config.getString("zip.file.task.return.dir", null);
    public static final String ZIP_RESOVE_DETECT_DATA_DIR = Config.getString("zip.resove.detect.data.dir", null);
    public static final String ZIP_RESOVE_TASK_RESULT_DIR = Config.getString("zip.resove.task.result.dir", null);
    public static final String ZIP_RESOVE_TASK_RETURN_DIR = Config.getString("zip.resove.task.return.dir", null);
    public static final String PLUGIN_SCRIPT_FILE_DIR = Config.getString("plugin.script.file.dir", null);

    /* ---------------- SSL socket, Netty, web ---------------- */
    public static final Integer SSL_SERVER_PORT = Config.getInteger("ssl.server.port", 60702);
    /** port of the node agents */
    public static final Integer SSL_CLIENT_PORT = Config.getInteger("ssl.client.port", 60701);
    public static final Integer SSL_SO_TIMEOUT = Config.getInteger("ssl.so.timeout", null);
    /** folder under SYSTEM_PATH holding the stores and certificates */
    public static final String SSL_DIR = Config.getString("ssl.dir", null);
    /**
     * Names of the server and client key stores and trust stores that SSL_DIR holds.
     */
    public static final String SSL_SERVER_STORE = Config.getString("ssl.server.store", null);
    public static final String SSL_SERVER_TRUST = Config.getString("ssl.server.trust", null);
    public static final String SSL_CLIENT_STORE = Config.getString("ssl.client.store", null);
    public static final String SSL_CLIENT_TRUST = Config.getString("ssl.client.trust", null);
    /** password of every key store and trust store */
    public static final String SSL_STORE_PSW = Config.getString("ssl.store.psw", null);
    /** rewritten by SSLCertManager */
    public static final String SSL_SERVER_KEY_NEW = Config.getString("ssl.server.key.new", null);
    /**
     * Password for SSL_SERVER_KEY_NEW, kept apart from SSL_STORE_PSW.
     */
    public static final String SSL_SERVER_KEY_NEW_PSW = Config.getString("ssl.server.key.new.psw", null);
    /**
     * Password of the client key, also kept apart from the store password.
     */
    public static final String SSL_CLIENT_KEY_PSW = Config.getString("ssl.client.key.psw", null);
    /** days */
    public static final Integer SSL_KEY_VALIDITY = Config.getInteger("ssl.key.validity", null);
    /**
     * Netty listener settings, all without fallback; NETTY_SERVER_SSL is a Boolean and stays null
     * when absent.
     */
    public static final Integer NETTY_SERVER_FLAG = Config.getInteger("netty.server.flag", null);
    public static final Integer NETTY_SERVER_PORT = Config.getInteger("netty.server.port", null);
    public static final Boolean NETTY_SERVER_SSL = Config.getBoolan("netty.server.ssl", null);
    public static final Integer NETTY_SO_BACKLOG = Config.getInteger("netty.so.backlog", null);
    public static final Integer NETTY_IDLE_TIME = Config.getInteger("netty.idle.time", null);
    /**
     * Address and port for the web socket, both null when absent.
     */
    public static final String WEB_SOCKET_IP = Config.getString("web.socket.ip", null);
    public static final Integer WEB_SOCKET_PORT = Config.getInteger("web.socket.port", null);
    /** Mbit/s; empty = no limit */
    public static final Integer MAX_NETWORK_BANDWIDTH = Config.getInteger("max.network.bandwidth", null);

    /* ---------------- SNMP ---------------- */
    public static final Integer SNMP_CLIENT_PORT = Config.getInteger("snmp.client.port", 161);
    /**
     * 161 and 162 are the standard SNMP agent and trap ports, and public is the usual read
     * community.
     */
    public static final Integer SNMP_TRAP_PORT = Config.getInteger("snmp.trap.port", 162);
    public static final String SNMP_COMMUNITY = Config.getString("snmp.community", "public");
    /** used when a node has none; 1 = v2c */
    public static final Integer COMMON_SNMP_VERSION = Config.getInteger("common.snmp.version", 1);
    public static final Integer SNMP_TRAP_THREAD_POOL_SIZE = Config.getInteger("snmp.trap.thread.pool.size", null);
    /** 0 noAuthNoPriv, 1 authNoPriv, 2 authPriv */
    public static final Integer SNMP_V3_SECURITY_LEVEL = Config.getInteger("snmp.v3.security.level", null);
    /**
     * The USM user name. At security level 0 only this name is used, level 1 adds the auth
     * protocol and passphrase, and level 2 also needs the privacy protocol and passphrase.
     */
    public static final String SNMP_V3_SECURITY_NAME = Config.getString("snmp.v3.security.name", null);
    /** MD5 or SHA */
    public static final String SNMP_V3_AUTH_PROTOCOL = Config.getString("snmp.v3.auth.protocol", null);
    public static final String SNMP_V3_AUTH_PASSPHRASE = Config.getString("snmp.v3.auth.passphrase", null);
    /** DES, AES (AES128), AES192 or AES256 */
    public static final String SNMP_V3_PRIV_PROTOCOL = Config.getString("snmp.v3.priv.protocol", null);
    public static final String SNMP_V3_PRIV_PASSPHRASE = Config.getString("snmp.v3.priv.passphrase", null);

    /* ---------------- check type names (check_type_info.check_type_name) ---------------- */
    public static final String DETEC_NMSC_STR = Config.getString("detec.nmsc.str", null);
    /**
     * DETEC_NMSC_STR has no fallback, yet DetectInfoInsertThread calls equalsIgnoreCase on it, so
     * inserting detection data needs this key set.
     */
    public static final String DETEC_PING_STR = Config.getString("detec.ping.str", null);
    public static final String DETEC_SNMP_STR = Config.getString("detec.snmp.str", null);
    /**
     * Five of the check type names fall back to fixed text; the NMSC, ping, SNMP, trap and default
     * group names are null when absent.
     */
    public static final String DETEC_SWITCH_STR = Config.getString("detec.switch.str", "switchport");
    public static final String DETEC_SYSTEMINFO_STR = Config.getString("detec.systeminfo.str", "systeminfo");
    public static final String DETEC_SYSTEMDATE_STR = Config.getString("detec.systemdate.str", "systemdate");
    public static final String DETEC_SYSTEM_STR = Config.getString("detec.system.str", "system");
    public static final String DETEC_IFXTABLE_STR = Config.getString("detec.ifxtable.str", "ifXTable");
    public static final String ALARM_SNMP_TRAP_STR = Config.getString("alarm.snmp.trap.str", null);
    public static final String DEFAULT_NODE_GROUP_NAME = Config.getString("default.node.group.name", null);

    /* ---------------- detection states and alarm levels ---------------- */
    public static final Integer DETECTION_INFO_DETEC_RIGHT = Config.getInteger("detection.info.detec.right", 1);
    /**
     * DetectInfoInsertThread tests a state of 1 and fills a missing state with -1 as literal
     * values, which match the defaults of DETEC_RIGHT and DETEC_ERROR; changing these keys does
     * not change those literals.
     */
    public static final Integer DETECTION_INFO_DETEC_WRONG = Config.getInteger("detection.info.detec.wrong", 0);
    public static final Integer DETECTION_INFO_DETEC_ERROR = Config.getInteger("detection.info.detec.error", -1);
    public static final Integer DETECTION_INFO_ALARM_WRONG = Config.getInteger("detection.info.alarm.wrong", -2);
    /** alarm level that makes the notice urgent (urgency 0) */
    public static final Integer LEVEL_OF_EMERGENCY = Config.getInteger("level.of.emergency", 0);
    /**
     * Alarm level and urgency for a failed detection fall back to 0 and 0 for NMSC checks and to 1
     * and 1 for other checks.
     */
    public static final Integer DETECT_FAIL_NMSC_POLICE_LEVEL = Config.getInteger("detect.fail.nmsc.police.level", 0);
    public static final Integer DETECT_FAIL_NMSC_POLICE_EMERGENT = Config.getInteger("detect.fail.nmsc.police.emergent", 0);
    public static final Integer DETECT_FAIL_NON_NMSC_POLICE_LEVEL = Config.getInteger("detect.fail.non.nmsc.police.level", 1);
    public static final Integer DETECT_FAIL_NON_NMSC_POLICE_EMERGENT = Config.getInteger("detect.fail.non.nmsc.police.emergent", 1);
    public static final Integer PORT_ALARM_LEVEL = Config.getInteger("port.alarm.level", 5);
    /**
     * A Boolean with a null fallback, unlike the Integer levels around it.
     */
    public static final Boolean PORT_ZERO_WARNING_FLAG = Config.getBoolan("port.zero.warning.flag", null);
    /**
     * Kept as the String "0", unlike the Integer levels above, so readers get text rather than a
     * number.
     */
    public static final String NC_ALARM_POLICE_LEVEL = Config.getString("nc.alarm.police.level", "0");

    /* ---------------- state set at run time ---------------- */
    /** true once InitServerThread has finished */
    public static boolean flag_init = false;
    /** mail switch, read from the database */
    public static int flag_email = 0;
    /** the bound listener of SSLServerManager */
    public static SSLServerSocket sslServer = null;

    /**
     * Runs during static init for SYSTEM_INET_ADDRESS. When the local host name cannot be
     * resolved, it logs the error and returns null, so the fallback becomes null.
     */
    private static String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Uses the logger declared above; because static initialization follows text order, it
            // is already set here.
            logger.error("Failed to get the local address", e);
            return null;
        }
    }

    /**
     * A relative folder is taken from SYSTEM_PATH; a blank one stays blank. The trailing separator
     * is kept.
     */
    private static String absolutePath(String dir) {
        // FilenameUtils.concat also normalizes the result. It returns dir itself when dir is
        // already absolute, and null when the path cannot be normalized, as with too many "..".
        // For example, SYSTEM_PATH /opt/srv with download/ gives /opt/srv/download/.
        return StringUtils.isBlank(dir) ? dir : FilenameUtils.concat(SYSTEM_PATH, dir);
    }
}
