/*
 * Renders an exception as one string: its toString, then each stack frame on its own tab-indented
 * line; frames of causes are left out.
 */
package com.obretia.server.util;

public class ExceptionPrintUtils {

	/**
	 * 格式化输出异常堆栈信息
	 * 
	 * @param e
	 * @return
	 */
	public static String printExceptionStack(Exception e) {
		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		// The leading newline starts the trace on its own line after the log prefix.
		sb.append("\n\t" + e.toString() + "\n");
		for(StackTraceElement element : ste){
			sb.append("\t" + element.toString() + "\n");
		}
		return sb.toString();
	}
}
