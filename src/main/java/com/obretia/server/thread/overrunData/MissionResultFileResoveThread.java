/*
 * Parses serialized MissionResult2 objects from the result files of one directory and writes them
 * to the database in batches, one transaction per mission type. run() reads files in name order
 * and deletes each one after reading it. It groups results into lists for types 1, 4 and 6, and
 * flushes all three lists through readResultDataFile whenever more than 500 files have been read
 * since the last flush, then once more at the end. A single CommonDao is opened for the whole pass
 * and shared by every batch; after the final flush the service updates completed common and loop
 * missions.
 */
package com.obretia.server.thread.overrunData;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 任务结果数据文件解析线程
 */
public class MissionResultFileResoveThread implements Runnable{

 	private Logger logger = Logger.getLogger(MissionResultFileResoveThread.class);
 	
 	private String name;
 	private String dirPath;
 	
 	/**
 	 * Set when the loop below sees an interrupt.
 	 */
 	volatile boolean stop = false;
 	
 	public MissionResultFileResoveThread(String name, String dirPath) {
 		this.name = name;
 		this.dirPath = dirPath;
	}
 	
	@Override
	public void run() {
		Thread.currentThread().setName("Task Result File Parsing Thread");
		
		logger.info(new StringBuilder("文件夹路径 :>").append(dirPath));
		File driFile = new File(dirPath);
		if(!driFile.exists()){
			logger.debug("临时文件清理完成");
			return;
		}
		// Only files ending in result are parsed; tp files are only deleted at the end.
		File filesTmp[] = FileUtils.listAllFilesEndWith(driFile, "result");
		File[] files = FileUtils.sortByFileNameASC(filesTmp);
		
		if(files == null || files.length == 0 ){
			logger.debug(new StringBuilder("文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下").append("无数据文件，解析开始"));
			return;
		}
		int max = 500;
		int i = 0;
		long l = Calendar.getInstance().getTimeInMillis();
		CommonDao dao = null;
		// The DAO is opened only when there are files, and its one connection is shared by every
		// batch below.
		if(files!=null&&files.length>0){
			try{
				dao = new CommonDao();
				
				UpgradeService service = new UpgradeService(dao);
				logger.debug(new StringBuilder("文件夹路径 :>").append(driFile.getAbsolutePath()).append(" 下 ").append(files.length).append("个文件，解析开始"));
				
				LinkedList<MissionResult2> mr2List1 = new LinkedList<MissionResult2>();
				LinkedList<MissionResult2> mr2List4 = new LinkedList<MissionResult2>();
				LinkedList<MissionResult2> mr2List6 = new LinkedList<MissionResult2>();
				for (File file:files) {
					try {
						MissionResult2 mr2 = (MissionResult2) FileUtils.readObjFomFile(file);
						if(mr2 != null){
							// Results of any mission type other than 1, 4 or 6 are dropped, yet
							// their file is still deleted in the finally block.
							switch(mr2.getMissionType().intValue()){
								case 1 :
									mr2List1.add(mr2);
									break;
								case 4 :
									mr2List4.add(mr2);
									break;
								case 6 :
									mr2List6.add(mr2);
									break;
							}
						}
					} catch (Exception e) {
						// A file that fails to deserialize is copied to the error directory before
						// the finally block deletes it.
						FileUtils.copyFile(file, new File(new StringBuilder(String.valueOf(Constants.ERROR_DETEC_FILE_DIR)).append("/").append(file.getName()).toString()));
						logger.error(new StringBuilder("Hard disk data (monitoring data) file reading error：").append(Constants.ERROR_DETEC_FILE_DIR).append("/").append(file.getName()),e);
					}finally{
						file.delete();
					}
					i++;
					// For example, with 1200 files the lists are flushed after the 501st and
					// 1002nd files, and the last 198 results are written after the loop.
					if(i>max){
						
						this.readResultDataFile(mr2List1, 1, dao);
						mr2List1.clear();
						
						this.readResultDataFile(mr2List4, 4, dao);
						mr2List4.clear();
						
						this.readResultDataFile(mr2List6, 6, dao);
						mr2List6.clear();
						
						i = 0;
					}
					// An interrupt ends the loop early, but the results already collected are
					// still written below and unread files remain for a later pass.
					if(Thread.currentThread().isInterrupted()){
						logger.info("任务结果数据解析线程 被中断");
						stop = true;
						break;
					}
				}
				
				// 写入不足一批的剩余结果
				this.readResultDataFile(mr2List1, 1, dao);
				this.readResultDataFile(mr2List4, 4, dao);
				this.readResultDataFile(mr2List6, 6, dao);
				
				// Mission completion is updated once per pass, after every batch has been written
				// or handed back to files.
				service.updateCommonMissionComplete();
				service.updateLoopMissionComplete();
				
			}catch(Exception e){
				logger.error("",e);
			}finally{
				if(dao != null){dao.close();dao = null;}
			}
		}
		logger.debug(new StringBuilder(driFile.getAbsolutePath()).append(" 解析完成耗时：>").append(Calendar.getInstance().getTimeInMillis()-l));
		files = FileUtils.sortByFileNameASC(FileUtils.listAllFilesEndWith(driFile, "tp"));
		if(files!=null&&files.length>0){
			for (File file:files) {
				
				file.delete();
			}
		}
		logger.debug("临时文件清理完成");
	}
	
	/**
	 * This writes one type's list in its own transaction on the shared DAO. A failure is logged
	 * and rolls back only that batch, whose results go back to result files for a later pass, so
	 * later batches still run. A null or empty list skips the writes and the commit.
	 */
	public void readResultDataFile(LinkedList<MissionResult2> mr2List, int type, CommonDao dao){
		try {
			//对象入库
			UpgradeService service = new UpgradeService(dao);
			// Auto-commit is turned off before the emptiness check, so this happens even for an
			// empty list.
			dao.setAutoCommit(false);
			//没有数据不执行插入
			if(mr2List != null && mr2List.size() > 0){
				service.updateMissionResult2ByBatch(type, mr2List);
				service.updateCommonMissionStateDesc(type, mr2List);
				// Only type 4 results also update loop mission state.
				if(type == 4){
					service.updateLoopMissionStateDesc(mr2List);
				}
				dao.commit();
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			try {
				if(dao != null){ dao.rollback();}
			} catch (Exception e1) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e1));
			}
			// Their files are already deleted: the results are written to new ones.
			Common.saveMissObjToFile(mr2List, type);
		}finally{
			// clearConn runs after each batch, on success or failure, while the DAO itself stays
			// open for the next batch.
			if(dao != null){dao.clearConn();}
		}
	}
	
	public static void main(String[] args) {
		// Submits one task to the shared executor for the result directory and returns without
		// waiting for it.
		System.out.println(new StringBuilder().append(Constants.OVERRUN_RESULT_FILE_DIR));
		MissionResultFileResoveThread thread = new MissionResultFileResoveThread("Name", Constants.OVERRUN_RESULT_FILE_DIR);
		Common.service.submit(thread);
	}

}
