/*
 * Uploads one mission's files over the SSLSocketCallable connection, following this order: send
 * the bpUploadFiles command, wait for a reply, send the files with bpSendFileByBath, read the
 * final reply, then delete the local copies.
 */
package com.obretia.server.thread.file.upload;

import com.obretia.server.common.Constants;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.socket.SSLSocketCallable;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 文件上传线程
 *
 */
public class FileUploadThread3 extends SSLSocketCallable {

	Logger logger = Logger.getLogger(FileUploadThread3.class);
	
	/**
	 * Read once when the class loads, so every instance uses the same WEB_SOCKET_PORT.
	 */
	private static Integer port = Constants.WEB_SOCKET_PORT;
	
    private String name;

    private File[] files;
    
	public FileUploadThread3(String name, String ip, File[] files) throws Exception {
		super(ip, port);
    	this.name = name;
		this.files = files;
	}

	@Override
	protected Object toDo() throws Exception {
		Thread.currentThread().setName(name);
		try {
			logger.debug("上传文件数量:>  " + files.length + "个文件");
			long startTime = Calendar.getInstance().getTimeInMillis();
			if(files != null && files.length > 0){
				sendMessage("byte:bpUploadFiles");
				
				// Waits for the server's reply before any file is sent; the reply content is not
				// checked.
				receiveMessage();
				
				bpSendFileByBath(Arrays.asList(files), null);
				
				String params = receiveMessage();
				System.out.println("bpSendFileByBath " + params);
			}
			
			//上传完成后删除本地文件
			for(File file : files){
				file.delete();
				logger.debug(file.getAbsoluteFile() + "上传完成，已删除！");
			}
			logger.debug("上传文件 " + files.length + "个 上传耗时：" + (Calendar.getInstance().getTimeInMillis() - startTime) + " ms");
			logger.info("上传完毕！");
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			throw e;
		} 
		return null;
	}

}
