/*
 * Small replacement for the outside library com.socket.utils (no package registry serves it),
 * written from this project's calls: the description of one file sent over the socket (name,
 * length, resume offset, MD5), a Serializable bean so BeanUtils can copy it.
 */
package com.socket.utils;

import java.io.Serializable;

public class FileComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private long fileLength;
	private long offset;
	private String md5;

	public FileComment() {
	}

	public FileComment(String fileName, long fileLength, long offset, String md5) {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.offset = offset;
		this.md5 = md5;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
