/*
 * Sends one command and its JSON payload to a node over a client socket and keeps the event-record
 * table in step with the outcome. call sends the command, then the payload, logging each reply. On
 * success it deletes the record named by recordId. On failure it saves a new S2C record or, for
 * the alarm-start alert, refreshes an existing one, and the socket is closed on every exit.
 */
package com.obretia.server.thread.change.socket;

import com.obretia.server.bean.EventRecordLibrary;
import com.obretia.server.common.Common;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.thread.socket.SocketCMD;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.socket.SocketUtils;

import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangeSocketThread extends SocketUtils implements Callable<Object> {

    private static Logger logger = Logger.getLogger(ChangeSocketThread.class);

    private String cmd;

    /**
     * Cast to JSONObject both when the payload is sent and when it is saved after a failure, so
     * any other type ends in a ClassCastException.
     */
    private Object obj;

    /**
     * When set, the command already has a stored record: success deletes it and failure leaves it
     * in place.
     */
    private Long recordId;

    public ChangeSocketThread(Long recordId, String ip, int port, String cmd, Object obj) {
        super(ip, Integer.valueOf(port));
        this.recordId = recordId;
        this.cmd = cmd;
        this.obj = obj;
    }

    /**
     * Returns 0 after the send path finishes, -3 for an empty command, -2 when communication fails
     * and the record was saved or already existed, and -1 when saving it failed.
     */
    @Override
    public Object call() {
        Thread.currentThread().setName("Change Communication To:>" + this.ip);
        CommonDao dao = null;
        try {
            // 创建socket
            this.createClientSocket();

            if (StringUtils.isEmpty(this.cmd)) return -3;
            // A non-empty command without "char" sends nothing, yet still reaches the record
            // deletion and returns 0.
            if (cmd.contains("char")) {
                // 发送指令
                this.sendMessage(this.cmd);

                // 接收返回信息
                logger.debug("cmd:> " + this.cmd + " 发送命令结果>> " + this.receiveMessage());

                // 发送数据
                this.sendMessage(((JSONObject) this.obj).toString());

                logger.debug("cmd:> " + this.cmd + " 发送数据结果>> " + this.receiveMessage());
            }
            // A database failure here is only logged; the call still returns 0.
            try {
                dao = new CommonDao();
                ChangeService changeService = new ChangeService(dao);

                // 通信成功后，删除数据库记录
                if (null != this.recordId) changeService.deleteEventRecordByIds(this.recordId.toString());
            } catch (Exception e) {
                logger.error("Change record save failure", e);
            } finally {
                if (null != dao) {
                    dao.close();
                    dao = null;
                }
            }

            return 0;
        } catch (Exception e) {
            String msg = ("Target communication:>" + this.ip + " create failure：" + e.getMessage());
            logger.error(msg);

            //保存记录到数据库
            if (null == this.recordId) {
                // Only commands without a stored record are saved; with recordId set the existing
                // row is kept and -2 is returned.
                try {
                    dao = new CommonDao();
                    ChangeService changeService = new ChangeService(dao);

                    // For the alarm-start alert, an existing S2C record for this command and node
                    // sequence id is updated with the current time and payload rather than
                    // duplicated.
                    if (SocketCMD.WEB_NOTICE_ACTIVE_ALARM_START_ALERT.equalsIgnoreCase(this.cmd)) {
                        EventRecordLibrary event = changeService.selectEventRecordInfo("S2C", this.cmd, Common.getIpSeqIdMap().get(this.ip) + "");
                        if (null != event) changeService.updateEventRecordLibrary(event, DateUtil.getCurrentTime(), ((JSONObject) this.obj).toString());
                        else changeService.saveEventRecordLibrary(this.cmd, Common.getIpSeqIdMap().get(this.ip) + "", "S2C", ((JSONObject) this.obj).toString());
                    } else changeService.saveEventRecordLibrary(this.cmd, Common.getIpSeqIdMap().get(this.ip) + "", "S2C", ((JSONObject) this.obj).toString());

                    return -2;
                } catch (Exception e1) {
                    logger.error("Change record save failure", e1);
                    return -1;
                } finally {
                    if (dao != null) {
                        dao.close();
                        dao = null;
                    }
                }
            }
            return -2;
        } finally {
            this.close();
        }

    }
}
