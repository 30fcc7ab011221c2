package com.obretia.server.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class StringUtil {
	
	
	/**
	 * 获得字节长度
	 */
	public static int chineseLength(String value ) {

		int valueLen = 0;
		// Each character is tested on its own, e.g. "a中" gives 1 + 2 = 3. A null value throws.
		String chinese = "[\u0391-\uFFE5]";

		/* 获取字段值的长度，中文字符长度为 2 */
		for (int i = 0; i < value.length(); i++) {
			/* 获取一个字符 */

			String temp = value.substring(i, i + 1);

			/* 判断是否为中文字符 */

			if (temp.matches(chinese)) {

				/* 中文字符长度为 2 */

				valueLen += 2;

			} else {

				/* 其他字符长度为1 */

				valueLen += 1;

			}

		}
		return valueLen   ;
	}
	
	

	/**
	 * 从字符串的某个位置 截取 一定长度的中文。
	 * @param value 
	 * @param startPosion 字节位置
	 * @param getLength 长度
	 * @return
	 */
	public static String getChineseByLength(String value, int startPosion, int getLength) {

		String retStr = "";
		int valueLen = 0;
		int retLen = 0;
		
		// Zero or a negative length returns the empty string at once.
		if (getLength < 1) {
			return retStr;
		}

		String chinese = "[\u0391-\uFFE5]";

		/* 获取字段值的长度，中文字符长度为 2 */
		for (int i = 0; i < value.length(); i++) {
			/* 获取一个字符 */

			String temp = value.substring(i, i + 1);

			/* 判断是否为中文字符 */

			if (temp.matches(chinese)) {

				/* 中文字符长度为 2 */

				valueLen += 2;

				// 开始
				if (valueLen > startPosion ) {

					// A wide character is kept only if both of its units fit. E.g. "ab中c", start
					// 1, length 3: a and b are kept (retLen 2), 中 fails 2 < 2 but still raises
					// retLen to 4, so c is dropped and the result is "ab".
					if (retLen < getLength-1) {
						retStr +=temp;

					}
					
					retLen += 2;

				}

			} else {

				/* 其他字符长度为1 */
				valueLen += 1;
				if (valueLen >= startPosion) {
					
					if (retLen < getLength) {
						retStr +=temp;
					}
					retLen += 1;
				}
			}
		}

		return retStr;
	}


	/**
	 * 连接字符串
	 * @param strGroup
	 *            需要连接的字符串
	 * @param linkSymbol
	 *            连接符
	 * @param mark
	 *            字符串分隔符
	 * @return linkedStr
	 * 连接后的字符串
	 */
	public static String linkToString(String[] strGroup, String linkSymbol, String mark) {
		StringBuffer str = new StringBuffer();
		String linkedStr = "";
		// 遍历数组形成连接字符串的规则
		for (String strTmp : strGroup) {
			// Each item is wrapped in mark and followed by linkSymbol, e.g. {"a","b"}, ",", "'"
			// gives "'a','b'," before the trailing symbol is cut off.
			str.append(mark).append(strTmp).append(mark).append(linkSymbol);
		}
		// 删除多余的连接符
		if (str.toString().contains(linkSymbol)) {
			linkedStr = str.substring(0, str.length() - linkSymbol.length());
		}
		System.out.println("连接后的字符串：" + linkedStr);
		return linkedStr;
	}

	// GBK 编码下超过一个字节的字符视为中文字符
	public static boolean isChineseChar(char c) {
		try {
			// If GBK encoding throws, the character counts as single-byte.
			return String.valueOf(c).getBytes("GBK").length > 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	// 按 GBK 字节数截取字符串，中文字符按 2 个字节计
	public static String substring(String orignal, int count) {
		// 原始字符不为null，也不是空字符串
		if (orignal != null && !"".equals(orignal)) {
			try {
				orignal = new String(orignal.getBytes("GBK"), "GBK");

				System.out.println(orignal.getBytes("GBK").length);
				// 要截取的字节数大于等于0，且小于原始字符串的字节数
				if (count >= 0 && count < orignal.getBytes("GBK").length) {
					StringBuffer buff = new StringBuffer();
					char c;
					int subByteNum = 0;
					// A wide character that would go past count is counted but not added, which
					// ends the loop. E.g. "a中b" with count 2 gives "a".
					for (int i = 0; subByteNum < count; i++) {
						c = orignal.charAt(i);
						if (isChineseChar(c)) {
							// 遇到中国字，需要截取的字节数加2
							subByteNum += 2;
						} else {
							subByteNum++;
						}
						if (subByteNum <= count) {
							buff.append(c);
						}
					}
					return buff.toString();
				}
				return orignal;
			} catch (Exception e) {
				e.printStackTrace();
				return orignal;
			}
		}
		return orignal;
	}

	// 正整数，不包括0
	public static boolean isNumber(String str) {
		try{
			// Must start with 1–9 and then contain only digits, so "0", "-1", "1.2" and "" fail. A
			// null input throws, which is caught and returns false.
			Pattern pattern = Pattern.compile("^[1-9]\\d*$") ;
			Matcher matcher = pattern.matcher(str);
			return  matcher.matches();
		}catch(Exception e){
			return false ;
		}
	}
	
	
	// 判断是否有理数
	public static boolean isRationalNumber(String str) {
		try{
			// An optional minus sign, digits, an optional dot with fraction digits, and an
			// optional exponent: "1." and "-3.5e-2" match, while ".5" and "+1" do not.
			return str.matches("(-?\\d+\\.?\\d*)([Ee](-?\\d+))?") ;
		}catch(Exception e){
			return false ;
		}
	}
	
	
	
 
	public static void main(String[] args) {
		
		System.out.println( isNumber("汉字a中华人民共和国") );
		System.out.println( isNumber("12汉字a中华人民共和国") );
		System.out.println( isNumber("1 2") );
		System.out.println( isNumber("1.2") );
		System.out.println( isNumber("-1") );
		System.out.println( isNumber("0") );
		System.out.println( isNumber("") );
		System.out.println( isNumber("234510890") );
		
	 
	}

	
	public static Map<Object, Object> getMapFromJsonObjStr(String jsonObjStr){
		// Keys are cast to String, and values are put in the map exactly as jsonObject.get returns
		// them, without conversion.
		JSONObject jsonObject = JSONObject.fromObject(jsonObjStr);
		
		Map<Object,Object> map = new HashMap<Object,Object>();
		for (Iterator<?> iter = jsonObject.keys(); iter.hasNext();) { 
			String key = (String)iter.next(); 
			map.put(key, jsonObject.get(key)); 
		} 
		return map;
	}
	
}
