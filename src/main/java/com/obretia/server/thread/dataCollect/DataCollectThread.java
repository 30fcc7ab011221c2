/*
 * Runs one data-collection session with a client over the socket opened by the parent class. It
 * sends a start command and reads one reply; when the standard-client flag is set and that reply
 * is non-blank, it records a handshake detection through Common. It then loops on message-type
 * keywords, each handled by a fixed exchange of "success" acknowledgements. Zip files are stored
 * under per-type directories and the unzip thread is scheduled, csv byte batches are buffered in
 * memory or on disk, and task results go to Common's result list. Any other keyword ends the
 * session, and received file names pass through checkFileName before use.
 */
package com.obretia.server.thread.dataCollect;

import com.obretia.server.bean.DetectInfo;
import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.file.UnZipManagerThread;
import com.obretia.server.util.socket.SSLSocketCallableForDateCollection;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 功能描述：与client端通信的数据收集线程
 */
public class DataCollectThread extends SSLSocketCallableForDateCollection
{
    Logger logger = Logger.getLogger(DataCollectThread.class);

    private String name;

    /**
     * When true, a non-blank first reply triggers Common.doNmsClientDetect; false skips that
     * record.
     */
    private boolean nmsclientFlag = true;

    private SetInfo setInfo;

    /**
     * Passed unchanged to Common.doNmsClientDetect as the detection start time.
     */
    private long startTime;

    public DataCollectThread(String name, String ip, Integer port, boolean nmsclientFlag, SetInfo setInfo,
            long startTime) throws Exception
    {
        super(ip, port);
        this.name = name;
        this.nmsclientFlag = nmsclientFlag;
        this.setInfo = setInfo;
        this.startTime = startTime;
    }

    /**
     * Returns the detection record made from the first reply, or null if none was made. Exceptions
     * are logged and not rethrown, so a broken connection still returns any record already
     * created.
     */
    @Override
    protected Object toDo() throws Exception
    {
        /** 设置当前线程名称 */
        Thread.currentThread().setName(name);

        // Per-type counters, used only in the debug summary after the loop.
        int zipDetect = 0;
        int csvDetect = 0;
        int zipTaskResult = 0;
        int objTaskResult = 0;
        int zipTaskReturn = 0;
        int fileTaskReturn = 0;

        DetectInfo nmscDetec = null;
        try
        {
            /** 通知client端开始收集数据 */
            sendMessage("byte:collectData");

            // This first reply both decides whether a detection record is made and is the first
            // message type the loop dispatches on.
            String msg0 = receiveMessage();

            // 保存标准客户端监测数据，用来后期统计
            if (nmsclientFlag && StringUtils.isNotBlank(msg0))
            {
                nmscDetec = Common.doNmsClientDetect(ip, setInfo, startTime);
            }

            /**
             * 数据接收，按client端发来的消息类型逐条处理
             */
            while (Constants.FLAG_DATA_COLLECT_ONLY_HANDSHAKE == 1)
            {
                // The loop runs only when FLAG_DATA_COLLECT_ONLY_HANDSHAKE is 1; otherwise the
                // session stops after the first reply. Every branch reads the next message type at
                // its end and continues, so msg0 always holds the type to handle.
                logger.info("数据收集，client端" + ip + "回应信息：" + msg0);

                /** 线程中断停止接收数据 */
                if (Thread.currentThread().isInterrupted())
                {
                    logger.info("收集线程 被中断，停止收集数据");
                    // Interruption is checked only here, between messages, so an exchange already
                    // under way runs to completion first.
                    return nmscDetec;
                }

                /** zip类型的监测数据文件收集 */
                if ("zipDetectData".equalsIgnoreCase(msg0))
                {
                    logger.info("数据类型：监测数据的zip文件");
                    sendMessage("success");
                    String uploadPath = Constants.ZIP_FILE_DETECT_DATA_DIR;

                    // An IOException from checkFileName ends the whole session through the outer
                    // catch, and no file is received.
                    String fileName = checkFileName(uploadPath, receiveMessage());
                    sendMessage("success");

                    bpReceiveFile(uploadPath + File.separator + fileName);

                    // Each step is acknowledged with "success" before the next read, so sends and
                    // receives must stay in the client's order or both sides block.
                    sendMessage("success");

                    // Unzipping happens on another thread; this call only makes sure one is
                    // scheduled.
                    UnZipManagerThread.scheduleIfAbsent();

                    zipDetect++;
                    msg0 = receiveMessage();
                    continue;
                }

                /**
                 * csv类型文件数据收集，批量接收
                 */
                if ("csvDetectData".equalsIgnoreCase(msg0))
                {
                    logger.info("数据类型：监测数据的csv文件");
                    sendMessage("success");

                    LinkedList<byte[]> bslist = receiveFileBytesByBath();
                    if (bslist != null && bslist.size() > 0)
                    {
                        /*
                         * 判断当前内存中缓存数据的大小 若超过存储阈值数，则暂存
                         */
                        int detectDataNum = Common.getAllDeteDataNum();

                        // 判斷內存大小程度
                        if (bslist.size() <= Constants.MAX_COLLECT_RESOVE_DETECT_DATA_NUM
                                && detectDataNum < Constants.MAX_DETECT_DATA_RESOVE_LIMIT_NUM)
                        {
                            // The batch stays in memory only when both limits hold: its size is at
                            // most MAX_COLLECT_RESOVE_DETECT_DATA_NUM, and the cached total is
                            // strictly below MAX_DETECT_DATA_RESOVE_LIMIT_NUM. With a limit of
                            // 1000 and 1000 entries already cached, even a one-entry batch goes to
                            // disk.
                            Common.addAllDeteDataList(bslist);
                        }
                        else
                        {
                            logger.info("收集数据过多：" + bslist.size() + "条，或者 内存中监测数据总数过大：" + detectDataNum
                                    + " 为避免内存溢出，暂时存入硬盘，待之后解析入库，");
                            Common.saveByteToFile(bslist);
                        }
                    }
                    else
                    {
                        logger.debug("接收 监测数据 文件数:0");
                    }
                    // Acknowledged in every case, whether the batch was empty, cached or written
                    // to disk.
                    sendMessage("success");
                    csvDetect++;
                    msg0 = receiveMessage();
                    continue;
                }
                /** 任务执行结果的zip文件接收 */
                if ("zipTaskResult".equalsIgnoreCase(msg0))
                {
                    logger.info("数据类型：任务结果的zip文件");
                    sendMessage("success");

                    String uploadPath = Constants.ZIP_FILE_TASK_RESULT_DIR;

                    String fileName = checkFileName(uploadPath, receiveMessage());
                    sendMessage("success");

                    bpReceiveFile(uploadPath + File.separator + fileName);

                    sendMessage("success");

                    UnZipManagerThread.scheduleIfAbsent();
                    zipTaskResult++;
                    msg0 = receiveMessage();
                    continue;
                }
                /** List<String[]>对象数据接收 */
                if ("objTaskResult".equalsIgnoreCase(msg0))
                {
                    logger.info("数据类型：任务结果的List<String[]>");
                    sendMessage("success");
                    // Unchecked cast: a payload of another type throws ClassCastException, which
                    // ends the session through the outer catch.
                    List<String> resultList = (List<String>) receiveObject();
                    sendMessage("success");
                    for (String result : resultList)
                    {
                        logger.info("任务结果：" + result);

                        // Fields are separated by the literal "$@$"; the dollar signs are escaped
                        // because split takes a regular expression.
                        String[] misRlt2 = result.split("\\$@\\$");

                        // 封装结果
                        MissionResult2 result2 = Common.resoveMissionResult(misRlt2);

                        Common.addResultToResultList(result2);
                    }
                    objTaskResult++;
                    msg0 = receiveMessage();
                    continue;
                }
                /** zip文件回传 */
                if ("zipTaskReturn".equalsIgnoreCase(msg0))
                {
                    logger.info("数据类型：回传文件的zip文件");
                    sendMessage("success");

                    String uploadPath = Constants.ZIP_FILE_TASK_RETURN_DIR;

                    String fileName = checkFileName(uploadPath, receiveMessage());
                    sendMessage("success");

                    bpReceiveFile(uploadPath + File.separator + fileName);

                    sendMessage("success");

                    UnZipManagerThread.scheduleIfAbsent();
                    zipTaskReturn++;
                    msg0 = receiveMessage();
                    continue;
                }
                /** 文件数据回传 */
                if ("fileTaskReturn".equalsIgnoreCase(msg0))
                {
                    sendMessage("success");
                    // Unlike the zip branches, this exchange carries a result record, then a file
                    // name, then the file, with an acknowledgement after each.
                    String msg1 = receiveMessage();
                    sendMessage("success");

                    logger.info(msg1);

                    String[] result = msg1.split("\\$@\\$");

                    // 封装结果
                    MissionResult2 result2 = Common.resoveMissionResult(result);

                    // 返回文件名称
                    String fileName = checkFileName(Constants.MISSION_FILE_UPLOAD_DIR, receiveMessage());
                    sendMessage("success");

                    logger.debug("MISSION_FILE_UPLOAD_DIR" + Constants.MISSION_FILE_UPLOAD_DIR);

                    // 接收回传文件
                    bpReceiveFile(Constants.MISSION_FILE_UPLOAD_DIR + fileName);
                    sendMessage("success");

                    logger.debug("MISSION_FILE_UPLOAD_DIR" + Constants.MISSION_FILE_UPLOAD_DIR + fileName);
                    // 设置文件地址
                    result2.setFileInfo(fileName);

                    // 结果集中加入他
                    Common.addResultToResultList(result2);

                    fileTaskReturn++;
                    msg0 = receiveMessage();
                    continue;
                }
                /**
                 * 其他消息：与client端的通信结束
                 */
                logger.info("数据收集线程：与client端" + ip + "的通信结束");
                // Any message outside the six keywords, including null or empty, ends the session
                // normally.
                break;
            }
            logger.debug("client端" + ip + ",监测数据zip文件发送次数" + zipDetect);
            logger.debug("client端" + ip + ",监测数据csv文件发送次数" + csvDetect);
            logger.debug("client端" + ip + ",任务结果zip文件发送次数" + zipTaskResult);
            logger.debug("client端" + ip + ",任务结果obj文件发送次数" + objTaskResult);
            logger.debug("client端" + ip + ",回传文件zip文件发送次数" + zipTaskReturn);
            logger.debug("client端" + ip + ",回传文件file文件发送次数" + fileTaskReturn);
        }
        catch (Exception e)
        {
            logger.error("Anomaly in the process of data collection", e);
        }
        return nmscDetec;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed, and
     * requires the target to lie strictly inside the base. The original name is returned, not the
     * resolved path. Example: base /data/zip with name ../etc/x resolves to /data/etc/x, which
     * lacks the prefix /data/zip/ and is rejected. The name "." resolves to the base itself and is
     * rejected too.
     */
    private String checkFileName(String baseDir, String fileName) throws IOException
    {
        if (StringUtils.isEmpty(fileName))
        {
            throw new IOException("Invalid file name: " + fileName);
        }
        // An empty base directory falls back to the working directory.
        File base = new File(StringUtils.isEmpty(baseDir) ? "." : baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        // The trailing separator keeps a sibling such as /data/zip2 from passing as inside
        // /data/zip; a root base already ends with one.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!target.getPath().startsWith(prefix))
        {
            throw new IOException("Invalid file name: " + fileName);
        }
        return fileName;
    }
}
