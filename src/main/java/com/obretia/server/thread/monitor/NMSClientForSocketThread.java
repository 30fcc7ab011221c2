/*
 * Checks one remote client over a socket and, when it answers, pulls its pending data. run sends a
 * handshake up to maxTimes times through getNMSClientBysocket. If no handshake succeeds, it pings
 * the host with pingHandshake to tell a silent client from an unreachable one; if one succeeds, it
 * calls collectDatas, which follows a message-by-message exchange to receive zip files, detection
 * batches, task results and returned files. The resulting DetectInfo, with the attempt count and
 * start time, goes to MonitorUtil.createMonitorData, and an exception in run becomes an alarm
 * through Common instead. The handshake and the collection each open and close their own
 * connection with the inherited socket methods, and an optional latch is counted down when run
 * ends.
 */
package com.obretia.server.thread.monitor;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.file.UnZipManagerThread;
import com.obretia.server.thread.monitor.util.MonitorUtil;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SocketUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance serves one client address and port passed to SocketUtils; the per-check settings
 * copied from SetInfo decide how many handshakes run, and the SimpleDateFormat is per instance, so
 * each thread formats with its own copy.
 */
public class NMSClientForSocketThread extends SocketUtils implements Runnable {
    /** 日志记录器 */
    private Logger logger = Logger.getLogger(NMSClientForSocketThread.class);
    /** 默认时间格式 */
    private SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);
    /** 线程名称 */
    private String name;
    /** 检测类型名称 */
    private String checkTypeName = null;
    /** 采集开始时间 */
    private Long startTime = null;
    /** 检测项ID */
    private Long sitInfoId = null;
    /** 超时时间 */
    private long outTime = 2;
    /** 检测重试次数 */
    private long maxTimes = 3;
    /** 检测间隔 */
    private long gap = 0;
    /** 进程全称 */
    private String processIden = null;
    /** 线程完成计数器 */
    private CountDownLatch downLatch;
    /** 检测项信息 */
    private SetInfo info;
    
    /**
     * 构造函数：创建NMSClientForSocketThread对象
     */
    public NMSClientForSocketThread(String name, String ip, int port, SetInfo info, Long startTime, CountDownLatch downLatch) {
        // The socket target comes from the ip and port arguments, not from info; info must be
        // non-null because its getters are read right away.
        super(ip, port);
        this.name = name;
        this.sitInfoId = info.getId();
        this.checkTypeName = info.getCheckTypeName();
        this.startTime = startTime;
        this.outTime = info.getCheckOutTime();
        this.maxTimes = info.getCheckMaxTimes();
        // A missing process name becomes an empty string, so the value passed to the alarm in run
        // is never null.
        this.processIden = info.getProcessIden() == null ? "" : info.getProcessIden();
        // When a latch is given, run counts it down once in its finally block whatever the
        // outcome, so a caller waiting on a group of these threads is released even after a
        // failure.
        this.downLatch = downLatch;
        this.info = info;
    }
    public NMSClientForSocketThread(String name, String ip, int port, SetInfo info, Long startTime) {
        super(ip, port);
        this.name = name;
        this.sitInfoId = info.getId();
        this.checkTypeName = info.getCheckTypeName();
        this.startTime = startTime;
        this.outTime = info.getCheckOutTime();
        this.maxTimes = info.getCheckMaxTimes();
        this.processIden = info.getProcessIden() == null ? "" : info.getProcessIden();
        // There is no latch parameter here, so the field keeps its null default and run skips the
        // countdown.
        this.downLatch = downLatch;
        this.info = info;

    }
    /**
     * 实现Runnable::run()方法，进行设备数据采集
     */
    @Override
    public void run() {
        /** 设置线程名，便于异常调试 */
        Thread.currentThread().setName(new StringBuilder(String.valueOf(name)).append(" ")
                .append(ip).toString());
        try {
            // checkTime is taken once before any retry, so the reported check time and the start
            // time in the failure text cover all attempts.
            Long checkTime = System.currentTimeMillis(); // 开始检测时间
            int attempt = 0; // 重试次数
            DetectInfo detectInfo = null; // 检测信息
            String failStartTime = "";   // 记录握手开始时间
            String failEndTime = "";     // 记录握手结束时间
            // Each pass opens a fresh connection and sends one handshake; the loop stops at the
            // first non-null result, so attempt ends as the number of handshakes actually tried,
            // e.g. 2 when maxTimes is 3, the first fails and the second succeeds.
            while (attempt < maxTimes) {
                // These stamps are overwritten on every pass, so only the last attempt's times end
                // up in the failure record.
                failStartTime = "" + Calendar.getInstance().getTimeInMillis();      // 记录握手开始时间
                detectInfo = getNMSClientBysocket();
                failEndTime = "" + Calendar.getInstance().getTimeInMillis();
                attempt++;
                if (detectInfo != null)
                    break;
            }
            if (detectInfo == null) { // 超过设定的重试次数，创建异常检测
                detectInfo = new DetectInfo();
                String stateInfo = "";
                // The host is pinged only when every handshake failed; slot 1 of the result holds
                // the number of replies whose times were parsed, and it is null if pingHandshake
                // failed before filling it.
                String[] pingData = pingHandshake();
                // Any parsed reply means the host is reachable but the client did not answer, so
                // the text marks a handshake failure; no reply, or a null or empty count, falls to
                // the network-error key.
                if (!StringUtils.isEmpty(pingData[1]) && !"0".equals(pingData[1])) {
                    stateInfo =
                            "i18n_server.NMSClientForSNMPThread.begin_n81i"
                                    + format.format(new Date(checkTime))
                                    + " i18n_server.NMSClientForSocketThread.nmsShake_n81i"
                                    + format.format(new Date())
                                    + " i18n_server.NMSClientForSNMPThread.fail_n81i ";
                    // The record mirrors the success record from getNMSClientBysocket, fields
                    // joined by "@#@": command, an empty response, flag "1" instead of "0", start
                    // and end millis, and the elapsed seconds.
                    StringBuffer detailInfo = new StringBuffer();
                    detailInfo.append("char:handshake");
                    detailInfo.append("@#@");
                    detailInfo.append("");
                    detailInfo.append("@#@");
                    detailInfo.append("1");
                    detailInfo.append("@#@");
                    detailInfo.append(failStartTime);
                    detailInfo.append("@#@");
                    detailInfo.append(failEndTime);
                    detailInfo.append("@#@");
                    detailInfo.append(DateUtil.getSecondsFromBeinToEnd(new Date(Long.parseLong(failStartTime)).getTime(),
                            new Date(Long.parseLong(failEndTime)).getTime()));
                    detectInfo.getDetailDatas().add(detailInfo.toString());
                } else {
                    stateInfo = "i18n_server.NMSClientForSNMPThread.netErr_n81i";
                }
                detectInfo.setDescInfo(stateInfo);
                logger.info("与 " + ip + " 的握手监测 异常：" + stateInfo);
            } else {
                logger.info("与 " + ip + " 的握手监测 正常，开始收集数据");
                Thread.currentThread().setName(new StringBuilder("Data Collection:>").append(ip).toString());
                // Data is pulled only after a successful handshake; the thread name is changed for
                // that span so log lines and dumps show the collection phase, then restored.
                collectDatas();
                Thread.currentThread().setName(new StringBuilder(String.valueOf(name)).append(" ")
                        .append(ip).toString());
            }
            // Set in both branches, so the monitor record carries the attempt count and start time
            // whether the handshake succeeded or not.
            detectInfo.setTestTimes(attempt); // 总共检测次数
            detectInfo.setCheckTime(checkTime); // 检测开始时间
            // 根据本次完整的检测信息生成监测数据
            MonitorUtil.createMonitorData(ip, info, startTime, Common.getAlarmInfoMap().get(info.getId() + ""), detectInfo);
        } catch (Exception ex) {
            logger.error(ExceptionPrintUtils.printExceptionStack(ex));
            // Any exception in the check becomes one alarm entry carrying the exception message,
            // and no monitor data is created for this run.
            String[] alarm = Common.alarmExceptionInfo(sitInfoId, ip, Constants.DETEC_NMSC_STR, processIden, startTime, 1l, Constants.DETECTION_INFO_ALARM_WRONG, ex.getMessage());
            Common.addAlarmData(alarm);
        } finally {
            if (downLatch != null){
                downLatch.countDown(); 
            }
        }
    }

    /**
     * 通过socket连接to获取检测信息
     * 
     * @return DetectInfo对象
     */
    private DetectInfo getNMSClientBysocket() {
        DetectInfo detectInfo = null;
        try {
            // A failure in connecting, sending or receiving lands in the catch and leaves
            // detectInfo null, which makes run retry; the finally closes the connection every
            // time, so each retry starts from a new socket.
            createClientSocket();   // 创建与NMS Client的连接
            String sendTime = ""+Calendar.getInstance().getTimeInMillis();  // 记录握手开始时间
            sendMessage("char:handshake");
            // The reply is stored verbatim as the second field of the record; its content is not
            // checked, so any answer counts as success.
            String msg = receiveMessage();
            String backTime = ""+Calendar.getInstance().getTimeInMillis();  // 记录握手结束时间
            detectInfo = new DetectInfo();
            StringBuffer nmsClientDetailDetectInfo = new StringBuffer();     // 单次握手检测记录
            nmsClientDetailDetectInfo.append("char:handshake");
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(msg);
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append("0");
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(sendTime);
            nmsClientDetailDetectInfo.append("@#@");
            nmsClientDetailDetectInfo.append(backTime);
            nmsClientDetailDetectInfo.append("@#@");
            // DateUtil computes the elapsed seconds from the two millisecond stamps; wrapping them
            // in Date and calling getTime yields the same numbers.
            nmsClientDetailDetectInfo.append(DateUtil.getSecondsFromBeinToEnd(new Date(Long.parseLong(sendTime)).getTime(),
                            new Date(Long.parseLong(backTime)).getTime()));
            detectInfo.getDetailDatas().add(nmsClientDetailDetectInfo.toString());
            // The description joins message keys with the send and reply times, both parsed back
            // from the same strings used in the record.
            detectInfo.setDescInfo(
                    "i18n_server.NMSClientForSNMPThread.begin_n81i"
                            + format.format(new Date(Long.parseLong(sendTime)))
                            + " i18n_server.NMSClientForSocketThread.nmsShake_n81i"
                            + format.format(new Date(Long.parseLong(backTime)))
                            + "i18n_server.NMSClientForSNMPThread.success_n81i ");
        } catch (Exception e) {
           logger.error("Failure to shake hands with" + ip + e.getMessage());
        } finally {
            close();
        }
        return detectInfo;
    }

    /**
     * 计算两个时间差，返回的是的分钟数。
     *
     * @param begin
     * @param end
     * @return
     */
    public static long getMinutesFromBeginToEnd(long begin, long end)
    {
        // Integer division truncates toward zero: begin 0 and end 119999 give 1, and an end before
        // the begin gives zero or a negative result.
        return (end - begin) / (60 * 1000);
    }

    /**
     * 通过ping方式检测客户端与检测中心的连通性
     */
    private String[] pingHandshake()  {
        String command  = "";        // ping命令
        int minTime     = Integer.MAX_VALUE;  // 最小响应时间
        int maxTime     = 0;
        int totalTime   = 0;
        int snum        = 0;
        int fnum        = 0;
        String system   = System.getProperty("os.name");
        // Windows uses -n and Linux -c to ask for four echo requests; any other system name gets
        // -w 4.
        if(system.toLowerCase().indexOf("win")!=-1){
            command+="ping -n 4 "+ip;
        }else if(system.toLowerCase().indexOf("linux")!=-1){
            command+="ping -c 4 "+ip;
        }else{
            command+="ping -w 4 "+ip;
        }

        String stateInfo = "";
        // Slots: 0 counted packets, 1 replies, 2 losses, 3 loss percent, 4 to 6 minimum, maximum
        // and average time in whole milliseconds; any slot not yet set stays null if an exception
        // stops the work.
        String[] datas2 = new String[7];
        Process process =  null;
        BufferedReader in = null;
        StringBuffer buffer = new StringBuffer();
        try{
            logger.debug("ping command:" + command);
            process = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // count bounds how many blank, reply and short lines are consumed before reading
            // stops, e.g. maxTimes 3 allows 13; other lines do not lower it.
            long count = maxTimes + 10;
            while ((line = in.readLine()) != null && count != 0) {
                if("".equals(line)){
                    --count;
                    continue;
                }
                buffer.append(line+"\n");       // 保存全量响应数据日志
                line = line.toLowerCase();
                logger.debug("line:" + line);
                // A line containing "ttl" after its first character is treated as a reply.
                if(line.indexOf("ttl")>0){         //逻辑判断可能不同系统命令有差异
                    --count;
                    // 解析响应时间
                    int index = line.lastIndexOf("ms");
                    if(index!=-1){
                        char[] data = line.toCharArray();
                        int end = data.length;
                        int start = 0;
                        int i = index;
                        for(; i>=0; i--){
                            if(Character.isDigit((char) data[i])){
                                end = i;
                                break;
                            }
                        }
                        // If the digit scan stops on the first character, the line is skipped
                        // without counting a reply.
                        if(i==0)
                            continue;
                        for(int j = end; j >= 0; j--){
                            if(Character.isDigit((char) data[j]) || data[j] == '.'){
                                continue;
                            }else{
                                start = j + 1;
                                break;
                            }
                        }
                        // Rounding to whole milliseconds means a sub-millisecond reply adds 0 to
                        // totalTime while still counting in snum.
                        int curTime = (int) Math.round(Double.parseDouble(new String(data, start, end + 1 - start)));
                        ++snum;
                        totalTime += curTime;
                        if(curTime < minTime)
                            minTime = curTime;
                        if(curTime > maxTime)
                            maxTime = curTime;
                    }
                    continue;
                }else{
                    // A line that is neither a reply nor at least four space-separated words is
                    // counted as a lost packet.
                    if(line.split(" ").length<4){       // 响应异常数据
                        --count;
                        ++fnum;
                        continue;
                    }
                }
                stateInfo += line+"\n";
            }
            // With no parsed time, totalTime stays 0 and minTime is reset so Integer.MAX_VALUE is
            // never reported; this also applies when every reply rounded to 0.
            if(totalTime==0){
                minTime = 0;
            }
            datas2[0] = "" + (snum + fnum);     // 发送检测包数量
            datas2[1] = "" + snum;              // 响应检测包数量
            datas2[2] = "" + fnum;              // 丢失检测包数量
            BigDecimal fnum0 = new BigDecimal(fnum);
            BigDecimal tnum0 = new BigDecimal(snum + fnum);
            DecimalFormat df = new DecimalFormat("####0.00");
            // Losses are divided by all counted packets to four places, rounded half-even,
            // formatted to two places and multiplied by 100: 1 loss out of 4 gives 0.25, then
            // 25.00. With no counted packets the division throws, the catch logs it, and slots 0
            // to 2 stay "0".
            datas2[3] = "" + new BigDecimal(df.format(fnum0.divide(tnum0, 4, RoundingMode.HALF_EVEN)))
                    .multiply(new BigDecimal(100));     // 丢包率
            datas2[4] = "" + minTime;           // 最小响应时间
            datas2[5] = "" + maxTime;           // 最大响应时间
            // The average uses integer division and is 0 when no reply was parsed.
            datas2[6] = "" + (snum == 0 ? 0 : (totalTime / snum)) ;            // 平均响应时间
        }catch(Exception e){
            logger.error(ExceptionPrintUtils.printExceptionStack(e));
        }finally{
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
            if(process!=null){
                // The process is destroyed in every case, so an unfinished ping does not outlive
                // the check.
                process.destroy();
            }
            process = null;
        }
        return datas2;
    }

    /**
     * 主动收集Client端数据：csv监测数据直接解析存储，zip文件保存到本地后由解压线程处理。
     */
    private void collectDatas() {
        int zipDetect = 0;      // Client端监测数据zip文件发送次数
        int csvDetect = 0;      // Client端监测数据csv文件发送次数
        int zipTaskResult = 0;  // Client端任务结果数据zip文件发送次数
        int objTaskResult = 0;  // Client端任务结果数据obj文件发送次数
        int zipTaskReturn = 0;  // Client端回传文件zip文件发送次数
        int fileTaskReturn = 0; // Client端回传文件file文件发送次数
        try {
            // Collection runs only while Common.SERVER_UN_UPGRADE_FLAG is true; otherwise nothing
            // is exchanged and only the close in finally runs.
            if (Common.SERVER_UN_UPGRADE_FLAG) {
            // The handshake closed its socket, so this session needs a new connection.
            createClientSocket();   // 创建与NMS Client的连接
            sendMessage("byte:collectData");// 向Client端发送数据收集发送数据请求
            // 数据收集循环开始
            String msg0 = receiveMessage();
            // Each message from the client names the kind of payload that follows. The server
            // answers "success" before every step so both sides stay in step, and any unrecognised
            // message ends the loop.
            while (true) {
                logger.info("数据收集，client端" + ip + "回应信息：" + msg0);
                if ("zipDetectData".equalsIgnoreCase(msg0)){
                    logger.info("数据类型：监测数据的zip文件");
                    sendMessage("success");     // 告知Client端可以开始发送
                    String uploadPath = Constants.ZIP_FILE_DETECT_DATA_DIR; // 上传文件路径
                    String fileName = receiveMessage();     // 获取文件名称
                    sendMessage("success");
                    // The client-supplied name is checked by resolveUploadPath before the file is
                    // written under the detect-data directory; a rejected name throws and ends the
                    // whole session through the outer catch.
                    bpReceiveFile(resolveUploadPath(uploadPath + File.separator, fileName));
                    sendMessage("success");
                    // 确保文件管理线程已调度，进行文件的解压和数据的获取。
                    UnZipManagerThread.scheduleIfAbsent();
                    ++zipDetect;
                    msg0 = receiveMessage();
                } else if ("csvDetectData".equalsIgnoreCase(msg0)) {
                    logger.info("数据类型：监测数据的csv文件");
                    sendMessage("success");
                    LinkedList<byte[]> bslist = receiveFileBytesByBath();   // 批量接收监测数据
                    // A null or empty batch is only logged; the acknowledgement is sent either way
                    // so the client can go on.
                    if(bslist != null && bslist.size() > 0){
                        Common.addAllDeteDataList(bslist);  // 解析并存储监测数据
                    } else {
                        logger.debug("接收 监测数据 文件数:0");
                    }
                    sendMessage("success");
                    ++csvDetect;
                    msg0 = receiveMessage();
                } else if ("zipTaskResult".equalsIgnoreCase(msg0)) {
                    logger.info("数据类型：任务结果的zip文件");
                    sendMessage("success");
                    String uploadPath = Constants.ZIP_FILE_TASK_RESULT_DIR; // 上传文件路径
                    String fileName = receiveMessage();     // 获取文件名称
                    sendMessage("success");
                    bpReceiveFile(resolveUploadPath(uploadPath + File.separator, fileName));
                    sendMessage("success");
                    // 确保文件管理线程已调度，进行文件的解压和数据的获取。
                    UnZipManagerThread.scheduleIfAbsent();
                    ++zipTaskResult;
                    msg0 = receiveMessage();
                } else if ("objTaskResult".equalsIgnoreCase(msg0)) {
                    logger.info("数据类型：任务结果的List<String[]>");
                    sendMessage("success");
                    // The received object is cast unchecked to a list of strings; each entry holds
                    // fields separated by "$@$" that Common turns into a mission result.
                    List<String> resultList = (List<String>) receiveObject();   // 获取任务结果信息
                    sendMessage("success");
                    for(String result : resultList){
                        logger.info("任务结果：" + result);
                        String[] misRlt2 = result.split("\\$@\\$");
                        MissionResult2 result2 = Common.resoveMissionResult(misRlt2);
                        Common.addResultToResultList(result2);  // 存储任务信息
                    }
                    ++objTaskResult;
                    msg0 = receiveMessage();
                } else if ("zipTaskReturn".equalsIgnoreCase(msg0)) {
                    logger.info("数据类型：回传文件的zip文件");
                    sendMessage("success");
                    String uploadPath = Constants.ZIP_FILE_TASK_RETURN_DIR; // 上传文件路径
                    String fileName = receiveMessage();     // 获取文件名称
                    sendMessage("success");
                    bpReceiveFile(resolveUploadPath(uploadPath + File.separator, fileName));
                    sendMessage("success");
                    // 确保文件管理线程已调度，进行文件的解压和数据的获取。
                    UnZipManagerThread.scheduleIfAbsent();
                    ++zipTaskReturn;
                    msg0 = receiveMessage();
                } else if ("fileTaskReturn".equalsIgnoreCase(msg0)) {
                    // The result text arrives first, then the file name and the file; the result
                    // is stored only after the file arrives, with the name attached.
                    ++fileTaskReturn;
                    sendMessage("success");
                    String msg = receiveMessage();

                    sendMessage("success");
                    logger.info(msg);
                    String[] data = msg.split("\\$@\\$");
                    MissionResult2 result2 = Common.resoveMissionResult(data);
                    String fileName = receiveMessage();

                    sendMessage("success");
                    logger.debug("MISSION_FILE_UPLOAD_DIR" + Constants.MISSION_FILE_UPLOAD_DIR);
                    // Unlike the zip branches, no separator is added after the directory, so the
                    // name is joined to it as it stands.
                    bpReceiveFile(resolveUploadPath(Constants.MISSION_FILE_UPLOAD_DIR, fileName));
                    sendMessage("success");
                    logger.debug("MISSION_FILE_UPLOAD_DIR" + Constants.MISSION_FILE_UPLOAD_DIR+fileName);
                    result2.setFileInfo(fileName);
                    Common.addResultToResultList(result2);
                    msg0 = receiveMessage();
                }else{
                    break;
                }
            }
            // The counters are logged only when the loop ends on an unrecognised message; an
            // exception skips these lines.
            logger.info("数据收集线程：与client端" + ip + "的通信结束");
            logger.info("client端" + ip + "," + "监测数据zip文件发送次数" + zipDetect);
            logger.info("client端" + ip + "," + "监测数据csv文件发送次数" + csvDetect);
            logger.info("client端" + ip + "," + "任务结果zip文件发送次数" + zipTaskResult);
            logger.info("client端" + ip + "," + "任务结果obj文件发送次数" + objTaskResult);
            logger.info("client端" + ip + "," + "回传文件zip文件发送次数" + zipTaskReturn);
            logger.info("client端" + ip + "," + "回传文件file文件发送次数" + fileTaskReturn);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so run still creates monitor data from the
            // handshake result.
            logger.error("The DC side actively collects data (monitoring data, task results, return files) exceptions", e);
        } finally {
            close();
        }
    }

    /**
     * 拼接上传文件路径，并确认文件位于上传目录之内
     */
    private String resolveUploadPath(String dir, String fileName) throws IOException {
        String fullPath = dir + fileName;
        // Appending "x" and taking the parent yields the directory itself when dir ends in a
        // separator, e.g. "/data/up/" gives "/data/up"; canonicalising resolves links and ".." in
        // it.
        File base = new File(dir + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
        // The target is canonicalised too, so a "../" in the name is resolved before the check:
        // with dir "/data/up/" the name "../etc/p" becomes "/data/etc/p" and is rejected.
        File target = new File(fullPath).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/data/upload" from passing as inside
        // "/data/up".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // The joined path is returned as built, not in its canonical form.
        return fullPath;
    }

    /**
     * 构造器
     * 
     * @param name
     * @param sitInfoId
     * @param socketIp
     * @param socketPort
     * @param gap
     * @param outTime
     * @param maxTimes
     */
    public NMSClientForSocketThread(String name, Long sitInfoId,
                                    String socketIp, int socketPort, long gap, long outTime,
                                    long maxTimes) {
        // This form takes its settings directly instead of from a SetInfo and leaves info,
        // checkTypeName, startTime, processIden and downLatch null.
        super(socketIp, socketPort);
        this.name = name;
        this.sitInfoId = sitInfoId;
        this.outTime = outTime;
        this.maxTimes = maxTimes;
        this.gap = gap;
    }

    /**
     * 测试方法
     * 
     * @param args
     *            String[]
     */
    public static void main(String[] args) {
        // Starts one thread with fixed test settings: check id 10, port 60701, gap 2, timeout 100
        // and three tries.
        Thread thread = new Thread(new NMSClientForSocketThread("NMSC Thread",
                                       10l, "10.0.6.102", 60701, 2, 100, 3));
        thread.start();
    }
}
