/*
 * Lists mission state codes 1 through 7, together with i18n_server message keys for task errors,
 * warnings, notices and result errors.
 */
package com.obretia.server.common;

public class MissionConstants {

    public static final int MISSION_STATE_CREATE = 1;
    public static final int MISSION_STATE_RUNNING_OK = 2;
    public static final int MISSION_STATE_FINISHING = 3;
    public static final int MISSION_STATE_RUNNING_FAIL = 4;
    /**
     * States 5 to 7 are cancellation variants. 6 and 7 mirror the running-ok state 2 and the
     * finishing state 3.
     */
    public static final int MISSION_STATE_CANCEL = 5;
    public static final int MISSION_STATE_CANCEL_RUNNING_OK = 6;
    public static final int MISSION_STATE_CANCEL_FINISHING = 7;



    /**
     * These five keys end with a full-width semicolon that the NOTICE and RESULT keys lack, so
     * code that looks them up or compares them must include that character.
     */
    public static final String ERROR_TASK_PARAMS =
        "i18n_server.MissionConstants.ERROR_TASK_PARAMS_n81i；";
    public static final String ERROR_TASK_NO_FILE =
        "i18n_server.MissionConstants.ERROR_TASK_NO_FILE_n81i；";
    public static final String ERROR_TASK_NO_USED_NODE =
        "i18n_server.MissionConstants.ERROR_TASK_NO_USED_NODE_n81i；";
    public static final String ERROR_TASK_RUND_NO_USED_NODE =
        "i18n_server.MissionConstants.ERROR_TASK_RUND_NO_USED_NODE_n81i；";
    public static final String WARN_TASK_UN_MANAGEMENT_NODE =
        "i18n_server.MissionConstants.WARN_TASK_UN_MANAGEMENT_NODE_n81i；";

    public static final String NOTICE_TASK_RUNNING =
        "i18n_server.MissionConstants.NOTICE_TASK_RUNNING_n81i";

    public static final String ERROR_RESULT_NOT_SERVER =
        "i18n_server.MissionConstants.ERROR_RESULT_NOT_SERVER_n81i";
    public static final String ERROR_RESULT_UN_MANAGEMENT_NODE =
        "i18n_server.MissionConstants.ERROR_RESULT_UN_MANAGEMENT_NODE_n81i";
    public static final String ERROR_RESULT_FILE_DOWNLOAD_FAIL =
        "i18n_server.MissionConstants.ERROR_RESULT_FILE_DOWNLOAD_FAIL_n81i";
    public static final String ERROR_RESULT_EXEC_TIMEOUT =
        "i18n_server.MissionConstants.ERROR_RESULT_EXEC_TIMEOUT_n81i";
}
