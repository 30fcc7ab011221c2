package com.obretia.server.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * commons-io FileUtils (copyFile, deleteDirectory, readFileToString, writeStringToFile, listFiles)
 * plus the listing, sorting and read/write helpers the threads use. Listings never return null.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * Sorts the array in place by file name, ascending, and returns it.
	 */
	public static File[] sortByFileNameASC(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		return files;
	}

	/**
	 * Files directly in dir whose name ends with suffix (e.g. ".zip"); empty for a missing dir.
	 */
	public static File[] listFilesEndWith(File dir, final String suffix) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(suffix);
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * Files in dir and all its subfolders (the yyyyMMdd folders) whose name ends with suffix (e.g. "csv").
	 */
	public static File[] listAllFilesEndWith(File dir, String suffix) {
		List<File> list = new ArrayList<File>();
		addFilesEndWith(dir, suffix, list);
		return list.toArray(new File[list.size()]);
	}

	private static void addFilesEndWith(File dir, String suffix, List<File> list) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				addFilesEndWith(f, suffix, list);
			} else if (f.getName().endsWith(suffix)) {
				list.add(f);
			}
		}
	}

	/**
	 * Files directly in dir whose name does not end with suffix (e.g. ".tp"); empty for a missing dir.
	 */
	public static File[] listFilesEndWithout(File dir, final String suffix) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && !f.getName().endsWith(suffix);
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * The subfolders of dir; empty for a missing dir.
	 */
	public static File[] listFilesForDirectory(File dir) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * Deletes everything under file (a folder or a single file), and file itself if deleteRoot.
	 */
	public static void deleteAllFiles(File file, boolean deleteRoot) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteAllFiles(f, true);
			}
		}
		if (deleteRoot) {
			file.delete();
		}
	}

	public static Calendar getModifiedTime(File file) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file.lastModified());
		return cal;
	}

	/**
	 * Writes the bytes to the file at path, creating its parent folders.
	 */
	public static void wirteBytesToFile(byte[] data, String path) throws IOException {
		writeByteArrayToFile(new File(path), data);
	}

	/**
	 * Writes obj with Java serialization, creating the parent folders.
	 */
	public static void writeObjToFile(Object obj, File file) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(openOutputStream(file));
		try {
			oos.writeObject(obj);
		} finally {
			oos.close();
		}
	}

	/**
	 * Reads back one object written by writeObjToFile.
	 */
	public static Object readObjFomFile(File file) throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			return ois.readObject();
		} finally {
			fis.close();
		}
	}
}
