/*
 * Codes for the business-type byte carried in each frame header; MessageDecoder turns the byte it
 * reads into a constant through getType(int).
 */
package com.obretia.server.thread.netty;

/**
 * netty 消息类型  <br>
 * 消息格式：【消息头+消息体】，消息头 = 【length+type+businessType+fileName】 <br>
 *                                             消息长度+文件名长度(0为普通数据)+业务类型+文件名 
 *           消息体 =  数据
 *                                            
 */
public enum BusinessType {
    
    HeartBeat("HeartBeat", 0), // Netty 事件心跳
    DetectZip("DetectZip", 1), // 配置文件 压缩包
    DetectData("DetectData", 2),//监测数据
    ObjTaskResult("ObjTaskResult", 3), // 目标配置结果
    FileTaskReturn("FileTaskReturn", 4); // 文件配置结果

    private final String name;
    private final int type;

    private BusinessType(String name, int type) {
        this.type = type;
        this.name = name;
    }


    public int getType() {
        return type;
    }

    public String getName(){
        return name;
    }
    
    /**
     * Linear scan over values(); an unknown code such as 7 returns null, so the decoded message
     * has no business type.
     */
    public static BusinessType getType (int type){
        for (BusinessType t: BusinessType.values()) {
            if (t.getType() == type) {
                return t;
            }
        }
        return null;
    }
    
}
