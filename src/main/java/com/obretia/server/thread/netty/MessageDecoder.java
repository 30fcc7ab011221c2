/*
 * Netty decoder that rebuilds framed messages when frames are split across reads or several frames
 * arrive in one read. A frame is a 4-byte body length, an unsigned byte giving the file-name
 * length (0 for plain data), a business-type byte, then the name bytes for files, then the body.
 * Parsing state lives in fields across decode calls: flag says whether a header is expected, and
 * remain counts the body bytes still owed. Plain bodies collect in a heap buffer and file bodies
 * stream to a temp file; once remain reaches 0 a Message is emitted and init() resets the state.
 * Errors and handler removal call discard().
 */
package com.obretia.server.thread.netty;

import com.obretia.server.common.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageDecoder extends ByteToMessageDecoder {
    
    private static final Logger logger = Logger.getLogger(MessageDecoder.class);
    
    private final int fieldLength = 4;// 消息头变量-数据长度
    private final int typeLength = 1;// 消息头变量-文件名称长度  
    private final int businessTypeLength = 1;// 消息头变量-业务类型
    /**
     * 4 + 1 + 1 = 6 bytes before any file name.
     */
    private final int headerLength = fieldLength + typeLength + businessTypeLength; // 消息头 长度
    
    /**
     * true: the next bytes start a header; false: the decoder is in the middle of a body and only
     * remain matters.
     */
    private boolean flag = true;// 标识可以重新解析 字段数据
    private int bodyLength; // 消息体-数据长度
    private int messageType; // 消息类型（文件型，普通型）
    private BusinessType businessType; // 消息体-业务类型，用来区分不同业务
    /**
     * -1 until a header is parsed, so error handling skips nothing before that point.
     */
    private int remain; // 消息剩余未读
    
    private File tmpFile; // 文件消息数据
    private String fileName ;
    private FileOutputStream fos; // 文件消息输出流
    private ByteBuf temBuf ; // 普通消息数据

    public MessageDecoder() {
        init();
    }
    
    /**
     * Resets only the header state; the open stream and buffer are closed by release(), which must
     * run first.
     */
    private void init(){
        flag = true;
        remain = -1;
        bodyLength = -1;
        messageType = 0;
        businessType = null;
        tmpFile = null;
        fileName = null;
    }
    
    /**
     * The plain buffer has initial capacity 0 and maximum bodyLength, so writes past the declared
     * length fail instead of growing the buffer.
     */
    private void begin() throws FileNotFoundException, IOException{
        flag = false;
        if(messageType >0){
            fos = new FileOutputStream(tmpFile);
        }else{
            temBuf = Unpooled.buffer(0, bodyLength);
        }
    }
    
    private void write(byte[] data) throws FileNotFoundException, IOException{
        if(messageType > 0){
            fos.write(data);
            // Flushing every chunk keeps the temp file up to date while a large body arrives over
            // many reads.
            fos.flush();
        }else{
            temBuf.writeBytes(data);
        }
    }
    
    /**
     * Closes the file stream and frees the plain buffer, then nulls both fields so a second call
     * does nothing.
     */
    private void release() throws IOException{
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fos = null;
        }
        
        if (temBuf != null) {
            ReferenceCountUtil.release(temBuf);
            temBuf = null;
        }
    }

    /**
     * 迭代循环 in ，添加 Message 到 out
     * 
     * @param ctx
     * @param in
     * @param out
     * @throws Exception
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Returns null while a frame is incomplete; after a frame is emitted, init() prepares for
        // the next header. ByteToMessageDecoder calls this again while bytes remain and progress
        // is made, so several frames in one read are each emitted.
        Message m = decode(in);
        if (m != null) {
            out.add(m);
            init();
            if (Constants.DEBUG_MESSAGEDECODER_DECODE) {
                logger.debug("成功组包一条消息：type : " + m.getBusinessType().getName() + ",length : " + m.getLength());
            }
        }
    }

    /**
     * 前6字节数据为消息头 = int(消息体数据长度),byte 文件型：消息体-文件名称长度 （普通型 ：0）,byte(BusinessType )， 往后为消息体【数据或文件内容】
     * 处理粘包、拆包问题
     * 
     * @param in
     *            读取数据通道
     * @return Message对象
     * @throws Exception
     */
    private Message decode(ByteBuf in) throws Exception {
        int readableBytes = in.readableBytes();
        if (Constants.DEBUG_MESSAGEDECODER_DECODE) {
            logger.debug("decode begin,flag:" + flag + " ,readableBytes:" + readableBytes);
        }
        // Nothing is consumed until all six header bytes are present.
        if (flag && readableBytes < headerLength) {
            return null;// 消息头没有接收完全
        }
        try {
            byte[] tem = null;
            if (flag && readableBytes >= headerLength) {
                int fileNamelen = 0;
                // The mark lets the file-name check below rewind to the start of the header.
                in.markReaderIndex(); // mark当前读取位置，以便reset  in.resetReaderIndex();
                int bl = in.readInt(); // 消息体-数据长度
                // remain is still -1 here, so the catch below skips no bytes.
                if (bl < 0) {
                    throw new CorruptedFrameException("invalid body length: " + bl);
                }
                // Read unsigned so a file name can be up to 255 bytes.
                messageType = in.readUnsignedByte(); // 消息体-文件名称长度[0:非文件]
                int bt = in.readByte(); // 消息体-业务类型
                if (messageType < 1) { // 普通消息
                    bodyLength = bl;
                    remain = bl;
                    // An unknown code leaves businessType null.
                    businessType = BusinessType.getType(bt);
                } else { // 文件消息
                    fileNamelen = messageType;
                    // Example: a 10-byte name needs 16 readable bytes; with 12, the reader
                    // rewinds, flag stays true, and the whole header is read again on the next
                    // call.
                    if (readableBytes < headerLength + fileNamelen) { // 消息头没有接收完全, 不能知道文件名是否完成接收, 所以退回去
                        in.resetReaderIndex();
                        return null;
                    }
                    bodyLength = bl;
                    remain = bl;
                    businessType = BusinessType.getType(bt);
                    // 获取文件名称
                    tem = new byte[fileNamelen];
                    in.readBytes(tem);
                    // Decoded with the platform default charset.
                    String fileName = new String(tem);
                    this.fileName = fileName;
                    tmpFile = File.createTempFile("Datacontroller-", "-" + fileName);
                }
                
                begin(); // 进行输出，数据写入

                // The long cast keeps the sum from overflowing when bodyLength is near
                // Integer.MAX_VALUE. Example: 100 readable bytes, a 4-byte name and a 500-byte
                // body read 90 bytes now, leaving remain 410.
                if (readableBytes < (long) headerLength + bodyLength + fileNamelen) { // 消息体没有接收完全, 分批从socket中读取
                    int rl = readableBytes - headerLength - fileNamelen;
                    tem = new byte[rl]; // 本次可读取的消息体字节数
                    in.readBytes(tem);
                    write(tem);
                    remain = bodyLength - rl;
                } else { // 消息体接收完全
                    tem = new byte[bodyLength];
                    in.readBytes(tem);
                    write(tem);
                    remain = 0;
                }
            } else { // flag为false，继续读取消息体
                // Reads no more than remain, so bytes of the next frame stay in the buffer: remain
                // 410 with 500 readable reads 410 and leaves 90.
                if (readableBytes < remain) {
                    tem = new byte[readableBytes];
                    in.readBytes(tem);
                    write(tem);
                    remain = remain - readableBytes;
                } else { // 消息体接收完全
                    tem = new byte[remain];
                    in.readBytes(tem);
                    write(tem);
                    remain = 0;
                }
            }

            if (remain == 0) {
                Message msg = new Message(bodyLength, messageType, businessType);
                if(messageType > 0){
                    msg.setFile(tmpFile);
                    msg.setFileName(this.fileName);
                }else{
                    // The message takes the buffer's backing array before release() drops the
                    // buffer.
                    msg.setData(temBuf.array());
                }
                release();
                return msg;
            }
        } catch (Exception e) {
            // Skipping the owed body bytes still in the buffer stops them from being read as a new
            // header; the exception then reaches exceptionCaught.
            if (remain > 0) { // 代码异常，强制读完在socket中的数据
                in.skipBytes(Math.min(remain, in.readableBytes()));
            }
            throw e;
        }
        if (Constants.DEBUG_MESSAGEDECODER_DECODE) {
            logger.debug("decode end,type : " + businessType.getName() + " bodyLength: " + bodyLength + " , remain :"
                    + remain);
        }
        return null;
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Partial state is dropped before the error is logged and passed down the pipeline.
        discard(); // 清空参数
        logger.error("", cause);
        ctx.fireExceptionCaught(cause);
    }

    // 连接关闭时，未收完的文件消息同样释放并删除
    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
        // When the channel goes away mid-frame, the open stream and partial temp file would
        // otherwise stay behind.
        discard();
    }

    /** Closes and deletes a file message not fully received, and clears the fields. */
    private void discard() throws IOException {
        release();
        // Only a file still held by the decoder is deleted; after a message is emitted, init() has
        // cleared tmpFile and the file belongs to that message.
        if (tmpFile != null) {
            tmpFile.delete();
        }
        init();
    }
}
