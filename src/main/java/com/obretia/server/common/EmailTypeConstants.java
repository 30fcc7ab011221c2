/*
 * Gathers constants for the server's email notifications: error-kind names, send-state flags,
 * urgency levels, and numeric notification types. Each notification type is paired with an
 * i18n_server key for its description.
 */
package com.obretia.server.common;

public class EmailTypeConstants {

    /**
     * Error kinds are plain identifier strings, not i18n keys.
     */
    public static final String ERROR_PROCESSS_NOT_EXIST =
        "ProcessNotExist";
    public static final String ERROR_HANDSHAKE =
        "HandShakeError";
    public static final String ERROR_THREAD_RUNTIME =
        "ThreadRuntimeError";
    public static final String ERROR_PROT_LISTENER =
        "ProtListenerError";
    public static final String ERROR_DEAMON_NOT_EXIST =
        "DeamonNotExist";
    public static final String ERROR_DATA_RESOVE =
        "DataResoveError";
    public static final String ERROR_SOCKET =
        "SocketError";

    /**
     * Send flags 0 to 2 and urgency values 0 and 1 are separate scales, so the same number means
     * different things in each.
     */
    public static final int FLAG_SEND_LATER = 0;
    public static final int FLAG_SEND_ALLREADY = 1;
    public static final int FLAG_SEND_IMMEDIATELY = 2;

    public static final int URGENT_IMMEDIATELY = 0;
    public static final int URGENT_LATER = 1;

    /**
     * Type codes are grouped by tens: 1x for detection, 2x for alarm, 3x for task and 4x for
     * system running. Each TYPE_ constant has a DESC_ key with the same suffix.
     */
    public static final int TYPE_DETECTION_INFO_RECOVER = 10;
    public static final String DESC_DETECTION_INFO_RECOVER =
        "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_RECOVER_n81i";

    public static final int TYPE_DETECTION_INFO_EXCEPTION = 11;
    public static final String DESC_DETECTION_INFO_EXCEPTION =
        "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_EXCEPTION_n81i";

    public static final int TYPE_DETECTION_INFO_TIMEOUT = 12;
    public static final String DESC_DETECTION_INFO_TIMEOUT =
        "i18n_server.EmailTypeConstants.DESC_DETECTION_INFO_TIMEOUT_n81i";

    /**
     * The alarm group reverses the detection order: exception is 20 and recover is 21, while
     * detection uses 10 for recover and 11 for exception.
     */
    public static final int TYPE_ALARM_INFO_EXCEPTION = 20;
    public static final String DESC_ALARM_INFO_EXCEPTION =
        "i18n_server.EmailTypeConstants.DESC_ALARM_INFO_EXCEPTION_n81i";

    public static final int TYPE_ALARM_INFO_RECOVER = 21;
    public static final String DESC_ALARM_INFO_RECOVER =
        "i18n_server.EmailTypeConstants.DESC_ALARM_INFO_RECOVER_n81i";


    public static final int TYPE_TASK_NODE_RESULT_ERROR = 31;
    public static final String DESC_TASK_NODE_RESULT_ERROR =
        "i18n_server.EmailTypeConstants.DESC_TASK_NODE_RESULT_ERROR_n81i";

    public static final int TYPE_TASK_STATE_CHANGE = 32;
    public static final String DESC_TASK_STATE_CHANGE =
        "i18n_server.EmailTypeConstants.DESC_TASK_STATE_CHANGE_n81i";


    public static final int TYPE_SYSTEM_RUNNING_EXCEPTION = 40;
    public static final String DESC_SYSTEM_RUNNING_EXCEPTION =
        "i18n_server.EmailTypeConstants.DESC_SYSTEM_RUNNING_EXCEPTION_n81i";

    public static final int TYPE_SYSTEM_RUNNING_RECOVER = 41;
    public static final String DESC_SYSTEM_RUNNING_RECOVER =
        "i18n_server.EmailTypeConstants.DESC_SYSTEM_RUNNING_RECOVER_n81i";

}
