/*
 * Small replacement for the outside library com.fang (no package registry serves it), written from
 * this project's calls: a wall-clock timer with named marks.
 */
package com.fang.lang;

import java.util.HashMap;
import java.util.Map;

public class StopWatch {

	private long start;
	private long end = -1L;
	private Map<String, Long> tags = new HashMap<String, Long>();

	public void start() {
		start = System.currentTimeMillis();
		end = -1L;
	}

	public void end() {
		end = System.currentTimeMillis();
	}

	/**
	 * Milliseconds from start() to end(), or to now while end() has not been called.
	 */
	public long total() {
		return (end < 0 ? System.currentTimeMillis() : end) - start;
	}

	/**
	 * Marks the current time under name.
	 */
	public void tag(String name) {
		tags.put(name, System.currentTimeMillis());
	}

	/**
	 * Milliseconds from the mark startTag to the mark endTag.
	 */
	public long between(String endTag, String startTag) {
		return tags.get(endTag) - tags.get(startTag);
	}
}
