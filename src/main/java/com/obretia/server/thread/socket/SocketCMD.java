package com.obretia.server.thread.socket;

/**
 * scoket command define
 * 通讯命令类型定义
 */
public class SocketCMD {

    /** hand shake */
    public static final String CLIENT_REQ_HAND_SHAKE = "char:handshake";
    /** get local uuid */
    public static final String CLIENT_REQ_LOCAL_UUID = "char:uuid";
    /** configure self init  */
    public static final String CLIENT_REQ_INIT_CONFIG = "char:init";
    /** task configure  */
    public static final String CLIENT_REQ_INIT_TASK = "char:initTask";
    /** alarm message recive */
    public static final String CLIENT_REQ_ALARM = "char:alarm";
    /** connector error info */
    public static final String CLIENT_RQ_NC_ERROR_INFO = "char:ncErrorInfo";
    /** agent change */
    public static final String CLIENT_AGENT_CHANGE = "char:agentChange";
    /** request Server Time */
    public static final String CLIENT_REQ_SERVER_SYSTEMDATE = "char:systemdate";
    /** response Client Time service */
    public static final String REQ_CLIENT_SERVER_SYSTEMDATE = "char:systemdate";

    /** 客户端请求服务器升级 **/
    public static final String CLIENT_REQ_SERVER_UPGRADE = "char:upgradeServer";

    /** 客户端请求BP上传服务 **/
    public static final String CLIENT_REQ_BP_UPLOAD_FIFE = "byte:bpUploadFile";

    /** 数据采集请求 */
    public static final String REQ_DATA_COLLECT = "byte:collectData";
    /** 检测数据采集请求*/
    public static final String REQ_DETECT_DATA_COLLECT = "byte:collectDetectData";
    /** 检测数据采集返回的是压缩数据包*/
    public static final String DETECT_DATA_ZIP_TYPE = "zipDetectData";
    /** 检测数据采集返回的是CSV数据文本*/
    public static final String DETECT_DATA_CSV_TYPE = "csvDetectData";
    /** 检测数据采集返回的返回结束*/
    public static final String DETECT_DATA_COLLECT_END = "end";
    /** 非任务结果数据采集请求 */
    public static final String REQ_NONRLTTASK_RESULT_COLLECT = "char:collectNonRltTaskResult";
    /** 任务结果采集请求 */
    public static final String REQ_TASK_RESULT_COLLECT = "byte:collectTaskResult";
    /** 任务结果采集返回的是压缩数据包*/
    public static final String TASK_RESULT_ZIP_TYPE = "zipTaskResult";
    /** 任务结果采集返回的是对象数据*/
    public static final String TASK_RESULT_OBJ_TYPE = "objTaskResult";
    /** 任务结果采集返回的返回结束*/
    public static final String COMMUNICATION_END = "end";
    /** 任务返回文件采集请求 */
    public static final String REQ_TASK_RETURN_FILE_COLLECT = "byte:collectTaskReturnFile";
    /** 任务返回文件采集返回的是压缩数据包*/
    public static final String TASK_RETURN_ZIP_TYPE = "zipTaskReturn";
    /** 任务返回文件采集返回的是FILE数据包*/
    public static final String TASK_RETURN_FILE_TYPE = "fileTaskReturn";
    /** BP功能上传文件类型 任务结果文件上传类型 */
    public static final String SUFFIX_BP_TYPE_TASK_RESULT = "taskresult";
    /** BP功能上传文件类型 任务返回文件上传类型 */
    public static final String SUFFIX_BP_TYPE_TASK_RETURN = "taskreturn";
    /** BP功能上传文件类型 检测数据上传类型 */
    public static final String SUFFIX_BP_TYPE_DETECT_DATA = "detectdata";
    /** task result */
    public static final String CLIENT_REQ_TASK_RESULT = "char:taskResult";
    
    /** upload datas */
    public static final String CLIENT_REQ_UPLOAD_DATAS = "byte:datas";
    /** upload datas */
    public static final String CLIENT_REQ_UPLOAD_DATAS_2 = "byte:datas2";
    /** upload  task file msg*/
    public static final String CLIENT_REQ_TASK_RETURNFILE = "byte:taskReturn";

    /** notice alarm info to others */
    public static String WEB_NOTICE_SET_INFO_ALERT = "char:setInfoAlert";
    /** send plugin script file */
    public static final String SEND_PLUGIN_SCRIPT_FILE = "char:sendPluginScriptFile";
    /** download plugin script */
    public static final String DOWNLOAD_PLUGIN_SCRIPT = "char:downloadPluginScript";
    /** notice node and group alarm info to others */
    public static String WEB_NOTICE_NODE_AND_GROUP_STATE_ALERT = "char:nodeAndGroupAlert";
    
    /** notice check type info to others */
    public static String WEB_NOTICE_CHECK_TYPE_ALERT = "char:checkTypeIdAlert";

    /** notice mission info to others */
    public static String WEB_NOTICE_MISSION_INFO_ALERT = "char:missionInfoAlert";


    /** notice datacontroller to others */
    public static String WEB_NOTICE_DATACONTROLLER = "char:Datacontroller";

    /** notice active alarm start info to others */
    public static String WEB_NOTICE_ACTIVE_ALARM_START_ALERT = "char:isActiveAlarmStart";


    /** web notice update config */
    public static String WEB_UPDATE_CONFIG = "char:updateConfig";

    /** web notice insert detect to others */
    public static String WEB_NOTICE_INSERT_DETECT = "char:insertDetect";
    
    /** release detect */
    public static String RELEASE_DETECT = "char:releaseDetect";
}
