/*
 * Distributes monitoring script files to NC nodes over SSL sockets, after first pulling them from
 * the web server into a fresh temporary directory. The static entry points download the scripts
 * with waitForGettingScriptFromWeb, then hand a ChangePluginScriptFile to Common.service. Its
 * run() maps each file to target node ips, starts one SendPluginScriptFile per ip, and starts a
 * DeletePluginScriptDirAfterSending thread. The per-file counter map is the shared state: run()
 * fills it before any sender starts, each sender decrements it in its finally block, and the
 * deleter removes the directory once every count has reached zero. Failed downloads or sends are
 * saved as char:sendPluginScriptFile event records, which a later ChangeThread pass feeds back
 * into sendPluginFileBaseOnEventRecord.
 */
package com.obretia.server.thread.change;

import com.google.common.collect.Sets;
import com.obretia.server.bean.EventRecordLibrary;
import com.obretia.server.bean.NodeModel;
import com.obretia.server.bean.SetInfo;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.service.CommonService;
import com.obretia.server.util.FileUtils;
import com.obretia.server.util.StringUtil;
import com.obretia.server.util.socket.SSLSocketCallable;
import com.obretia.server.util.socket.SocketUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangePluginScriptFile implements Runnable {
	private static final Logger logger = Logger.getLogger(ChangePluginScriptFile.class);

	private File pluginScriptDir;
	/**
	 * When null, run() derives the target ips from the set infos; when given, every file in the
	 * directory goes to each of these ips.
	 */
	private Set<String> ncNodesIpStrSet;

	public ChangePluginScriptFile(File pluginScriptDir) {
		this.pluginScriptDir = pluginScriptDir;
	}

	public ChangePluginScriptFile(File pluginScriptDir, Set<String> ncNodesIpStrSet) {
		this.pluginScriptDir = pluginScriptDir;
		this.ncNodesIpStrSet = ncNodesIpStrSet;
	}

	/**
	 * 每个任务中ip以及对应的监测脚本列表
	 */
	private Map<String, List<File>> sendRecordList = new HashMap<String, List<File>>();

	/**
	 * 每个任务中脚本文件以及对应的需要发送到的Nc个数
	 */
	private Map<String, Integer> fileSendLastCount = new HashMap<String, Integer>();

	@Override
	public void run() {
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			ChangeService changeService = new ChangeService(dao);
			Thread.currentThread().setName("Send A Monitoring Script File");
			Collection<File> files = FileUtils.listFiles(pluginScriptDir, null, false);
			if (ncNodesIpStrSet == null) {
				Map<String, SetInfo> setInfoMap = new HashMap<String, SetInfo>();

				// Only set infos whose isControlStart is "2" are kept, indexed by processIden so
				// each script file can be matched to its set info by name.
				List<SetInfo> setInfos = changeService.getAllSetInfo(1, 1);
				for (SetInfo setInfo : setInfos) {
					if ("2".equals(setInfo.getIsControlStart())) {
						setInfoMap.put(setInfo.getProcessIden(), setInfo);
					}
				}
				for (File pluginFile : files) {
					// The regex keeps the text between the last underscore and the extension:
					// "ping_web01.sh" yields "web01", and greedy backtracking makes "a_b_c.py"
					// yield "c". A name that does not match is left unchanged and is looked up as
					// is.
					String processIden = pluginFile.getName().replaceAll("\\w+_(\\w+)\\.\\w+", "$1");
					SetInfo setInfo = setInfoMap.get(processIden);
					List<NodeModel> ipNodeModelList = changeService.getNodeModelListBySetInfo(setInfo);
					for (NodeModel ip : ipNodeModelList) {
						// Only type-0 nodes with a non-null ip inside the configured ip segment
						// receive the file, and each accepted node adds one to that file's
						// pending-send count.
						if (ip != null && ip.getNodeIp() != null && ip.getNodeType() != null && ip.getNodeType() == 0
								&& Common.hasIpInIpSegment(ip.getNodeIp())) {

							addToSendRecordList(ip.getNodeIp(), pluginFile);

							// 记录各个脚本文件的发送任务数
							addTofileSendLastCount(pluginFile);
						}
					}
				}
				// The target ip set becomes the key view of sendRecordList, so only ips that
				// received at least one file get a sender.
				ncNodesIpStrSet = sendRecordList.keySet();

			} else {
				// Here each file is queued for every given ip, so a file's count equals the number
				// of ips; for example, 2 files and 3 ips give a count of 3 per file.
				for (File pluginFile : files) {
					for (String ip : ncNodesIpStrSet) {
						addToSendRecordList(ip, pluginFile);
						// 记录各个脚本文件的发送任务数
						addTofileSendLastCount(pluginFile);
					}
				}
			}
			for (String ip : ncNodesIpStrSet) {
				Common.runChangeRunnable(new SendPluginScriptFile(ip, sendRecordList.get(ip)));
			}
			// Started only after the counters are filled; if the map were empty when the deleter
			// first checks it, the directory would be deleted at once.
			new Thread(new DeletePluginScriptDirAfterSending()).start(); // 管理这个监测脚本目录。发送到NC之后再删除它
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}
	}

	/**
	 * Keyed by file name and starting from 0 on first use; each finished sender later decrements
	 * it once per file in its list.
	 */
	private void addTofileSendLastCount(File pluginFile) {
		Integer count = fileSendLastCount.get(pluginFile.getName());
		count = count != null ? count : 0;
		fileSendLastCount.put(pluginFile.getName(), count + 1);
	}

	/**
	 * Appends the file to the ip's list, creating that list on the first file for the ip.
	 */
	private void addToSendRecordList(String nodeIp, File pluginFile) {
		if (sendRecordList.containsKey(nodeIp)) {
			sendRecordList.get(nodeIp).add(pluginFile);

		} else {
			List<File> files = new ArrayList<File>();
			files.add(pluginFile);
			sendRecordList.put(nodeIp, files);
		}
	}

	/**
	 * 向 Nc 发送监测脚本文件 发送失败的，会保存事件记录。
	 */
	protected class SendPluginScriptFile extends SocketUtils implements Callable<Object> {
		/**
		 * The same command string is used as the record command when a failed send is saved as an
		 * event record.
		 */
		private String cmd = "char:sendPluginScriptFile";
		private List<File> fileList;

		public SendPluginScriptFile(String ip, List<File> fileList) {
			super(ip, Constants.SSL_CLIENT_PORT);
			this.fileList = fileList;
		}

		@Override
		public Object call() throws Exception {
			Thread.currentThread().setName("Send File To:>" + ip);
			CommonDao dao = null;
			try {
				// An empty or null list returns null without opening a socket; the finally block
				// still runs.
				if (fileList == null || fileList.size() < 1) {
					logger.info("没有脚本文件需要发送");
					return null;
				}
				// The exchange with the NC is: send the command and read its reply, send the
				// comma-joined file names and read an ack, stream the files in a batch from the
				// temp directory, then read the final reply.
				createClientSocket();
				sendMessage(cmd);
				logger.debug("cmd:> " + cmd + " 发送命令结果>> " + receiveMessage());

				StringBuffer sb = new StringBuffer();
				for (File file : fileList) {
					// Each name is prefixed with a comma and substring(1) drops the first one, so
					// files a.sh and b.py give "a.sh,b.py".
					sb.append(",").append(file.getName());
				}
				sendMessage(sb.substring(1));
				receiveMessage();

				bpSendFileByBath(fileList, pluginScriptDir.getCanonicalPath());

				logger.debug("cmd:> " + cmd + " 发送脚本文件>> " + receiveMessage());
				return true;
			} catch (Exception e) {
				// On any failure the file names are saved as an S2C event record keyed by the
				// node's seq id, so sendPluginFileBaseOnEventRecord can later retry this node; the
				// method then returns false.
				String errorInfo = "Target communication:>" + ip + " create failure：" + e.getMessage();
				logger.error(errorInfo, e);
				dao = new CommonDao();
				ChangeService changeService = new ChangeService(dao);

				Map<String, String> recordContent = new HashMap<String, String>();
				HashSet<String> pluginFileNames = new HashSet<String>();

				for (File pluginFile : fileList) {
					pluginFileNames.add(pluginFile.getName());
				}
				String content = StringUtils.join(pluginFileNames.iterator(), ",");
				recordContent.put("scriptNames", content);
				changeService.saveEventRecordLibrary(cmd, Common.getIpSeqIdMap().get(ip) + "", "S2C",
						JSONObject.fromObject(recordContent).toString());

			} finally {
				close();
				if (dao != null) {
					dao.close();
					dao = null;
				}

				// Counts are decremented whether the send succeeded or failed, so the deleter does
				// not wait on a failed node; the lock is the same one the deleter holds while
				// sweeping.
				if (fileList != null) {
					for (File file : fileList) {
						synchronized (fileSendLastCount) {
							fileSendLastCount.put(file.getName(), fileSendLastCount.get(file.getName()) - 1);
						}
					}
				}

			}
			return false;
		}

	}

	/**
	 * NC 初始化时，下载并向其发送配置的监测脚本文件。
	 */
	public static void sendPluginFileWhenNcInit(String ip) {
		ChangePluginScriptFile task = null;
		// The directory exists before the download so that GetScriptFileFromWeb can write into it.
		File tempPluginDir = getNewTempPluginDirectory();

		CommonDao dao = null;

		List<String> prefixNameList = new ArrayList<String>();

		try {
			Set<String> ipList = new HashSet<String>(1);
			ipList.add(ip);
			// The task targets only this node, so run() skips the set-info lookup and sends every
			// downloaded file here.
			task = new ChangePluginScriptFile(tempPluginDir, ipList);

			dao = new CommonDao();
			CommonService service = new CommonService(dao);

			// 给新NC初始化，其配置的监测脚本也应发送到NC
			List<SetInfo> setInfoList = service.selectSetInfoList(1l, null, Common.getIpSeqIdMap().get(ip), null, null,
					1l, null, 0l, true);

			for (SetInfo setInfo : setInfoList) {

				if ("2".equals(setInfo.getIsControlStart())) {
					// For example, check type "ping" and processIden "web01" give "ping_web01.",
					// the name form requested from the web server.
					String prefixName = setInfo.getCheckTypeName() + "_" + setInfo.getProcessIden() + ".";
					prefixNameList.add(prefixName);

				}
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}

		boolean bool = task.waitForGettingScriptFromWeb(tempPluginDir, prefixNameList);

		if (bool) { // 从Web服务器下载脚本成功再向NC发送
			Common.service.execute(task);
		} else {
			try {
				// On a failed download the prefix names are saved as an S2C record for this node.
				// The temp directory is then removed synchronously, and because run() never filled
				// the counters, the deleter finishes at once.
				dao = new CommonDao();
				ChangeService changeService = new ChangeService(dao);

				Map<String, String> recordContent = new HashMap<String, String>();

				String content = StringUtils.join(prefixNameList.iterator(), ",");
				recordContent.put("scriptNames", content);
				changeService.saveEventRecordLibrary("char:sendPluginScriptFile", Common.getIpSeqIdMap().get(ip) + "", "S2C",
						JSONObject.fromObject(recordContent).toString());

				task.new DeletePluginScriptDirAfterSending().run();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (dao != null) {
					dao.close();
					dao = null;
				}
			}
		}
	}

	/**
	 * 根据 EventRecord 进行监测脚本文件的下载和分发。
	 */
	public static void sendPluginFileBaseOnEventRecord(List<EventRecordLibrary> recordList) {
		if (recordList == null || recordList.isEmpty()) {
			return;
		}
		// W2S names are merged into one set for a single broadcast, while S2C names are grouped
		// per node ip so that each node gets its own download and task.
		Set<String> w2sDetecSetInfos = new HashSet<String>();
		Map<String, Set<String>> s2cDetecSetInfos = new HashMap<String, Set<String>>();
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			ChangeService changeService = new ChangeService(dao);
			for (EventRecordLibrary record : recordList) {
				if ("char:sendPluginScriptFile".equalsIgnoreCase(record.getRecordCommand())) {
					// Only the script records are deleted here; ChangeThread keeps the others until sent.
					changeService.deleteEventRecordByIds(record.getId() + "");

					// The content is JSON with a comma-joined scriptNames entry, the same shape
					// this class writes on its failure paths.
					Map<?, ?> map = StringUtil.getMapFromJsonObjStr(record.getRecordContent());
					String recordType = record.getRecordType();
					String scriptNames = (String) map.get("scriptNames");

					if ("W2S".equals(recordType)) {
						for (String scriptName : scriptNames.split(",")) {
							w2sDetecSetInfos.add(scriptName);
						}
					} else if ("S2C".equals(recordType)) {
						for (String scriptName : scriptNames.split(",")) {
							String ip = Common.getNodeIpByUUID(record.getSeqId());
							Set<String> scriptNameSet = s2cDetecSetInfos.get(ip);
							if (scriptNameSet == null) {
								scriptNameSet = new HashSet<String>();
							}
							scriptNameSet.add(scriptName);
							s2cDetecSetInfos.put(ip, scriptNameSet);
						}

					}
				}
			}
		} catch (Exception e) {
			// An exception stops the reading of the remaining records, but names already collected
			// are still processed below.
			logger.error("Delete EventRecordLibrary", e);
		} finally {
			if (dao != null) {
				dao.close();
				dao = null;
			}
		}

		if (!w2sDetecSetInfos.isEmpty()) {
			File tempPluginDir = getNewTempPluginDirectory();
			// No ip set is given, so run() resolves the target nodes from the set infos for each
			// downloaded file.
			ChangePluginScriptFile task = new ChangePluginScriptFile(tempPluginDir);
			boolean bool = task.waitForGettingScriptFromWeb(tempPluginDir, w2sDetecSetInfos);

			if (bool) { // 从Web服务器下载脚本成功再向NC发送
				Common.service.execute(task);
			} else {
				try {
					dao = new CommonDao();
					ChangeService changeService = new ChangeService(dao);
					Map<String, String> recordContent = new HashMap<String, String>();
					// Saved again as W2S with an empty seq id, so that the whole batch is retried
					// on a later pass.
					String content = StringUtils.join(w2sDetecSetInfos.iterator(), ",");
					recordContent.put("scriptNames", content);
					changeService.saveEventRecordLibrary("char:sendPluginScriptFile", "", "W2S",
							JSONObject.fromObject(recordContent).toString());

					task.new DeletePluginScriptDirAfterSending().run();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				} finally {
					if (dao != null) {
						dao.close();
						dao = null;
					}
				}
			}

		}

		for (Map.Entry<String, Set<String>> entry : s2cDetecSetInfos.entrySet()) {
			Set<String> recvIpSet = Sets.newHashSet(entry.getKey());
			File tempPluginDir = getNewTempPluginDirectory();
			ChangePluginScriptFile task = new ChangePluginScriptFile(tempPluginDir, recvIpSet);

			Set<String> prefixNames = entry.getValue();
			boolean bool = task.waitForGettingScriptFromWeb(tempPluginDir, prefixNames);

			if (bool) { // 从Web服务器下载脚本成功再向NC发送
				Common.service.execute(task);
			} else {
				try {
					dao = new CommonDao();
					ChangeService changeService = new ChangeService(dao);
					Map<String, String> recordContent = new HashMap<String, String>();
					String content = StringUtils.join(prefixNames.iterator(), ",");
					recordContent.put("scriptNames", content);
					// The set holds exactly one ip, so its seq id identifies the node for the
					// saved record.
					String ips = Common.getIpSeqIdMap().get(recvIpSet.iterator().next()) + "";
					changeService.saveEventRecordLibrary("char:sendPluginScriptFile", ips, "S2C",
							JSONObject.fromObject(recordContent).toString());

					task.new DeletePluginScriptDirAfterSending().run();

				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				} finally {
					if (dao != null) {
						dao.close();
						dao = null;
					}
				}
			}
		}
	}

	/**
	 * Runs the download on its own thread but blocks the caller until it finishes. A null result,
	 * an interruption or an ExecutionException all yield false; otherwise the callable's Boolean
	 * is returned.
	 */
	protected Boolean waitForGettingScriptFromWeb(File dir, Collection<String> prefixNames) {

		Callable<Object> task = null;

		task = new GetScriptFileFromWeb(dir, prefixNames);
		FutureTask<Object> future = new FutureTask<Object>(task);
		new Thread(future).start();

		try {
			Object result = future.get();
			if (result == null) {
				logger.debug("从Web服务器获取脚本失败，脚本列表：" + prefixNames);
				return false;
			} else {
				return (Boolean) result;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 从Web服务器下载NC监测脚本文件
	 */
	protected class GetScriptFileFromWeb extends SSLSocketCallable {
		Logger logger = Logger.getLogger(GetScriptFileFromWeb.class);
		private File tempPluginDir;
		private String prefixNames;

		/**
		 * Non-blank names are joined with commas, so ["ping_a.", " ", "cpu_b."] gives
		 * "ping_a.,cpu_b."; when no name is usable, prefixNames stays null.
		 */
		public GetScriptFileFromWeb(File tempPluginDir, Collection<String> prefixNames) {
			super(Constants.WEB_SOCKET_IP, Constants.WEB_SOCKET_PORT);
			this.tempPluginDir = tempPluginDir;
			if (prefixNames == null || prefixNames.size() <= 0) {
				return;
			}

			StringBuilder sb = new StringBuilder();

			for (String s : prefixNames) {

				if (StringUtils.isNotBlank(s)) {
					sb.append(",");
					sb.append(s);
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(0);
				this.prefixNames = sb.toString();
			}
		}

		@Override
		protected Object toDo() throws Exception {
			Thread.currentThread().setName("Download Third Party Monitoring Script Files");
			// Having nothing to request counts as success, and no message is sent.
			if (StringUtils.isBlank(prefixNames)) {
				return true;
			}
			// The exchange with the web server is: send the command and read its reply, send the
			// names, then read a reply that is "fail" or blank when no script matches; otherwise
			// acknowledge with "success" and receive the files into the temp directory.
			sendMessage("char:downloadPluginScript");
			receiveMessage();
			sendMessage(prefixNames);
			String fileName = receiveMessage();
			if ("fail".equalsIgnoreCase(fileName) || StringUtils.isBlank(fileName)) {
				logger.error("The Web server does not monitor " + prefixNames + "the corresponding script file！");
				return false;
			}
			sendMessage("success");
			bpReceiveFileByBath(tempPluginDir.getCanonicalPath());
			logger.info("已接收脚本文件:" + Arrays.toString(tempPluginDir.list()));
			return true;
		}
	}

	/**
	 * 在脚本文件发送完给所有目标ip后，删除脚本文件
	 */
	protected class DeletePluginScriptDirAfterSending implements Runnable {

		@Override
		public void run() {
			// Polls every two seconds, and each sweep drops the entries whose count has reached 0
			// while holding the map's lock. The loop ends once the map is empty, and only then is
			// the directory removed, so it outlives every sender.
			while (!fileSendLastCount.isEmpty()) {
				synchronized (fileSendLastCount) {
					Iterator<Map.Entry<String, Integer>> iterator = fileSendLastCount.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Integer> entry = iterator.next();
						if (entry.getValue() == 0) {
							iterator.remove();
						}
					}
				}
				try {
					TimeUnit.SECONDS.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			logger.debug("删除临时目录" + pluginScriptDir.getAbsolutePath());
			FileUtils.deleteAllFiles(pluginScriptDir, true);
		}
	}

	public static File getNewTempPluginDirectory() {
		// The directory is named by the current time in milliseconds; an existing directory with
		// that name is returned without being created again.
		File tempPluginDir = new File(Constants.PLUGIN_SCRIPT_FILE_DIR, System.currentTimeMillis() + "");
		if (!tempPluginDir.exists()) {
			tempPluginDir.mkdirs();
			logger.debug("创建临时目录" + tempPluginDir.getAbsolutePath());
		}
		return tempPluginDir;
	}
}
