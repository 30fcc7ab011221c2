/*
 * Small replacement for the outside library com.fang (no package registry serves it), written from
 * this project's calls: only the members the project uses.
 */
package com.fang;

import java.util.LinkedList;

public class U {

	public static <T> LinkedList<T> newLinkedList() {
		return new LinkedList<T>();
	}

	public static class Strs {

		/**
		 * True when every argument is non-null and holds a non-whitespace character.
		 */
		public static boolean isAllNotBlank(String... strs) {
			for (String s : strs) {
				if (s == null || s.trim().length() == 0) {
					return false;
				}
			}
			return true;
		}
	}

	public static class StopWatch {

		public static com.fang.lang.StopWatch newStopWacth() {
			return new com.fang.lang.StopWatch();
		}

		/**
		 * A duration in milliseconds as readable text, e.g. 3723045 gives "1h2m3s45ms".
		 */
		public static String toString(long ms) {
			StringBuilder sb = new StringBuilder();
			long h = ms / 3600000L;
			long m = ms / 60000L % 60;
			long s = ms / 1000L % 60;
			if (h > 0) {
				sb.append(h).append("h");
			}
			if (h > 0 || m > 0) {
				sb.append(m).append("m");
			}
			if (h > 0 || m > 0 || s > 0) {
				sb.append(s).append("s");
			}
			return sb.append(ms % 1000L).append("ms").toString();
		}
	}
}
