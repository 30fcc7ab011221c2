package com.obretia.server.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Zip extraction.
 */
public class ZipUtil {

	private static Logger logger = Logger.getLogger(ZipUtil.class);

	/**
	 * Extracts every entry of the zip at zipPath under destDir, creating folders as needed and
	 * overwriting files. Throws on any failure.
	 */
	public static void unZip(String zipPath, String destDir) throws Exception {
		File dest = new File(destDir);
		File destCanonical = dest.getCanonicalFile();
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dest, entry.getName());
				if (!file.getCanonicalFile().toPath().startsWith(destCanonical.toPath())) {
					throw new IOException("Zip entry outside destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
				} else {
					// copyInputStreamToFile closes the entry stream
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
				}
			}
		} finally {
			zip.close();
		}
		logger.debug("unzipped " + zipPath + " to " + destDir);
	}
}
