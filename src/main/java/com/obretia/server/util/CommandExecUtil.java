/*
 * Runs operating-system commands as child processes through Runtime.exec and interprets what they
 * print. Several methods start services or programs or end processes through WMIC by launching the
 * command, closing its streams, pausing on the Process object's monitor for a fixed time and
 * destroying the handle. The TASKLIST checks read the first non-empty output line and look for the
 * quoted name or PID. execLinuxCmd and execWinCmd read standard error on the calling thread while
 * drainAsync logs standard output on a daemon thread, and return the stderr text as their result.
 */
package com.obretia.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommandExecUtil {
	
	private static Logger logger = Logger.getLogger(CommandExecUtil.class);
	
	/**
	 * 返回null表示执行成功，否则返回错误行信息
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
    public static String execLinuxCmd(String cmd) throws Exception{
		
		// Returns null when the command wrote nothing to stderr, otherwise the stderr lines joined
		// by commas; any exception is rethrown after cleanup.
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;		
		try{
			logger.info("execLinuxCmd start-------"+cmd);
			
			// bash -c runs cmd as one shell command line, so pipes, redirects and quoting inside
			// cmd are interpreted by the shell.
			String[] shellCmd = {"/bin/bash", "-c", cmd};  
			process = Runtime.getRuntime().exec(shellCmd);
			
			// Closing stdin gives the child end of input at once instead of leaving it waiting for
			// input that never comes.
			process.getOutputStream().close();
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			String line = null;
			// Stdout is drained on its own thread so the child cannot stall on a full stdout pipe
			// while this thread blocks reading stderr.
			Thread outDrainer = drainAsync(bReader, "execLinuxCmd line--->");

			StringBuffer errorSb = new StringBuffer();
			while ((line = errorReader.readLine()) != null) {
			    logger.debug("execLinuxCmd error line--->"+line);
			    errorSb.append(line+",");
			}
			// join waits until stdout reaches end of stream before the result is decided.
			outDrainer.join();
			
			if(errorSb.toString().length() >0 ){
				// Drops the trailing comma: stderr lines x and y build x,y, and return x,y.
				return errorSb.toString().substring(0, errorSb.toString().length()-1);
			}
			logger.info("execLinuxCmd end-------"+cmd);
		}catch(Exception e){
			throw e;
		}finally{
			try{
				if(bReader != null){
					bReader.close();
				}
				if(errorReader != null){
					errorReader.close();
				}
				if(process != null){
					process.destroy();
				}
			}catch(Exception e){				
			}
		}
		
		return null;
	}
	
   
	/**
	 * 通过 net start 启动服务，等待2秒后返回true
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public static boolean startNetService(String cmd) throws Exception{
		
		// Launches net start with cmd as the service name argument and returns true once the pause
		// ends, whatever the service did; an IOException from exec is rethrown.
		boolean flag = false;
		
		Process process = null;
		System.out.println(cmd);
		String[] cmdArr = {"net", "start", cmd};
		try {
			process = Runtime.getRuntime().exec(cmdArr);
			// All three pipes are closed unread, so the child's output is discarded.
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			
            synchronized (process) {
                // A timed wait of up to 2000 ms on the Process object's monitor, used as a pause
                // before the handle is destroyed.
                process.wait(2000);
				flag = true;
            }  
		}catch (IOException e) {
			throw e;
		}finally{
			if(process != null){
				process.destroy();
			}
		} 
		 
		return flag;
	}
	
	
	/**
	 * 执行命令，等待2秒后返回true
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public static boolean startProcess(String cmd) throws Exception{
		
		// Runs cmd through cmd.exe /C with the same close, pause and destroy pattern, so true only
		// means the two-second pause finished.
		boolean flag = false;
		
		Process process = null;
		System.out.println(cmd);
		String[] cmdArr = {"cmd.exe","/C", cmd };
		try {
			process = Runtime.getRuntime().exec(cmdArr);
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			
            synchronized (process) {
                process.wait(2000);
				flag = true;
            }  
		}catch (IOException e) {
			throw e;
		}finally{
			if(process != null){
				process.destroy();
			}
		} 
		 
		return flag;
	}
	
	public static boolean processRunningCheck(String imageName) throws Exception{		
		
		// Every call pays a fixed one-second delay before the query runs.
		Thread.sleep(1000);
		
		boolean flag = false;
		
		// cmd is only printed; the query itself runs from arr, which passes the filter as a single
		// argument without a shell.
		String cmd = "TASKLIST /FI \"IMAGENAME eq "+imageName+"\" /FO \"csv\" /NH";
		
		Process process = null;
		
		System.out.println(cmd);
		String[] arr = {"TASKLIST", "/FI", "IMAGENAME eq " + imageName, "/FO", "csv", "/NH"};
		BufferedReader br = null;
		
		try {
			process = Runtime.getRuntime().exec(arr);
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = null;
			// Stops at the first non-empty line; /NH leaves out the header row.
			while ((line = br.readLine()) != null) {
				System.out.println(line);
				if(StringUtils.isNotEmpty(line)){
					break;
				}
			}
			
			if(StringUtils.isNotBlank(line)){
				// CSV output quotes each field, so the name is matched with its quotes; for
				// notepad.exe the line must contain "notepad.exe".
				if(line.indexOf("\""+imageName+"\"")!=-1){
					System.out.println("IMAGENAME:>"+imageName+" 进程存在");
					flag = true;
				}
			}
			
		}catch(IOException e){
			throw e;
		}finally{
			if(br != null){
				br.close();
				br = null;
			}
			if(process != null){
				process.destroy();
			}
		}
		
		return flag;
	}
	
	public static boolean processRunningCheck(Long PID) throws Exception{
		
		boolean flag = false;
		
		String cmd = "TASKLIST /FI \"PID eq "+PID+"\" /FO \"csv\" /NH";
		
		Process process = null;
		
		// Unlike the name check, the whole string runs through cmd.exe /C, and a null PID would
		// appear in it as the text null.
		String[] arr = {"cmd.exe","/C", cmd};
		BufferedReader br = null;
		
		System.out.println(cmd);
		
		try {
			process = Runtime.getRuntime().exec(arr);
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = null;
			while ((line = br.readLine()) != null) {
				System.out.println(line);
				if(StringUtils.isNotEmpty(line)){
					break;
				}
			}
			
			if(StringUtils.isNotBlank(line)){
				// A PID of 1234 matches only a line containing "1234" with its quotes.
				if(line.indexOf("\""+PID+"\"")!=-1){
					System.out.println("PID:>"+PID+" 进程存在");
					flag = true;
				}
			}
			
		}catch(IOException e){
			throw e;
		}finally{
			if(br != null){
				br.close();
				br = null;
			}
			if(process != null){
				process.destroy();
			}
		}
		
		return flag;
	}
	
	public static boolean exeCmd(String cmd) throws Exception{
		// Runs cmd through cmd.exe /C, discards all output and returns true after the two-second
		// pause.
		Process process = null;
		
		boolean flag = false;
		
		String[] arr = {"cmd.exe","/C", cmd};
		
		System.out.println(cmd);
		
		BufferedReader br = null; 
		try {
			process = Runtime.getRuntime().exec(arr);
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			
            synchronized (process) {
                process.wait(2000);
				flag = true;
            }  
		}catch(IOException e){
			throw e;
		}finally{
			if(br != null){
				br.close();
				br = null;
			}
			if(process != null){
				process.destroy();
			}
		}
		
		return flag;
	}
	
	/**
	 * 根据进程名杀掉所有同名进程
	 */
	public static boolean killProcess(String processName) throws Exception{
		
		boolean flag = false;
		
		// The name is quoted for the WMIC WHERE clause, for example a'b.exe becomes 'a\'b.exe',
		// and passed as one argument with no shell.
		String where = "Name=" + wqlQuote(processName);
		
		String cmd = "WMIC PROCESS WHERE "+where+" DELETE";
		
		Process process = null;
		
		String[] arr = {"WMIC", "PROCESS", "WHERE", where, "DELETE"};
		
		System.out.println(cmd);
		
		BufferedReader br = null; 
		
		try {
			process = Runtime.getRuntime().exec(arr);
			
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			
            synchronized (process) {
                // True follows the pause whether or not any process was ended.
                process.wait(2000);
				flag = true;
            }  
		}catch(IOException e){
			throw e;
		}finally{
			if(br != null){
				br.close();
				br = null;
			}
			if(process != null){
				process.destroy();
			}
		}
		
		return flag;
	}
	
	/**
	 * 根据进程ID杀掉进程
	 */
	public static boolean killProcess(Long PID) throws Exception{
		
		boolean flag = false;
		
		String cmd = "WMIC PROCESS WHERE PROCESSID="+ PID +" DELETE ";
		
		Process process = null;
		
		String[] arr = {"cmd.exe", "/C", cmd};
		
		System.out.println(cmd);
		
		BufferedReader br = null; 
		
		try {
			process = Runtime.getRuntime().exec(arr);
			
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			// Only the first output line is read and printed; true is set once it is read, without
			// inspecting its content.
			line = br.readLine();
			System.out.println(line);
			flag = true;
		}catch(IOException e){
			throw e;
		}finally{
			if(br != null){
				br.close();
				br = null;
			}
			if(process != null){
				process.destroy();
			}
		}
		
		return flag;
	}
	
	/**
	 * 返回null表示执行成功，否则返回错误行信息
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
    public static String execWinCmd(String cmd) throws Exception{
		
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;		
		try{
			logger.info("execWinCmd start-------"+cmd);
			
			String[] cmdArr = {"cmd.exe","/C", cmd};
			process = Runtime.getRuntime().exec(cmdArr);
			
			// A command ending in .exe gets no stream handling: the method pauses up to five
			// seconds and the finally block destroys the process. Other commands follow the
			// execLinuxCmd pattern under cmd.exe /C.
			if(!cmd.endsWith(".exe")){
				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				
				String line = null;
				Thread outDrainer = drainAsync(bReader, "execWinCmd line--->");
	
				StringBuffer errorSb = new StringBuffer();
				while ((line = errorReader.readLine()) != null) {
				    logger.debug("execWinCmd error--->"+line);
				    errorSb.append(line+",");
				}
				outDrainer.join();
			
				if(errorSb.toString().length() >0 ){
					// Same trailing-comma trim as in execLinuxCmd.
					return errorSb.toString().substring(0, errorSb.toString().length()-1);
				}
				
			}else{ 
                synchronized (process) {
                    process.wait(5000);
                }  
			}
			
			logger.info("execWinCmd end-------"+cmd);
		}catch(Exception e){
			throw e;
		}finally{
			try{
				if(bReader != null){
					bReader.close();
				}
				if(errorReader != null){
					errorReader.close();
				}
				if(process != null){
					process.destroy();
				}
			}catch(Exception e){				
			}
		}
		
		return null;
	}

	private static String wqlQuote(String value) {
		// A null name is treated as an empty one.
		String v = value == null ? "" : value;
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again.
		return "'" + v.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "'";
	}

	private static Thread drainAsync(final BufferedReader reader, final String prefix) {
		Thread t = new Thread() {
			public void run() {
				try {
					String l = null;
					while ((l = reader.readLine()) != null) {
						logger.debug(prefix + l);
					}
				} catch (IOException e) {
				}
			}
		};
		// Daemon status keeps a blocked reader from holding the JVM open; an IOException simply
		// ends the loop.
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void main(String[] args) {
		try {
			// Manual entry point that runs one sample service start through execWinCmd and prints
			// any failure.
			CommandExecUtil.execWinCmd("net start DataController");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
