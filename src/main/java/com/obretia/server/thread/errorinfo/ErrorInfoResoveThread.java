/*
 * Callable worker that stores one batch of DC error records. It opens a CommonDao, passes the list
 * to CommonService.resoveErrorInfo and, if that returns normally, clears the same list object,
 * then closes the DAO. It returns null, so callers use its Future only to see whether it has
 * finished.
 */
package com.obretia.server.thread.errorinfo;

import com.obretia.server.bean.NmsErrorInfo;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;

import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ErrorInfoResoveThread implements Callable<Object> {
	Logger logger = Logger.getLogger(ErrorInfoResoveThread.class);

	volatile boolean stop = false;
	
	/**
	 * 任务线程的名字
	 */
	private String name = "";

	/**
	 * 错误信息集合
	 */
	private LinkedList<NmsErrorInfo> dsbList;

	/**
	 * 
	 * @param name 线程名
	 * @param dsbList 错误信息数据集合
	 */
	public ErrorInfoResoveThread(String name, LinkedList<NmsErrorInfo> dsbList) {
		this.name = name;
		this.dsbList = dsbList;
	}
	
	/**
	 * 入口线程
	 */
	@Override
	public Object call() {
		Thread.currentThread().setName(name);
		logger.debug(new StringBuilder(" 本次解析错误信息数 ").append(dsbList == null ? "null" : dsbList.size()).toString());

		CommonDao dao = null;
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);

			// 错误信息集合
			if (dsbList == null || dsbList.size() == 0) {
				return null;
			}

			System.currentTimeMillis();
			
			logger.debug(new StringBuilder(
					"错误信息数据 ").append(dsbList.size()).append("条，保存开始").toString());
			
			// 解析并保存错误信息
			service.resoveErrorInfo(dsbList);
			
			// The caller's list is cleared in place. If an exception is thrown first, the records
			// stay in it.
			dsbList.clear();
		} catch (Exception e) {
			logger.error("Running exception", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
			logger.debug("数据清理 解析完成");
		}

		return null;
	}
}
