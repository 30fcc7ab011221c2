/*
 * Reads and writes text and CSV files in a charset the caller chooses. The plain-text writers put
 * each value on its own line ending in \n. cfgFilePrinter first calls addFileHeadByEncoding, which
 * for some Unicode encodings truncates the file and writes header bytes, and then appends after
 * them. CSV output and input go through the Ostermiller ExcelCSVPrinter and ExcelCSVParser with a
 * comma delimiter. Each method opens and closes its own stream, rethrows IOException and ignores
 * failures while closing.
 */
package com.obretia.server.util;

import com.Ostermiller.util.ExcelCSVParser;
import com.Ostermiller.util.ExcelCSVPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 方法描述：用于CSV文件操作
 */
public class FileWrUtil {
	static Logger logger = Logger.getLogger(FileWrUtil.class);

	/** 
     * 按编码增加文件头
     * @param file
     * @param encoding
     * @return
     * @throws Exception
     */
    protected static boolean addFileHeadByEncoding(File file, String encoding) throws Exception{
        // Only UTF-8, UTF-16BE/LE and UTF-32BE/LE, compared case-insensitively, get header bytes.
        // For these the file is truncated, the header is written and true is returned. Any other
        // name, including plain UTF-16 or null, leaves the file untouched and returns false.
        FileOutputStream fos = null;
        boolean flag = false;
        try {
            byte[] head = null;
            if("UTF-8".equalsIgnoreCase(encoding)) {
                head = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
            } else if ("UTF-16BE".equalsIgnoreCase(encoding)) {
                head = new byte[] { (byte) 0xfe, (byte) 0xff };
            } else if ("UTF-16LE".equalsIgnoreCase(encoding)) {
                head = new byte[] { (byte) 0xff, (byte) 0xfe };
            } else if ("UTF-32BE".equalsIgnoreCase(encoding)) {
                head = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xfe, (byte) 0xff };
            } else if ("UTF-32LE".equalsIgnoreCase(encoding)) {
                head = new byte[] { (byte) 0xff, (byte) 0xfe, (byte) 0x00, (byte) 0x00 };
            }
            if(null != head){
                // Opened without append, so any existing content is discarded before the header
                // goes in.
                fos = new FileOutputStream(file);
                fos.write(head);
                fos.flush();
                flag = true;
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if(null != fos){
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return flag;
    }
	
	/**
	 * 覆盖写文件
	 * 
	 * @param file
	 * @param charset
	 * @param values
	 * @return
	 *             
	 */
	public static boolean cfgFilePrinter(File file, String charset, String[] values) throws Exception {
		OutputStreamWriter fos = null;
		try {
		    // When a header was written, the file is reopened in append mode so the header stays
		    // in front. Otherwise opening without append truncates the file. For example, "UTF-8"
		    // gives header bytes followed by the values, while "GBK" gives only the values.
		    if(addFileHeadByEncoding(file, charset)){
		        fos = new OutputStreamWriter(new FileOutputStream(file, true), charset);
		    } else {
		        fos = new OutputStreamWriter(new FileOutputStream(file), charset);
		    }
			// Every value, the last included, is followed by \n. An empty array leaves only the
			// header, or an empty file.
			for (String val : values) {
				fos.write(val);
				fos.write("\n");
			}
			fos.flush();
			return true;
		} catch (IOException e) {
            throw e;
		} finally {
		    if(null != fos) {
		        try {
                    fos.close();
                } catch (IOException e) {}
		    }
		}
	}

    /**
     * 追加写文件
     * 
     * @param file
     * @param charset
     * @param values
     * @return
     *             
     */
	public static boolean cfgFileAppender(File file, String charset, String[] values) throws Exception {
	    OutputStreamWriter fos = null;
	    try {
	        // Appends without any header and creates the file if it is absent.
	        fos = new OutputStreamWriter(new FileOutputStream(file, true), charset);
	        for (String val : values) {
	            fos.write(val);
	            fos.write("\n");
	        }
	        fos.flush();
	        return true;
	    } catch (IOException e) {
	        throw e;
	    } finally {
	        if(null != fos) {
	            try {
	                fos.close();
	            } catch (IOException e) {}
	        }
	    }
    }
	

	/**
	 * 读取文本文件
	 * 
	 * @param file
	 * @return
	 *             
	 */
	public static String[] cfgFileReader(File file) throws Exception {
		BufferedReader br = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
            // Decoding goes through UnicodeReader, which is given the platform default charset
            // name; readLine drops the line terminators.
            br = new BufferedReader(new UnicodeReader(new FileInputStream(file), Charset.defaultCharset().name()));
			String str = null;
			while ((str = br.readLine()) != null) {
			    list.add(str);
			}
		} catch (IOException e) {
			throw e;
		} finally {
		    if(null != br) {
		        try {
                    br.close();
                } catch (IOException e) {}
		    }
		}
		// An empty file yields an empty array, not null.
		String[] values = new String[list.size()];
		return list.toArray(values);
	}

	/**
	 * 把String[]数据按行写入CSV文件
	 * @param file
	 *            生成的CSV文件
	 * @param charset
	 *            用于解析csv文件的的字符编码格式
	 * @param values
	 *            写入的数据
	 *            
	 */
	public static boolean csvFilePrinter(File file, String charset, String[] values) throws Exception {
		OutputStreamWriter fos = null;
		try {
            fos = new OutputStreamWriter(new FileOutputStream(file), charset);
			// The whole array is written as one CSV record.
			ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
			ecsvp.changeDelimiter(',');
			ecsvp.setAutoFlush(true);
			ecsvp.writeln(values);
			fos.flush();
		} catch (IOException e) {
			throw e;
		} finally {
		    if(null != fos) {
		        try {
                    fos.close();
                } catch (IOException e) {}
		    }
		}
		return true;
	}
	
    /**
     * 把ArrayList<String[]>数据按行写入CSV文件
     * @param file
     *            生成的CSV文件
     * @param charset
     *            用于解析csv文件的的字符编码格式
     * @param values
     *            写入的数据
     *            
     */
    public static boolean csvFilePrinter(File file, String charset, ArrayList<String[]> values) throws Exception {
        OutputStreamWriter fos = null;
        try {
            fos = new OutputStreamWriter(new FileOutputStream(file), charset);
            ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
            ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);
            // Each array becomes one CSV record, in list order.
            for(String[] val : values){
                ecsvp.writeln(val);
            }
            fos.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            if(null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return true;
    }

    /**
     * 解析CSV文件 （自己计算行数，进行判断返回结果），默认为","进行分割
     *      
     * @param file
     * @param charset
     * @param rowNum
     * @return
     */
    public static String[] csvFileParser(File file, String charset, int rowNum) throws Exception {
        Reader in = null;
        String[] currLine = null;
        try {
            in = new InputStreamReader(new FileInputStream(file), charset);
            ExcelCSVParser csvParser = new ExcelCSVParser(in);
            // Reads records until the parser's last line number equals rowNum, then stops with
            // that record. If no record matches, the loop runs to the end and the null from
            // getLine is returned, as it is for an empty file.
            while ((currLine = csvParser.getLine()) != null) {
                if (rowNum != csvParser.getLastLineNumber()) {
                    currLine = null;
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if(null != in) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
        return currLine;
    }
    
    /**
     * 解析CSV文件 ，默认为","进行分割
     *      
     * @param file
     * @param charset
     * @return
     */
    public static List<String[]> csvFileParser(File file, String charset) throws Exception {
        Reader in = null;
        List<String[]> allLineList = new ArrayList<String[]>();
        try {
            in = new InputStreamReader(new FileInputStream(file), charset);
            ExcelCSVParser csvParser = new ExcelCSVParser(in);
            String[] currLine = null;
            // The whole file is kept in memory with one String[] per record; an empty file gives
            // an empty list.
            while ((currLine = csvParser.getLine()) != null) {
                allLineList.add(currLine);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if(null != in) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
        return allLineList;
    }
}
