/*
 * Reloads the server-wide email flag from the database on a schedule. Each run opens a CommonDao,
 * asks CommonService for the flag and stores it in Constants.flag_email, then closes the DAO. A
 * failed read is only logged, and the previous flag value stays in place.
 */
package com.obretia.server.thread.email;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.BoneCPPool;
import com.obretia.server.util.ExceptionPrintUtils;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 刷新当前服务器上是否启用邮件功能
 */
public class RefreshEmailFlagThread implements Runnable{
	
	private Logger logger = Logger.getLogger(RefreshEmailFlagThread.class);

	
	@Override
	public void run() {
		Thread.currentThread().setName("Updata The Mail Function To Enable Identity Thread ");
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			CommonService service = new CommonService(dao);
			Constants.flag_email = service.getFlagEmail();
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		} finally {
			if(dao != null) {
				dao.close();
				dao = null;
			}
			logger.debug("执行结束");
		}
	}
	
	
	public static void main(String[] args) {
		try {
			BoneCPPool.initPool();
			// scheduleWithFixedDelay starts the first run at once and each later run five minutes
			// after the previous one ends, so runs never overlap. The pool is initialised before
			// the first run starts.
			Common.scheduled.scheduleWithFixedDelay(new RefreshEmailFlagThread(), 0, 5, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
