/*
 * Groups the files waiting in the mission upload directory by the mission ID in their names. It
 * resolves and caches a host IP for each mission, then starts one FileUploadThread3 per mission
 * unless that mission's earlier upload is still running. Upload futures are stored in Common's
 * future map under the directory's absolute path followed by the mission ID. A file whose ID or
 * host lookup fails is copied to its own name plus ".Error.tp" and then removed. ".tp" is the same
 * suffix passed to listFilesEndWithout.
 */
package com.obretia.server.thread.file.upload;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.util.ExceptionPrintUtils;
import com.obretia.server.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 文件上传管理线程，按任务ID分组管理上传文件子线程的生命周期
 * 
 */
public class FileUploadManagerThread implements Runnable {

	Logger logger = Logger.getLogger(FileUploadManagerThread.class);

	public void run() {
		try {
			Thread.currentThread().setName("File Upload Management Thread");
			String rootDir = Constants.MISSION_FILE_UPLOAD_DIR;
			File rootFile = new File(rootDir);
			if (FileUtils.listFilesEndWithout(rootFile, ".tp").length == 0) {
				logger.info("根目录:> " + rootDir + " 无新文件");
				return;
			}
			Map<Long, List<File>> missionFileMaps = new HashMap<Long, List<File>>();

			File[] files = FileUtils.listFilesEndWithout(rootFile, ".tp");

			logger.info("根目录:> " + rootDir + " 新文件数：" + files.length);

			// The DAO and service are built at most once per pass, and only when some mission has
			// no cached IP. The finally block below closes the DAO.
			CommonDao dao = null;
			UpgradeService service = null;
			try {
				for (File taskFile : files) {
					try {
						Long mid = resoveMissionIdByFileName(taskFile.getName());

						List<File> fileNameList = missionFileMaps.get(mid);
						if (fileNameList == null) {
							fileNameList = new LinkedList<File>();
							missionFileMaps.put(mid, fileNameList);
						}
						fileNameList.add(taskFile);

						String hostIp = Common.getWebIPByMissionId(mid);

						if (hostIp == null) {
							if (dao == null) {
								dao = new CommonDao();
								service = new UpgradeService(dao);
							}
							// When FILE_DOWNLOAD_FROM_COMMUNICATE_WEB is set, every mission gets
							// WEB_SOCKET_IP and the database is not queried.
							hostIp = Constants.FILE_DOWNLOAD_FROM_COMMUNICATE_WEB ? 
									Constants.WEB_SOCKET_IP : service.getHostIpByMissionId(mid);
							Common.addMissionIdWebIPMap(mid, hostIp);
						}

					} catch (NumberFormatException e) {
						logger.error("Getting the task ID error from the file name["
								+ taskFile.getName() + "]", e);
						FileUtils.copyFile(taskFile, new File(taskFile.getAbsoluteFile() + ".Error.tp"));
						taskFile.delete();
						continue;
					} catch (Exception e) {
						logger.error("File：" + taskFile.getName(), e);
						FileUtils.copyFile(taskFile, new File(taskFile.getAbsoluteFile() + ".Error.tp"));
						taskFile.delete();
						continue;
					}
				}
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				if (dao != null) {
					dao.close();
					dao = null;
				}
			}
			
			//若当前路径上传文件子线程不存在或处于停止状态，则创建一个新的子线程进行上传任务
			if(missionFileMaps.size() > 0){
				Iterator<Map.Entry<Long, List<File>>> iterator = missionFileMaps.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<Long, List<File>> entry = iterator.next();
					Future<?> future = Common.getFutureMap().get(rootFile.getAbsolutePath() + entry.getKey());
					if(future == null || future.isCancelled() || future.isDone()){
						logger.info(rootFile.getAbsolutePath() + " 上传文件线程 空闲中 启动新线程");
						// Falls back to WEB_SOCKET_IP when no IP is cached for the mission.
						String hostIp = Common.getWebIPByMissionId(entry.getKey());
						if(hostIp == null){
							hostIp = Constants.WEB_SOCKET_IP;
						}
						
						future = Common.service
								.submit(new FileUploadThread3("Upload File Thread", hostIp, entry.getValue().toArray(new File[] {})));
						Common.getFutureMap().put(rootFile.getAbsolutePath() + entry.getKey(), future);
					} else{
						logger.info(rootFile.getAbsolutePath() + " 上传文件线程 运行中 不再启动新线程");
					}
				}
			}
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		} finally {
			logger.info("操作结束");
		}
	}

	/**根据 名称_T{任务ID}_xxx  或  名称_{任务ID}_xxx 截取任务ID，无法解析时抛出异常*/
	public static Long resoveMissionIdByFileName(String fileName) {
		Long missionId = null;
		if (fileName.lastIndexOf("_T") != -1) {
			String mid = fileName.substring(fileName.lastIndexOf("_T") + 2,
					fileName.indexOf("_", fileName.lastIndexOf("_T") + 1));
			missionId = Long.parseLong(mid);
		} else {
			String fileName0 = fileName.substring(0, fileName.lastIndexOf("_"));
			String mid = fileName0.substring(fileName0.lastIndexOf("_") + 1, fileName0.length());
			missionId = Long.parseLong(mid);
		}
		return missionId;
	}

	public static void main(String[] args) {
		Common.service.submit(new FileUploadManagerThread());
	}

}
