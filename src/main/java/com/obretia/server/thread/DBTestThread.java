package com.obretia.server.thread;

import com.obretia.server.common.Common;
import com.obretia.server.dao.CommonDao;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *
 * @ClassName: DBTestThread 
 * @Description: 数据库连接线程
 */
public class DBTestThread implements Runnable{

	private Logger logger = Logger.getLogger(DBTestThread.class);
	
	@Override
	public void run() {
		//设置当前线程的名称
		Thread.currentThread().setName("Database Connection Listening Thread");
		
		
		CommonDao dao = null;
		
		// A CommonDao and one query are the whole connection check: success sets the flag true, any
		// exception sets it false, and finally closes the DAO.
		try {
			//判断数据库连接池是否正常
			dao = new CommonDao();
			// The pool hands out idle connections unchecked, also ones a stopped database closed.
			dao.dbSelect("select 1 from dual", new ArrayList<String>());
			
			//数据库连接状态，true已连接，false未连接。 
			Common.setDbConnectedFlag(true);
		}  catch (Exception e) {
			//数据库连接状态，true已连接，false未连接。 
			Common.setDbConnectedFlag(false);
			
			logger.error("Try to get a database connection failure", e);
			return;
		}finally{
			if(dao != null){
				dao.close();
				dao = null;
			}
		}
	}
}
