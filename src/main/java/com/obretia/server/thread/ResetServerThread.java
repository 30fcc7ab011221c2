/*
 * Runs a maintenance action chosen by model. With -1, it requests GC and deletes old event
 * records. With 1, it restarts initialization if startup has not finished, or otherwise reloads
 * parameters and caches in place. Any other value only logs a warning.
 */
package com.obretia.server.thread;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;

import org.apache.log4j.Logger;

/**
 * @Description:复位
 */
public class ResetServerThread implements Runnable {
	private Logger logger = Logger.getLogger(ResetServerThread.class); 
	private Integer model = -1;	//默认为GC操作
	
	public ResetServerThread(Integer model){
		// A null argument keeps the default of -1.
		this.model = model==null?this.model:model;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("Program Manage Thread");	//命名线程，便于统计
		
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			ChangeService service = new ChangeService(dao);
			
			switch(model){
				case -1://GC操作
				{
					System.gc();//GC
					service.deleteEventRecordOldInfo();//db中清理旧事件记录数据
					logger.info("执行gc操作");
					break;
				}
				
				case 1://重新初始化
				{//当前运行中，如果flag_init = false 则启动，还是重新加载参数
				    
					if(!Constants.flag_init){//初始化失败
						logger.info("启动失败，再次启动");
						
						// The new instance runs asynchronously on Common.service, after this dao
						// has been closed.
						Common.service.submit(new InitServerThread());
					}
					else
					{
						logger.info("启动成功，仅更新参数");						
						// This branch reuses this thread's dao for both calls, which the finally
						// block closes afterwards.
						service.initServerParams();//检查参数配置文件
						(new InitServerThread()).initCommonInfo(dao);//初始化参数	
						logger.info("参数更新完成");
					}
					
					break;
				}
				default:{//不定模式参数，无操作
					logger.warn("Indeterminate mode parameter, no operation");
					break;
				}
			}
			
		} catch (Exception e) {
			logger.error("NmsServer initialization failure", e);
		}finally{
			if(dao != null){
				dao.close();
				dao = null;
			}
			logger.debug("启动程序dao已关闭");
		}
	}
}
