/*
 * Logs the JVM's process id, taken from the runtime MXBean name, whose usual form is pid@host. On
 * Windows, or when os.name is null, it writes the id to a file in the temp directory beside
 * SYSTEM_PATH.
 */
package com.obretia.server.thread;

import com.obretia.server.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * @description : 将进程ID写入PID文件
 */
public class WritePidThread implements Runnable{
	@Override
	public void run() {
		Thread.currentThread().setName("Write the PID thread");	//命名线程，便于统计
		
		Logger logger = Logger.getLogger(WritePidThread.class);
		
		String path = new File(Constants.SYSTEM_PATH).getParent() + File.separator + Constants.COMMON_TEMP_DIR + File.separator + Constants.COMMON_RUNTIME_PID_FILE;	//当前运行 pid 文件路径
		// The text before the first "@" is written as the PID; the same split is repeated below
		// when writing.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		logger.info("当前程序PID:>" + name.split("@")[0]);
		
		String os = System.getProperty("os.name");
		// Exits before touching the file on non-Windows systems.
		if(os != null && !os.toLowerCase().startsWith("windows")){
			logger.info("非Windows系统 结束执行");
			return;
		}
		
		File file = new File(path);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		
		FileOutputStream oStream = null;
		try {
			// Append is false, so each run replaces the previous PID. The bytes use the platform
			// default charset.
			oStream = new FileOutputStream(path, false); //写入最新进程 ID
			oStream.write(name.split("@")[0].getBytes());
			oStream.flush();
			logger.info("写PID完成:>" + file.getAbsolutePath());
		} catch (IOException e) {
			logger.error("Write PID failure", e);
		}finally{
			try {
				if(oStream != null)
					oStream.close();
				oStream = null;
			} catch (IOException e) {
				logger.error("", e);
			}
			logger.info("线程关闭");
		}
	}
	
	/**
	 * Runs the writer on its own thread, the same way the server does.
	 */
	public static void main(String[] args) {
		new Thread(new WritePidThread()).start();
    }
	
	/**
	 * Prints the string form of obj, or "null" when obj is null.
	 */
	public static void pl(Object obj){System.out.println(obj == null ? null : obj.toString());}
	
}
