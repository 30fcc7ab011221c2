/*
 * Handles one incoming SSL socket conversation per instance. It reads a command string from the
 * peer, then runs the matching request/reply exchange, mostly alternating "success"
 * acknowledgements with received payloads or files. Some commands are answered straight from
 * services built on a per-call CommonDao. Others push data into shared caches, futures and
 * executors kept in Common for background threads to store. The upgrade command drains those
 * caches before a delayed re-initialisation, and a dao created by any branch is closed in the
 * finally block.
 */
package com.obretia.server.thread.socket;

import com.obretia.server.bean.MissionResult2;
import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;
import com.obretia.server.service.CommonService;
import com.obretia.server.service.UpgradeService;
import com.obretia.server.thread.InitServerThread;
import com.obretia.server.thread.ResetServerThread;
import com.obretia.server.thread.alarmData.AlarmDataResoveThread;
import com.obretia.server.thread.change.ChangeForActiveAlarmInfo;
import com.obretia.server.thread.change.ChangeForCheckType;
import com.obretia.server.thread.change.ChangeForNodeGroup;
import com.obretia.server.thread.change.ChangeForSetInfo;
import com.obretia.server.thread.change.ChangePluginScriptFile;
import com.obretia.server.thread.detecData.NewDetecDataResoveThread;
import com.obretia.server.thread.file.UnZipManagerThread;
import com.obretia.server.thread.mission.LoadNewMissionThread;
import com.obretia.server.thread.mission.MissionResultThread;
import com.obretia.server.util.socket.SSLSocketCallable;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SSLServer extends SSLSocketCallable{
	
	Logger logger = Logger.getLogger(SSLServer.class);
	
	public SSLServer(Socket socket){
		super(socket);
	}

	@Override
	protected Object toDo() throws Exception {
		// Declared outside the try so the finally block can close it; only branches that touch the
		// database assign it.
		CommonDao dao = null;
		try {
			String clientIp = socket.getInetAddress().getHostAddress();
			// Renaming the pooled thread per peer makes log lines show which client the exchange
			// belongs to.
			Thread.currentThread().setName("Receiving communication："+clientIp);
			// Most branches match this command case-insensitively, but the bpUploadFile branch
			// uses a case-sensitive startsWith, and the cert branch lowercases first.
			String msg = receiveMessage();
			logger.info("通讯命令："+msg);
			if("char:uuid".equalsIgnoreCase(msg)){
				//---------检查是否需要新建节点客户端信息
				dao = new CommonDao();
				CommonService service = new CommonService(dao);
				service.newClientCheck(clientIp, null);
				String returnMsg = Common.getIpSeqIdMap().get(clientIp)+":::"+clientIp;
				sendMessage(returnMsg);
				// The trailing read waits for the client's acknowledgement and discards it, so the
				// connection is not closed before the reply is consumed.
				receiveMessage();
			}else if("char:init".equalsIgnoreCase(msg)){
				//---------初始化节点客户端信息
				dao = new CommonDao();
				ChangeService service = new ChangeService(dao);
				JSONObject object = service.agentInit(clientIp);
				sendMessage(object.toString());
				receiveMessage();
				//---------清除节点下发指令
				service.deleteEventRecordBySeqId(Common.getUUIDByIp(clientIp));
				ChangePluginScriptFile.sendPluginFileWhenNcInit(clientIp);
			}else if("char:systemdate".equalsIgnoreCase(msg)){
				sendMessage(new Date().getTime()+"");
				receiveMessage();
			}else if("char:alarm".equalsIgnoreCase(msg)){
				sendMessage("success");
				String msg0 = receiveMessage();
				logger.info(msg0);
				sendMessage("success");
				// When the flag is not 1, the alarm text is still acknowledged twice but dropped.
				if(Constants.FLAG_ALARM_RESOVE==1){
					// Records are separated by the literal "$@$"; each dollar is escaped because
					// the split argument is a regex.
					String[] alarms = msg0.split("\\$@\\$");
					Common.addAlarmData(alarms);
				}
			}else if("char:ncErrorInfo".equalsIgnoreCase(msg)){
				sendMessage("success");
				String msg0 = receiveMessage();
				logger.info(msg0);
				sendMessage("success");
				String[] alarms = msg0.split("\\$@\\$");
				// Only 5 or 6 fields are accepted; field 3 becomes a Date from epoch millis and
				// field 4 a long. For example "a$@$b$@$c$@$1000$@$7" gives 5 fields and a null
				// last argument, while any other count is ignored silently.
				if(alarms.length==5){
					Common.addErrorInfo(alarms[0], alarms[1], alarms[2]
							, new Date(Long.parseLong(alarms[3])),Long.parseLong(alarms[4]), null);
				}else if(alarms.length==6){
					Common.addErrorInfo(alarms[0], alarms[1], alarms[2]
							, new Date(Long.parseLong(alarms[3])),Long.parseLong(alarms[4]), alarms[5]);
				}
			}else if("byte:datas".equalsIgnoreCase(msg)){
				sendMessage("success");
				long sTime = System.currentTimeMillis();
				logger.debug("采集监测数据文件开始");
				// Files arrive as a batch of byte arrays; only a non-empty batch is appended to
				// the detect-data cache.
				LinkedList<byte[]> bslist = receiveFileBytesByBath();
				logger.debug("采集监测数据文件结束 "+(System.currentTimeMillis()-sTime)+" ms");
				if(bslist!=null &&bslist.size()>0){
					Common.addAllDeteDataList(bslist);
				}else{
					logger.debug("接收 监测数据 文件数:0");
				}
				sendMessage("success");
			}else if("char:taskResult".equalsIgnoreCase(msg)){
				sendMessage("success");
				String msg0 = receiveMessage();
				logger.info(msg0);
				sendMessage("success");
				String[] result = msg0.split("\\$@\\$");
				MissionResult2 result2 = Common.resoveMissionResult(result);
				Common.addResultToResultList(result2);
			}else if("char:initTask".equalsIgnoreCase(msg)){
				//---------初始化节点任务
				dao = new CommonDao();
				UpgradeService uService = new UpgradeService(dao);
				sendMessage("success");
				String uuid = receiveMessage();
				JSONArray array = new JSONArray();
				if(StringUtils.isNotEmpty(uuid)){
					array = uService.getMissionForAgentStart(Long.parseLong(uuid));
				}
				sendMessage(array.toString());
				receiveMessage();
			}else if("char:handshake".equalsIgnoreCase(msg)){
				sendMessage("success");
			}else if("byte:taskReturn".equalsIgnoreCase(msg)){
				sendMessage("success");
				String msg0 = receiveMessage();
				sendMessage("success");
				logger.info(msg0);
				String[] result = msg0.split("\\$@\\$");
				MissionResult2 result2 = Common.resoveMissionResult(result);
				
				//---------接收节点文件
				String fileName = receiveMessage();
				sendMessage("success");
				logger.debug("MISSION_FILE_UPLOAD_DIR"+Constants.MISSION_FILE_UPLOAD_DIR);
				// The client-supplied name is appended directly to the directory. If
				// checkUploadPath rejects it, the IOException jumps to the outer catch, so result2
				// is never queued and no final "success" is sent.
				bpReceiveFile(checkUploadPath(Constants.MISSION_FILE_UPLOAD_DIR, Constants.MISSION_FILE_UPLOAD_DIR+fileName));
				sendMessage("success");
				
				logger.debug("MISSION_FILE_UPLOAD_DIR"+Constants.MISSION_FILE_UPLOAD_DIR+fileName);
				result2.setFileInfo(fileName);
				Common.addResultToResultList(result2);
			}else if("char:upgradeServer".equalsIgnoreCase(msg)){
				//---------Server升级前准备工作
				try {
					//----------设置升级中标记，延时后恢复标记并重新初始化服务
					Common.SERVER_UN_UPGRADE_FLAG = false;
					// After MISSION_UPGRADE_DAILY seconds the flag is restored and
					// InitServerThread submitted, whether or not the draining below has finished.
					Common.scheduled.schedule(new Runnable(){
						@Override
						public void run() {
							Common.SERVER_UN_UPGRADE_FLAG = true;
							Common.service.submit(new InitServerThread());
						}
						
					}, Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
					//先停止监测数据的入库线程
					if(Common.getFutureMap().get("detecDataResove")!=null){
						// cancel(true) interrupts the running store thread so it stops competing
						// with the drain threads started below.
						Common.getFutureMap().get("detecDataResove").cancel(true);
					}
					//取出缓存中监测数据，统一入库
					LinkedList<byte[]> dsbList = Common.getDeteDataList();
					// The cache is read before and after chengeDeteDataFlag, and each list gets
					// its own store thread, so data in both lists returned around the flag switch
					// is stored.
					Future<?> detecFuture = Common.scheduled.submit(new NewDetecDataResoveThread("Server升级前_监测数据缓存入库1",dsbList));
					Common.chengeDeteDataFlag();
					LinkedList<byte[]> dsbList2 = Common.getDeteDataList();
					Future<?> detecFuture2 = Common.scheduled.submit(new NewDetecDataResoveThread("Server升级前_监测数据缓存入库2",dsbList2));
					
					// 停止告警数据数据的入库线程
					if(Common.getFutureMap().get("alarmDataResove")!=null){
						Common.getFutureMap().get("alarmDataResove").cancel(true);
					}
					// 取出缓存中告数据，统一入库
					LinkedList<String[]> adList = Common.getAlarmDataList();
					// Same two-step drain as for detect data, applied to the alarm cache around
					// changeAlarmDataFlag.
					Future<?> alarmFuture = Common.scheduled.submit(new AlarmDataResoveThread("Server升级前_告警数据缓存入库1",adList));
					Common.changeAlarmDataFlag();
					LinkedList<String[]> adList2 = Common.getAlarmDataList();
					Future<?> alarmFuture2 = Common.scheduled.submit(new AlarmDataResoveThread("Server升级前_告警数据缓存入库2",adList2));
					
					//----------取出缓存中任务结果，统一入库
					if(Common.getFutureMap().get("missionResultResove")!=null){
						Common.getFutureMap().get("missionResultResove").cancel(true);
					}
					Future<?> mrFuture = Common.scheduled.submit(new MissionResultThread("Server升级前_任务结果缓存入库"));
					//等待入库完成，超时则将缓存数据写入磁盘
					try {
						// Each get waits up to the full timeout in turn, so the total wait can
						// reach five times MISSION_UPGRADE_DAILY. Any timeout or failure saves
						// memory data to disk, and "success" is sent either way.
						detecFuture.get(Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
						detecFuture2.get(Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
						alarmFuture.get(Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
						alarmFuture2.get(Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
						mrFuture.get(Constants.MISSION_UPGRADE_DAILY, TimeUnit.SECONDS);
					} catch (Exception e) {
						logger.error("DC cleaning data timeout, cache data stored in the hard disk",e);
						Common.saveDataInMemToDisk();
						logger.warn("The cached data is cleaned up and the upgrade is confirmed");
					} finally{
						sendMessage("success");
					}
				} catch (Exception e) {
					logger.error("Server upgrade preparation work failed!",e);
					// "fail" is sent only when setup before the waits throws, e.g. while
					// scheduling or submitting.
					sendMessage("fail");
				}
			}else if(msg!=null&&msg.startsWith("byte:bpUploadFile")){
				sendMessage("success");
				//接收节点压缩文件及解压
				//---------到临时目录中
				String[] cmds = msg.split(":");
				String uploadPath = Constants.ZIP_FILE_DETECT_DATA_DIR;
				if(cmds.length>2){
					if(cmds[2].equals("detectdata")){
						uploadPath = Constants.ZIP_FILE_DETECT_DATA_DIR;
					}else if(cmds[2].equals("taskresult")){
						uploadPath = Constants.ZIP_FILE_TASK_RESULT_DIR;
					}else if(cmds[2].equals("taskreturn")){
						uploadPath = Constants.ZIP_FILE_TASK_RETURN_DIR;
					}
				}
				
				String fileName = receiveMessage();
				sendMessage("success");
				// Unlike the taskReturn branch, a separator is inserted between directory and name
				// before the containment check.
				bpReceiveFile(checkUploadPath(uploadPath, uploadPath+File.separator+fileName));
				sendMessage("success");
				
				//---------启动解压管理线程（若尚未注册）
				UnZipManagerThread.scheduleIfAbsent();
			}else if("char:agentChange".equalsIgnoreCase(msg)){
				//-------检查节点标识
				dao = new CommonDao();
				CommonService service = new CommonService(dao);
				sendMessage("success");
				String paramsStr = receiveMessage();
				// Starts as two nulls, so an empty payload makes the reply "null$@$null"; a
				// payload reads as "<id>$@$<int>".
				String[] resultInfo = new String[2];
				if(StringUtils.isNotEmpty(paramsStr)){
					String[] params = paramsStr.split("\\$@\\$");
					resultInfo = service.checkAndUpdateNodeParams(Long.parseLong(params[0]), clientIp, Integer.parseInt(params[1]));
				}
				sendMessage(resultInfo[0]+"$@$"+resultInfo[1]);
				receiveMessage();
			}else if("byte:initTask".equalsIgnoreCase(msg)){
				//---------初始化节点任务
				dao = new CommonDao();
				UpgradeService uService = new UpgradeService(dao);
				sendMessage("success");
				String uuid = receiveMessage();
				JSONArray array = new JSONArray();
				if(StringUtils.isNotEmpty(uuid)){
					array = uService.getMissionForAgentStart(Long.parseLong(uuid));
				}
				sendMessage(array.toString());
				receiveMessage();
			}else if(msg!=null && msg.toLowerCase().startsWith("byte:cert")){
				String[] str = msg.split(":");
				// The alias is the third colon field of "byte:cert:<alias>"; a command without it
				// throws before any reply is sent.
				String aliasName = str[2];
				sendMessage("success");
				String cerDir = Constants.SYSTEM_PATH+File.separator+Constants.SSL_DIR +File.separator;
				// The certificate is stored as "<clientIp>.cer" in the SSL directory, then
				// imported under the alias into the server trust store.
				String certName = cerDir + clientIp + ".cer";
				String storePath = cerDir + Constants.SSL_SERVER_TRUST;
				// 接收客户端发送过来的证书并导入信任库
				receiveFile(certName);
				SSLCertOper.importCertToStore(aliasName,storePath,certName);
				sendMessage("success");
			}
			
			// A second, independent chain; every command is tested here too after the first chain
			// has run.
			if (SocketCMD.WEB_NOTICE_SET_INFO_ALERT.equalsIgnoreCase(msg)){
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug(""+datas);
				// 正常返回
				sendMessage("success");

				//处理设置发生修改的数据 
				Common.service.execute(new ChangeForSetInfo(null, datas));
				
				
			}else if("char:sendPluginScriptFile".equalsIgnoreCase(msg)){
				//添加或删除插件脚本文件后，发送过来的插件脚本文件
				
				sendMessage("success");
				// Each upload gets a fresh temp directory, which is processed asynchronously only
				// after both acknowledgements are sent.
				File tempPluginDir = ChangePluginScriptFile.getNewTempPluginDirectory();
				bpReceiveFileByBath(tempPluginDir.getCanonicalPath());
				sendMessage("success");
				

				//处理收到的插件脚本文件
				Common.service.execute(new ChangePluginScriptFile(tempPluginDir));
			}else if(SocketCMD.WEB_NOTICE_CHECK_TYPE_ALERT.equalsIgnoreCase(msg)){
				sendMessage("success");
				String  datas = receiveMessage();
				pl(datas);
				// Unlike the node-group branch, there is no null check here, so a null payload
				// throws after the first acknowledgement.
				String datas1[] = datas.split (":");
				// 正常返回
				sendMessage("success");

				//处理设置发生修改的数据 
				Common.service.execute(new ChangeForCheckType(null, datas1));
				
				
			}else if(SocketCMD.WEB_NOTICE_NODE_AND_GROUP_STATE_ALERT.equalsIgnoreCase(msg)){
				// WEB_NOTICE_NODE_AND_GROUP_STATE_ALERT 接口对应的处理
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug("NodeGroup & Node Info: "+datas);

				// 正常返回
				sendMessage("success");

				//处理设置发生修改的数据  
				String[] data = (String[]) (datas==null?null:datas.split (":"));
				if(data!=null&&data.length>0&&StringUtils.isNotEmpty(data[0])){
					Common.service.submit(new ChangeForNodeGroup (null,data));
				}else{
					logger.warn("Web end “NodeOrGroupEdit” data format is incorrect");
				}
				
			} else if (SocketCMD.WEB_NOTICE_MISSION_INFO_ALERT.equalsIgnoreCase(msg)){
				// WEB_NOTICE_MISSION_INFO_ALERT 接口对应的处理
				// web 通知任务变更
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug("upgrade Message: "+datas);
				// Only the first colon field is used, trimmed and parsed as the mission id; a
				// non-numeric value throws from Long.valueOf after both replies are sent.
				String[] data = (String[]) datas.split (":");
				// 正常返回
				sendMessage("success");

				//加载变更的任务
				if(data!=null&&data.length>0&&StringUtils.isNotEmpty(data[0])){
					Common.service.submit(new LoadNewMissionThread(Long.valueOf (data[0].trim ())));
				}else{
					logger.warn("Web terminal “missionInfo” task send empty data communication");
				}
			}else if (SocketCMD.WEB_NOTICE_DATACONTROLLER.equalsIgnoreCase(msg)){
				// WEB_NOTICE_DATACONTROLLER 接口对应的处理 
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug("upgrade Message: "+datas);
				// 正常返回
				sendMessage("success");

				//重置服务
				if(StringUtils.isNotBlank(datas)){
					// The payload must be a plain integer such as "3"; otherwise Integer.valueOf
					// throws and the exception is only logged.
					Common.service.submit(new ResetServerThread(Integer.valueOf (datas.trim ())));
				}else{
					logger.warn("Web terminal “"+SocketCMD.WEB_NOTICE_DATACONTROLLER+"”task send empty data communication");
				}
			}else if (SocketCMD.WEB_NOTICE_ACTIVE_ALARM_START_ALERT.equalsIgnoreCase(msg)){
				// WEB_NOTICE_ACTIVE_ALARM_START_ALERT 接口对应的处理
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug("upgrade Message: "+datas);
				// 正常返回
				sendMessage("success");

				//处理设置发生修改的数据  
				if(StringUtils.isNotBlank(datas)){
					Common.service.submit(new ChangeForActiveAlarmInfo(null, datas));
				}else{
					logger.warn("Web terminal “"+SocketCMD.WEB_NOTICE_ACTIVE_ALARM_START_ALERT+"”send empty data communication");
				}
			}else if (SocketCMD.WEB_UPDATE_CONFIG.equalsIgnoreCase(msg)){
				// WEB_UPDATE_CONFIG 接口对应的处理 
				sendMessage("success");
				String  datas = receiveMessage();
				logger.debug("upgrade Message: "+datas);
				// 正常返回
				sendMessage("success");

				//重置服务
				if(StringUtils.isNotBlank(datas)){
					// Same handling as the data-controller notice, including its warning text.
					Common.service.submit(new ResetServerThread(Integer.valueOf (datas.trim ())));
				}else{
					logger.warn("Web terminal “"+SocketCMD.WEB_NOTICE_DATACONTROLLER+"”task send empty data communication");
				}
			}else if (SocketCMD.WEB_NOTICE_INSERT_DETECT.equalsIgnoreCase(msg)){

				// A reply of -1 means the cache was not drained: an upgrade was in progress or an
				// exception occurred before the size was read.
				int size = -1 ;
				// The handshake time is recorded before any mode or flag check, so every such
				// notice counts as web activity.
				Common.setLastWebHandshake(System.currentTimeMillis());
				try {
					logger.debug("web :"+clientIp +" 通知监测数据入库");
					// Only modes 1 and 3 drain the cache here. The resulting future is stored
					// under "detecDataResove" so the upgrade and RELEASE_DETECT branches can
					// cancel it.
					if(Constants.DETECT_INSERT_MODE==1 || Constants.DETECT_INSERT_MODE==3){
						if(Common.SERVER_UN_UPGRADE_FLAG){
							//----------取出缓存中监测数据，统一入库
							Common.chengeDeteDataFlag();
							LinkedList<byte[]> dsbList = Common.getDeteDataList();
							size = dsbList.size();
							if(dsbList != null && size>0){
								Future<?> future = Common.dataResoveService.submit(new NewDetecDataResoveThread("监测数据解析执行线程",dsbList));
								Common.getFutureMap().put("detecDataResove",future);
							}else{
								logger.info("获取到的集合中数据数量为0，无需启动解析线程");
							}
						}else{
							logger.debug("升级中，暂不入库");
						}
					}else{
						// Other modes reply with the mode minus 6; for example mode 2 replies -4
						// and mode 5 replies -1.
						size = (Constants.DETECT_INSERT_MODE -6);
						logger.debug("DETECT_INSERT_MODE = "+Constants.DETECT_INSERT_MODE + " 不做处理");
					}
				} catch (Exception e) {
					logger.error("",e);
				}finally{
					sendMessage(""+size);
				}
			}else if (SocketCMD.RELEASE_DETECT.equalsIgnoreCase(msg)){

				boolean cancel = false;
				try {
					//先停止监测数据的入库线程
					Future<?> future = Common.getFutureMap().get("detecDataResove");
					// isDone is only logged; the reply is the result of cancel(true), which is
					// false for a task that has already completed.
					boolean done = future.isDone();
					logger.debug("监测数据解析执行线程 isDone:"+done);
					cancel = future.cancel(true);
					logger.debug("监测数据解析执行线程 cancel : "+ cancel);
				} catch (Exception e) {
					logger.error("",e);
				}finally{
					sendMessage(cancel+"");
				}
			}
		} catch (Exception e) {
			// Any failure ends the exchange after logging; the peer gets no further reply beyond
			// what was already sent.
			logger.error("Communicating exception", e);
		}finally{
			if(dao!=null){
				dao.close();
				dao=null;
			}
			logger.debug("通讯结束");
		}
		return null;
	}

	/**
	 * Both paths are canonicalised, so ".." segments and links are resolved before comparing. A
	 * name like "../x.zip" lands outside dir and throws, and the unchanged path is returned on
	 * success.
	 */
	private static String checkUploadPath(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Adding the separator stops a sibling with a shared prefix from passing, e.g. target
		// "/data/zip2/a" under base "/data/zip".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + path);
		}
		return path;
	}

}
