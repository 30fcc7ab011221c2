/*
 * Processes returned task files. The configured directory holds subdirectories, and each
 * subdirectory's .return files are read in ascending name order. The first line of each is JSON
 * for a ReturnFilePO, which becomes a MissionResult2 passed to Common.addResultToResultList. If it
 * names a returned file that exists inside the same subdirectory, that file is copied into
 * MISSION_FILE_UPLOAD_DIR and removed. Handled .return and .tp files, and then the subdirectory,
 * are deleted; an empty top directory cancels the task through Common.cancelRunnableAtOnce.
 */
package com.obretia.server.thread.file;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.bean.ReturnFilePO;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.UnicodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReturnFileReaderThread implements Runnable {
	Logger logger = Logger.getLogger(ReturnFileReaderThread.class);

	private String dir;
	
	/**
	 * 任务线程的名字
	 */
	private String name = "";

	public ReturnFileReaderThread(String name, String url) {
		this.dir = url;
		this.name = name;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(name);
		try {
			File driFile = new File(this.dir);
	
			File[] files = FileUtils.listFilesForDirectory(driFile);
	
			if(files == null || files.length == 0) {
				Common.cancelRunnableAtOnce(dir);
				return ;
			} 
			
			for(File file : files) {
				logger.info(new StringBuilder(
						"文件夹路径 :>").append(file.getAbsolutePath()).toString());
				File[] fs = FileUtils.sortByFileNameASC(
						FileUtils.listFilesEndWith(file, ".return"));
				
				// A subdirectory with no .return files is removed whole and skipped.
				if(fs == null || fs.length == 0) {
					FileUtils.deleteDirectory(file);
					continue;
				}
				logger.debug(new StringBuilder(
						"文件夹路径 ").append(fs.length).append("个文件，解析开始").toString());
	
				long l = Calendar.getInstance().getTimeInMillis();
				if(fs != null && fs.length > 0) {
					for(File f : fs) {
						if(f.length() > 0) {
							// The reader is opened outside the try. If opening fails, the
							// exception goes to the outer catch and the run stops there.
							BufferedReader reader = new BufferedReader(
									new UnicodeReader(
											new FileInputStream(f), Charset.defaultCharset().name()));
							try {
							String data = StringUtils.trim(reader.readLine());
							if(StringUtils.isNotEmpty(data)) {
								// The first line is a JSON object mapped onto ReturnFilePO. A null
								// start or end time is kept as null, as for .result files.
								ReturnFilePO returnFilePO = (ReturnFilePO)JSONObject.toBean(JSONObject.fromObject(data), ReturnFilePO.class);
								String fnInfo = "";
								// When a returned file name is given, a fixed i18n key is appended
								// to the description. For example, "ok" becomes "ok
								// i18n_server.ReturnFileReaderThread.fnInfo_n81i".
								if(StringUtils.isEmpty(returnFilePO.getReturnFileName())) {
									fnInfo = "";
								} else {
									fnInfo = " i18n_server.ReturnFileReaderThread.fnInfo_n81i";
								}
								MissionResult2 result2 = new MissionResult2(
										returnFilePO.getTaskId(),
										Long.valueOf(returnFilePO.getTaskType()),
										Long.valueOf(returnFilePO.getUuid()),
										returnFilePO.getStartTime() == null ? null : Long.valueOf(returnFilePO.getStartTime().getTime()),
										returnFilePO.getEndTime() == null ? null : Long.valueOf(returnFilePO.getEndTime().getTime()),
										null,
										Long.valueOf(returnFilePO.getState()),
										new StringBuilder(String.valueOf(returnFilePO.getResDesc())).append(fnInfo).toString(),
										null, 
										Long.valueOf(returnFilePO.getIsLoop()));			
								
								// 存在回传文件名解析并拷贝至回传文件夹中，来记录
								if(StringUtils.isNotEmpty(returnFilePO.getReturnFileName())) {
									// The returned file is looked up next to the .return file. The
									// upload target is the upload directory string with the name
									// appended directly. For example, "/up" plus "a.zip" gives
									// "/upa.zip", which fails the containment check below and is
									// reported as missing.
									String rFilePath = new StringBuilder(
											f.getParentFile().getAbsolutePath()).append(File.separator).append(returnFilePO.getReturnFileName()).toString();
									File rFile = new File(rFilePath);
									String uploadDir = String.valueOf(Constants.MISSION_FILE_UPLOAD_DIR);
									File uploadFile = new File(
											new StringBuilder(uploadDir).append(returnFilePO.getReturnFileName()).toString());
									// The containment checks reject names such as "../x" that
									// resolve outside the subdirectory or the upload directory.
									// Such names take the missing-file branch.
									if(rFile.exists()
											&& isInsideDir(f.getParentFile(), rFile)
											&& isInsideDir(new File(uploadDir), uploadFile)) {
										System.out.println("回传文件存在");
										result2.setFileInfo(returnFilePO.getReturnFileName());
										FileUtils.copyFile(rFile, uploadFile);
										rFile.delete();
									} else {
										System.out.println("回传文件不存在");
										// The description gets a new line naming the file,
										// followed by "不存在".
										result2.setDescription(
												new StringBuilder(
														String.valueOf(result2.getDescription())).append("\n").append(returnFilePO.getReturnFileName()).append("不存在").toString());
									}
								}
								
								Common.addResultToResultList(result2);
							}
							} finally {
								reader.close();
							}
						}
						// After normal processing, each .return file is deleted, including empty
						// ones and those whose first line is blank.
						f.delete();
					}
				}
					logger.debug(new StringBuilder(file.getAbsolutePath()).append(" 解析完成耗时：>").append(
							Calendar.getInstance().getTimeInMillis() - l).toString());
		
				fs = FileUtils.sortByFileNameASC(
											FileUtils.listFilesEndWith(file, ".tp"));
				if(fs != null && fs.length > 0) {
					for(File f : fs) {
						f.delete();
					}
				}
				// File.delete removes a directory only when it is empty. If anything else remains,
				// e.g. a returned file that was not copied, the subdirectory stays.
				file.delete();
			}
			logger.debug("临时文件清理完成");
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	
	/**
	 * Canonical paths resolve ".", ".." and symbolic links. The trailing separator keeps a sibling
	 * such as /data/up2 from matching /data/up, and the directory itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
	
	public static void main(String[] args) {
		// Runs one pass on a fixed local directory and prints the elapsed milliseconds.
		long l = Calendar.getInstance().getTimeInMillis();
		Future<?> future = Common.service.submit(
				new ReturnFileReaderThread(
						"文件解析线程",
						"D:\\ControllerData\\dc_zip\\resove\\return"));
		try {
			future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		System.out.println(Calendar.getInstance().getTimeInMillis() - l);
	}
}
