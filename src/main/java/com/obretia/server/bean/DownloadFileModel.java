/*
 * Groups a file name, an MD5 value string and a Future<Object> handle in one mutable object; the
 * no-argument constructor leaves all three null.
 */
package com.obretia.server.bean;

import java.util.concurrent.Future;

public class DownloadFileModel {
	private String fileName;
	private String MD5Val;
	/**
	 * Calling get() on this Future blocks until its task ends; nothing in this class calls it.
	 */
	private Future<Object>  bpDownFuture;
	
	public DownloadFileModel() {
	}
	
	public DownloadFileModel(String fileName, String mD5Val, Future<Object> bpDownFuture) {
		super();
		this.fileName = fileName;
		MD5Val = mD5Val;
		this.bpDownFuture = bpDownFuture;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getMD5Val() {
		return MD5Val;
	}
	public void setMD5Val(String mD5Val) {
		MD5Val = mD5Val;
	}
	public Future<Object> getBpDownFuture() {
		return bpDownFuture;
	}
	public void setBpDownFuture(Future<Object> bpDownFuture) {
		this.bpDownFuture = bpDownFuture;
	}
	
	
}
