/*
 * Converts between rows of strings and comma-separated text, writing through ExcelCSVPrinter and
 * reading through ExcelCSVParser, with a file or an in-memory byte array on either side. Writers
 * wrap the target in an OutputStreamWriter when a charset is given. Readers either collect every
 * record or scan up to the record whose parser line number equals rowNum. Most methods log an
 * IOException and return null or false, while the list-to-file writer rethrows it. Two private
 * helpers open file streams and release them again if the charset name is rejected, and a separate
 * helper reports the local host address.
 */
package com.obretia.server.util;

import com.Ostermiller.util.ExcelCSVParser;
import com.Ostermiller.util.ExcelCSVPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CSVUtils {
	
	/**
	 * Shared logger; every failure path here logs the stack text built by ExceptionPrintUtils.
	 */
	private static Logger logger = Logger.getLogger(CSVUtils.class);
	
	/**
	 * 获取本机IP
	 * @return
	 */
	public static String getLocalIp(){
		// Returned unchanged when the lookup throws, so callers get an empty string rather than an
		// exception.
		String nativeip= "";
		try {
			InetAddress ipv4 = InetAddress.getLocalHost();
			// getHostAddress gives the textual IP of the address that the local host name resolves
			// to.
			nativeip = ipv4.getHostAddress().toString();// 返回ipv4格式的
		} catch (Exception e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
		return nativeip;
	}

	/**
	 * Opens a writer on file; the file stream is closed again when the charset is unknown.
	 */
	private static OutputStreamWriter fileWriter(File file, String charset) throws IOException {
		// Opening the stream creates the file or truncates an existing one before the charset name
		// is checked.
		FileOutputStream out = new FileOutputStream(file);
		try {
			return new OutputStreamWriter(out, charset);
		} catch (IOException e) {
			out.close();
			throw e;
		}
	}

	/**
	 * Opens a reader on file; the file stream is closed again when the charset is unknown.
	 */
	private static InputStreamReader fileReader(File file, String charset) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return new InputStreamReader(in, charset);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Writes values as a single record, replacing any earlier file content; returns false after
	 * logging if opening, encoding or writing fails, and true otherwise. An unknown charset
	 * surfaces here as an IOException from fileWriter.
	 */
	public static boolean csvFilePrinter(File file, String charset, String[] values){
		
		OutputStreamWriter fos = null;
		try{

			fos = fileWriter(file, charset);
			
			ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
        	ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);	
    		ecsvp.writeln(values);
			
			// Flushed once more before close so the encoded bytes reach the file.
			fos.flush();
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return false;
		}finally{
			// fos stays null when fileWriter threw, so only an opened writer is closed; a close
			// failure is logged and the result is still true.
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(ExceptionPrintUtils.printExceptionStack(e));
				}
			}
		}
		return true;
	} 
	
    /**
     * Encodes each array in values as one CSV record and returns the bytes; a null or empty list
     * yields an empty array, and an IOException such as an unsupported charset name yields null
     * after logging.
     */
    public static byte[] csvBytesPrinter1(List<String[]> values,String charset){
    	
    	ExcelCSVPrinter ecsvp = null;
    	OutputStreamWriter osw = null;
    	ByteArrayOutputStream baos = null;
    	byte[] bts = null;
    	
    	try{
    		
    		baos = new ByteArrayOutputStream();
    		// With a blank charset the printer is built on the byte stream directly instead of on
    		// a charset-specific writer.
    		if(StringUtils.isNotBlank(charset)){
    			osw = new OutputStreamWriter(baos, charset);
    			ecsvp = new ExcelCSVPrinter(osw);
    		}else{
    			ecsvp = new ExcelCSVPrinter(baos);
    		}
    		ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);
            if(values != null && values.size() > 0){
            	for(String[] datas:values){
                	ecsvp.writeln(datas);
                }
            }
            // The writer may still hold encoded characters, so it is flushed before the array is
            // copied out of baos.
            if(osw != null){
            	osw.flush();
            }
    		bts = baos.toByteArray();
    	}catch (IOException e) {
    		logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
    		
    		// This runs after bts was taken, so errors while closing are only logged and the bytes
    		// are still returned.
    		try {
				if(ecsvp != null){
					ecsvp.close();
					ecsvp = null;
				}
				if(baos != null){
					baos.close();
					baos = null;
				}
				if(osw != null){
					osw.close();
					osw = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
    	}
    	
    	return bts;
    }
    
    /**
     * Same flow as csvBytesPrinter1, but each row is a List turned into a String array before
     * writing; for example [[a,b],[c]] becomes the two records a,b and c.
     */
    public static byte[] csvFilePrinter(List<List<String>> values,String charset){
    	ExcelCSVPrinter ecsvp = null;
    	OutputStreamWriter osw = null;
    	ByteArrayOutputStream baos = null;
    	byte[] bts = null;
    	
    	try{
    		baos = new ByteArrayOutputStream();
    		if(StringUtils.isNotBlank(charset)){
    			osw = new OutputStreamWriter(baos, charset);
    			ecsvp = new ExcelCSVPrinter(osw);
    		}else{
    			ecsvp = new ExcelCSVPrinter(baos);
    		}
    		ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);
            
            if(values != null && values.size() > 0){
            	for(List<String> datas:values){
                	ecsvp.writeln(datas.toArray(new String[0]));
                }
            }
            if(osw != null){
            	osw.flush();
            }
    		bts = baos.toByteArray();
    	}catch (IOException e) {
    		logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
    		try {
				if(ecsvp != null){
					ecsvp.close();
					ecsvp = null;
				} 
				if(baos != null){
					baos.close();
					baos = null;
				}
				if(osw != null){
					osw.close();
					osw = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
    		
    	}
		return bts; 
    }
    
    /**
     * Writes each array as its own record after truncating the file; unlike the single-record
     * overload it passes the IOException to the caller, and values must be non-null because it is
     * iterated without a check.
     */
    public static boolean csvFilePrinter(File file,String charset,List<String[]> values) throws Exception{
    	
		OutputStreamWriter fos = null;
		try{

			fos = fileWriter(file, charset);
			
			ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
        	ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);	
            for(String[] val:values){
        		ecsvp.writeln(val);
            }
			
			fos.flush(); 
		} catch (IOException e) { 
			throw e; 
		}finally{
			if(fos!=null){
				try {
					// Close failures are swallowed here and the method still returns true.
					fos.close();
				} catch (IOException e) {  
				}
			}
		}
		
		return true;
    }
	
    /**
     * Copies the list into a String array and delegates to the array overload, so the list must be
     * non-null.
     */
    public static byte[] csvBytesPrinter(List<String> datas,String charset){
    	String[] datas0 = {};
    	return csvBytesPrinter(datas.toArray(datas0), charset);
    }
    
    /**
     * Encodes datas as exactly one CSV record; returns null after logging on an IOException such
     * as an unknown charset name.
     */
    public static byte[] csvBytesPrinter(String[] datas,String charset){
    	
    	ExcelCSVPrinter ecsvp = null;
    	OutputStreamWriter osw = null;
    	ByteArrayOutputStream baos = null;
    	byte[] bts = null;
    	
    	try{
    		
    		baos = new ByteArrayOutputStream();
    		if(StringUtils.isNotBlank(charset)){
    			osw = new OutputStreamWriter(baos, charset);
    			ecsvp = new ExcelCSVPrinter(osw);
    		}else{
    			ecsvp = new ExcelCSVPrinter(baos);
    		}
    		ecsvp.changeDelimiter(',');
            ecsvp.setAutoFlush(true);	
    		ecsvp.writeln(datas);
    		if(osw != null){
    			osw.flush();
    		}
    		bts = baos.toByteArray();
    	}catch (IOException e) {
    		logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
    		
    		try {
				if(ecsvp != null){
					ecsvp.close();
					ecsvp = null;
				}
				if(baos != null){
					baos.close();
					baos = null;
				}
				if(osw != null){
					osw.close();
					osw = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
    	}
    	
    	return bts;
    }
    
	/**
	 * Scans the bytes record by record and returns the one whose parser line number equals rowNum,
	 * or null when no record has that number or reading fails. Decoding goes through
	 * UnicodeReader, given the platform default charset.
	 */
	public static String[] csvBytesParser(byte[] fileBts,int rowNum){
		ByteArrayInputStream bais = null;
		InputStreamReader isr = null;
		ExcelCSVParser csvParser = null;
		String[] currLine = null;
			
		try{    
			bais = new ByteArrayInputStream(fileBts);
			UnicodeReader unicodeReader = new UnicodeReader(bais, Charset.defaultCharset().name());
			csvParser = new ExcelCSVParser(unicodeReader);            
			while ((currLine = csvParser.getLine()) != null) {
				if(rowNum == csvParser.getLastLineNumber()){
					break;
				}else{
					// Clearing currLine makes the method return null when the records run out
					// without a match; with three records and rowNum 7, every pass clears it.
					currLine = null;
				}
			}
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
			try {
				if(csvParser != null){
					csvParser.close();
					csvParser = null;
				}
				if(isr != null){
					isr.close();
					isr = null;
				}
				if(bais != null){
					bais.close();
					bais = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		}
		
		return currLine;
	}
	
    /**
     * Like the two-argument row lookup, but the charset comes from the caller; a blank charset
     * lets the parser read the raw byte stream.
     */
    public static String[] csvBytesParser(byte[] bts,String charset,int rowNum){
    	
    	ByteArrayInputStream bais = null;
    	InputStreamReader isr = null;
    	ExcelCSVParser csvParser = null;
    	String[] currLine = null;
    	
    	try{
    		if(StringUtils.isNotBlank(charset)){
    			bais = new ByteArrayInputStream(bts);
    			
    			// UnicodeReader is only asked for an encoding here; a non-blank answer replaces
    			// the caller's charset for the InputStreamReader opened on the same stream.
    			String encode = new UnicodeReader(bais, charset).getEncoding();
    			charset =  StringUtils.isBlank(encode) ? charset : encode;

    			isr = new InputStreamReader(bais,charset);
    			csvParser = new ExcelCSVParser(isr);            
    		}else{
    			bais = new ByteArrayInputStream(bts);
    			csvParser = new ExcelCSVParser(bais);                
    		}
    		
    		while((currLine = csvParser.getLine()) != null){
    			if(rowNum == csvParser.getLastLineNumber()){
    				break;
    			}else{
    				currLine = null;
    			}
    		}
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
			
			try {
				if(csvParser != null){
					csvParser.close();
					csvParser = null;
				}
				if(isr != null){
					isr.close();
					isr = null;
				}
				if(bais != null){
					bais.close();
					bais = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		} 
		
		return currLine;
	}
    
	/**
	 * Returns every record in order, an empty list when bts holds none, and null after logging if
	 * decoding fails; the charset is chosen as in the row lookup above.
	 */
	public static List<String[]> csvBytesParser(byte[] bts,String charset){
		
		ByteArrayInputStream bais = null;
		InputStreamReader isr = null;
		ExcelCSVParser csvParser = null;
		List<String[]> allLine = new ArrayList<String[]>();
		String[] currLine = null;
		
		try{
			if(StringUtils.isNotBlank(charset)){
				bais = new ByteArrayInputStream(bts);
				String encode = new UnicodeReader(bais, charset).getEncoding();
    			charset =  StringUtils.isBlank(encode) ? charset : encode;

				isr = new InputStreamReader(bais,charset);
				csvParser = new ExcelCSVParser(isr);            
			}else{
				bais = new ByteArrayInputStream(bts);
				csvParser = new ExcelCSVParser(bais);                
			}
			
			while((currLine = csvParser.getLine()) != null){
				allLine.add(currLine);
			}
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
			try {
				if(csvParser != null){
					csvParser.close();
					csvParser = null;
				}
				if(isr != null){
					isr.close();
					isr = null;
				}
				
				if(bais != null){
					bais.close();
					bais = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		}
		 
		return allLine;
	}	
	
	/**
	 * Returns the record of file whose parser line number equals rowNum, or null when no record
	 * matches, the file cannot be opened or the charset is unknown.
	 */
	public static String[] csvFileParser(File file,String charset,int rowNum){
		
		InputStreamReader inputStreamReader = null;
		ExcelCSVParser csvParser = null;
		String[] currLine = null;
			
		try{    
			inputStreamReader = fileReader(file, charset);
			csvParser = new ExcelCSVParser(inputStreamReader);
			
			while ((currLine = csvParser.getLine()) != null) {
				if(rowNum == csvParser.getLastLineNumber()){
					break;
				}else{
					currLine = null;
				}
			}
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
			try {
				if(csvParser != null){
					csvParser.close();
					csvParser = null;
				}
				// The reader is closed separately so the file handle is released even when the
				// parser was never created.
				if(inputStreamReader != null){
					inputStreamReader.close();
					inputStreamReader = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		}
		
		return currLine;
	}
	
	/**
	 * Reads all records of file into a list in file order; returns null after logging when the
	 * file cannot be opened, the charset is unknown or parsing fails.
	 */
	public static List<String[]> csvFileParser(File file,String charset){
		
		InputStreamReader inputStreamReader = null;
		ExcelCSVParser csvParser = null;
		List<String[]> allLineList = new ArrayList<String[]>();

		try{        
				inputStreamReader = fileReader(file, charset);
                csvParser = new ExcelCSVParser(inputStreamReader);
                
                String[] currLine = null;
                while ((currLine = csvParser.getLine()) != null) {
                	allLineList.add(currLine);
				}
		}catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		}finally{
			try {
				if(csvParser != null){
					csvParser.close();
					csvParser = null;
				}
				if(inputStreamReader != null){
					inputStreamReader.close();
					inputStreamReader = null;
				}
			} catch (IOException e) {
				logger.error(ExceptionPrintUtils.printExceptionStack(e));
			}
		}
		
		return allLineList;
	}
}
