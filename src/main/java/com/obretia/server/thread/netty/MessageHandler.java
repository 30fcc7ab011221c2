package com.obretia.server.thread.netty;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.file.UnZipManagerThread;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MessageHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = Logger.getLogger(MessageHandler.class);
	
	private ChannelHandlerContext ctx;

    private String ip;

    private Integer port;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if( evt instanceof IdleStateEvent) {
            IdleStateEvent ise = (IdleStateEvent)evt;
            if( IdleState.ALL_IDLE.equals( ise.state() ) ) {
                Common.saveHbInfo(this.ip, "online", false);
                logger.info("ip : " + this.ip + " 超时");
                ctx.close() ;
            }
 
        }else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String res = "success\r\n";
        try {
            Message message = (Message) msg;

            byte[] data = null;
            switch (message.getBusinessType()) {
                case HeartBeat:
                    data = message.getData();
                    final InetSocketAddress addr = (InetSocketAddress)ctx.channel().remoteAddress();
                    String ip = addr.getAddress().getHostAddress();
                    Common.saveHbInfo(ip, "dcTime", System.currentTimeMillis());
                    Common.saveHbInfo(ip, "ncTime", Long.valueOf(new String(data)));
                    Common.saveHbInfo(ip, "online", true);
                    break;
                case DetectZip:
                    this.handlerDetectZip(message);
                    break;
                case DetectData:
                    this.handlerDetectData(message);
                    break;
                case ObjTaskResult:
                    this.handlerObjTaskResult(message);
                    break;
                case FileTaskReturn:
                    this.handlerFileTaskReturn(message);
                    break;
                default:
                    logger.warn("未知操作");
            }
        } catch (Exception e) {
            res = "fail\r\n";
            logger.error("", e);
        }
        ByteBuf resp= Unpooled.copiedBuffer(res.getBytes());
        ctx.writeAndFlush(resp);
    }

    public void handlerDetectData(Message message){
        byte[] data = message.getData();
        Common.addDeteData(data);
        logger.info("clientIp : " + this.ip + ",成功添加一条监测记录");
    }

    public void handlerObjTaskResult(Message message) throws Exception {
        logger.info("数据类型：任务结果的List<String[]>");
        byte[] data = message.getData();
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bis = new ByteArrayInputStream(data);
            ois = openResultStream(bis);
            @SuppressWarnings("unchecked")
            List<String> resultList = (List<String>) ois.readObject();

            for (String result : resultList) {
                logger.info("任务结果：" + result);
                String[] misRlt2 = result.split("\\$@\\$");
                MissionResult2 result2 = Common.resoveMissionResult(misRlt2);
                Common.addResultToResultList(result2);
            }
        } catch (Exception e) {
            logger.error("handler ObjTaskResult error", e);
            throw e;
        } finally {
            if (ois != null) {
                try {ois.close();} catch (IOException e) {}
            }
            if (bis != null) {
                try {bis.close();} catch (IOException e) {}
            }
        }
    }

    private static ObjectInputStream openResultStream(ByteArrayInputStream bis) throws IOException {
        return new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!isResultListClass(name)) {
                    throw new InvalidClassException(name, "unexpected class in task result");
                }
                return super.resolveClass(desc);
            }
        };
    }

    public static boolean isResultListClass(String name) {
        if ("java.lang.String".equals(name) || "[Ljava.lang.String;".equals(name)
                || "[Ljava.lang.Object;".equals(name)) {
            return true;
        }
        if (!name.startsWith("java.util.")) {
            return false;
        }
        try {
            Class<?> c = Class.forName(name, false, null);
            return Collection.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void handlerFileTaskReturn(Message message) throws Exception {
        File file = message.getFile();
        String fileName = message.getFileName();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(file);
            byte[] headerLenbyte = new byte[4];
            fis.read(headerLenbyte);
            int headerLen = Common.byteArrayToInt(headerLenbyte);
            byte[] msgArr = new byte[headerLen];
            fis.read(msgArr);

            String msg = new String(msgArr);
            logger.info("length: " + headerLen + ",msg : " + msg);
            String[] result = msg.split("\\$@\\$");
            MissionResult2 result2 = Common.resoveMissionResult(result);

            // the rest of the file after the header is written to a temp file first
            File temp = new File(Constants.MISSION_FILE_UPLOAD_DIR + fileName + ".tp");
            fos = new FileOutputStream(temp);
            byte[] buf = new byte[1024];
            int len = -1;
            while((len = fis.read(buf)) > 0){
                fos.write(buf, 0, len);
            }
            fos.flush();
            fos.close();
            logger.debug("回传文件临时文件完成");

            moveFile(temp, new File(Constants.MISSION_FILE_UPLOAD_DIR + fileName));
            logger.debug("回传文件完成");
            result2.setFileInfo(fileName);
            Common.addResultToResultList(result2);
            logger.debug("任务回传文件处理完成");
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        } finally {
            if (fos != null) {
                try{fos.close();} catch (IOException e) {}
            }
            if (fis != null) {
                try {fis.close();} catch (IOException e) {}
            }
            file.delete(); // decoder's temp file
        }
    }

    public void handlerDetectZip(Message message) throws IOException {
        File file = message.getFile();
        String uploadPath = Constants.ZIP_FILE_DETECT_DATA_DIR;
        moveFile(file, new File(uploadPath + File.separator + file.getName()));
        UnZipManagerThread.scheduleIfAbsent();
    }

    public static void moveFile(File src, File dest) throws IOException {
        boolean renamed = src.renameTo(dest);
        if (!renamed) {
            FileUtils.copyFile(src, dest);
            src.delete();
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
	    this.ctx = ctx;
	    final InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
        this.ip = addr.getAddress().getHostAddress();
	    this.port = addr.getPort();
        logger.info("添加->" + this.ip);
	    super.handlerAdded(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        logger.error("error", cause);
        Common.saveHbInfo(this.ip, "online", false);
        ctx.close();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
	    Common.saveHbInfo(this.ip, "online", false);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Common.saveHbInfo(this.ip, "online", false);
        Common.saveHbInfo(this.ip, "offlineTime", new Date());
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Common.saveHbInfo(this.ip, "online", false);
    }
}
