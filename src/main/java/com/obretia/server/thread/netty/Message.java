/*
 * Holds one netty message: the header values (body length, message type, business type) are fixed
 * at construction, and the payload is attached afterwards through the setters, either as bytes in
 * data or as a file with its name.
 */
package com.obretia.server.thread.netty;

import java.io.File;

/**
 * netty 消息：消息头(长度、文件名长度、业务类型) + 数据或文件
 */
public class Message {

    private int length; // 消息体-数据长度

    private int messageType; // 消息类型（0:普通型，>0:文件型，即文件名长度）

    private BusinessType businessType; // 业务类型

    private byte[] data; // 普通消息数据

    private File file; // 文件消息数据

    private String fileName; // 文件名

    /**
     * Only the header is set here, so data, file and fileName stay null until a setter runs.
     */
    public Message(int length, int messageType, BusinessType businessType) {
        this.length = length;
        this.messageType = messageType;
        this.businessType = businessType;
    }

    public int getLength() {
        return length;
    }

    public BusinessType getBusinessType() {
        return businessType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
