/*
 * Rewrites Oracle-dialect SQL text into MySQL equivalents with regular expressions when
 * Constants.IS_MYSQL is set, and returns the text unchanged otherwise. trans runs a fixed chain of
 * static rewriters, each taking the whole statement and returning a new string built with
 * appendReplacement/appendTail, so each step sees the previous step's output. Most patterns
 * require a non-word character before the keyword, which keeps identifiers such as my_nvl from
 * matching, and that separator is carried into the result. Date masks are translated through
 * DATEFORMAT_MAPPING; instr is not part of the chain.
 */
package com.obretia.server.dao;

import com.obretia.server.common.Constants;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 让SQL支持MySQL写法，利用正则表达式完成转换
 *
 */
public class OracleToMysql {

	static final Logger logger = Logger.getLogger(OracleToMysql.class);

	/**
	 * Group 2 excludes parentheses, so only a decode with no nested call inside it matches. Group
	 * 1 keeps the preceding separator.
	 */
	static final Pattern DECODE_PATTERN = Pattern.compile("([^\\w]+)decode\\s*\\(([^\\(\\)]*)\\)",
			Pattern.CASE_INSENSITIVE);

	static final Pattern NVL_PATTERN = Pattern.compile("[^\\w]+(nvl)\\s*\\(", Pattern.CASE_INSENSITIVE);

	/**
	 * The lookahead rejects names such as sysdate_x without consuming the following character.
	 */
	static final Pattern SYSDATE_PATTERN = Pattern.compile("[^\\w]+(sysdate)(?!\\w)", Pattern.CASE_INSENSITIVE);

	// 匹配时间计算函数 比如 sysdate-1 ; sysdate - 1/24 组1：分隔符号 组2：时间计算语句
	static final Pattern DATE_CAL_PATTERN = Pattern.compile(
			"([^\\w]+)(sysdate\\s*([-+])\\s*([0-9/]+))(?!\\w)",
			Pattern.CASE_INSENSITIVE);

	// nextvalname.nextval
	static final Pattern NEXTVAL_PATTERN = Pattern.compile("([^\\w]+)([\\w]+)\\s*\\.\\s*nextval([^\\w]+)",
			Pattern.CASE_INSENSITIVE);
	// seqname.currval
	static final Pattern CURRVAL_PATTERN = Pattern.compile("([^\\w]+)([\\w]+)\\s*\\.\\s*currval([^\\w]+)",
			Pattern.CASE_INSENSITIVE);
	// to_date(str, fmt)
	static final Pattern TO_DATE_PATTERN = Pattern.compile("([\\W])to_date\\s*\\(([^\\)]+),([^\\)]+)",
			Pattern.CASE_INSENSITIVE);
	// to_char(str, fmt)
	static final Pattern TO_CHAR_PATTERN = Pattern.compile("([\\W])to_char\\s*\\(([^\\)]+),([^\\)]+)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * This pattern stops at the first ',' or ')', so it also matches the two-argument form; for
	 * that reason trans runs toCharToDateFormat first.
	 */
	static final Pattern TO_CHAR_CAST_PATTERN = Pattern.compile("([\\W])to_char\\s*\\(([^\\),]+)",
			Pattern.CASE_INSENSITIVE);
	// trunc(date_add 转 date(date_add
	static final Pattern TRUNC_DATE_PATTERN = Pattern.compile(
			"[^\\w]+(trunc)\\s*\\(\\s*date_add", Pattern.CASE_INSENSITIVE);
	
	//instr('字符串',字符串) 转化 instr('字符串',字符串)
	static final Pattern INSTR_PATTERN = Pattern.compile(
			"([^\\w]+)(instr)\\s*\\(([^\\)]+)\\)", Pattern.CASE_INSENSITIVE);
	
	//单引号括起的字符串
	static final Pattern QUOTED_STRING_PATTERN = Pattern.compile(
			"('[^']*')", Pattern.CASE_INSENSITIVE);
	// 日期格式映射
	static final LinkedHashMap<String, String> DATEFORMAT_MAPPING = new LinkedHashMap<String, String>();

	static {

		DATEFORMAT_MAPPING.put("YYYY-MM-DD HH24:MI:SS", "%Y-%m-%d %H:%i:%s");
		DATEFORMAT_MAPPING.put("YYYY-MM-DD HH24:MI", "%Y-%m-%d %H:%i");
		DATEFORMAT_MAPPING.put("YYYY-MM-DD", "%Y-%m-%d");
		DATEFORMAT_MAPPING.put("HH24:MI:SS", "%H:%i:%s");
	}

	/**
	 * oracle转MySQL，真正执行此方法
	 * 
	 * @param sql
	 * @return
	 */
	public static String trans(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		logger.debug("before sql -> ：" + sql);
		// The order matters. sysdateCal must run before sysdateToNow, which would otherwise turn
		// sysdate into now() and leave nothing for DATE_CAL_PATTERN to match. truncSysdate needs
		// the date_add text that sysdateCal produces. The two-argument to_char is rewritten before
		// toChar, whose pattern would also match it.
		if (Constants.IS_MYSQL) {
			sql = decodeToCaseWhen(sql);
			sql = nextvalToFunction(sql);
			sql = currvalToFunction(sql);
			sql = toCharToDateFormat(sql);
			sql = toDateToStrtodate(sql);
			sql = nvlToIfnull(sql);
			sql = sysdateCal(sql);
			sql = sysdateToNow(sql);
			sql = truncSysdate(sql);
			sql = toChar(sql);
			logger.debug("after sql -> ：" + sql);
		}
		return sql;
	}

	/**
	 * 将 decode 转化 case when
	 * 
	 * @param sql
	 * @return
	 */
	public static String decodeToCaseWhen(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = DECODE_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String group = m.group(2);
			// 按， 分隔
			String[] split = group.split(",");
			int len = split.length;
			StringBuilder caseWhen = new StringBuilder(m.group(1));// 拼接case when
			caseWhen.append(" ( case ");
			caseWhen.append(split[0]);
			for (int i = 1; i < len - 1; i += 2) {
				caseWhen.append(" when ");
				caseWhen.append(split[i]);
				caseWhen.append(" then ");
				caseWhen.append(split[i + 1]);
			}
			if (len % 2 == 0) {
				caseWhen.append(" else ");
				caseWhen.append(split[len - 1]);
			}
			caseWhen.append(" end ) ");
			logger.debug(m.group() + " --> " + caseWhen.toString());
			// quoteReplacement stops $ and \ in the built text from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(caseWhen.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 将nvl转换为ifnull
	 * 
	 * @param sql
	 * @return
	 */
	public static String nvlToIfnull(String sql) {
		// Example: ' nvl(a,0)' becomes ' IFNULL(a,0)'; the arguments after the parenthesis are
		// left untouched.
		return regexReplace(sql, NVL_PATTERN, "IFNULL", 1);
	}
	
	/**
	 * 时间替换
	 * @param sql
	 * @return
	 */
	public static String sysdateToNow(String sql) {
		return regexReplace(sql, SYSDATE_PATTERN, "now()", 1);
	}
	
	/**
	 * 将 trunc(date_add 转化为 date(date_add
	 * @param sql
	 * @return
	 */
	public static String truncSysdate(String sql) {
		// Example: ' trunc(date_add(now(),...)' becomes ' date(date_add(now(),...)'.
		return regexReplace(sql, TRUNC_DATE_PATTERN, "date", 1);
	}

	/**
	 * 将sysdate-4备转化为date_add
	 * @param sql
	 * @return
	 */
	public static String sysdateCal(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = DATE_CAL_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接
			String signal = m.group(3);
			// Example: sysdate - 1/24 gives sign '-' and number '1/24', producing interval
			// -1/24*24*60*60 second, which is -3600 seconds. Days are scaled to seconds so that
			// fractional day offsets still work.
			String number = m.group(4);
			temp.append(m.group(1));
			temp.append("date_add(now(),interval ");
			temp.append(signal);
			temp.append(number);
			temp.append("*24*60*60 second)");
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * nextvalName.nextval-->nextval(nextvalName)
	 * 
	 * @param sql
	 * @return
	 */
	public static String nextvalToFunction(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = NEXTVAL_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接nextval()函数
			String seqName = m.group(2);
			temp.append(m.group(1));
			// The sequence name is passed as a quoted string argument to the function named by
			// Constants.NEXTVAL_FUNCTION_NAME, and the separators on both sides are kept.
			temp.append(Constants.NEXTVAL_FUNCTION_NAME);
			temp.append("('");
			temp.append(seqName);
			temp.append("')");
			temp.append(m.group(3));
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * seqName.currval-->currval(seqName)
	 * 
	 * @param sql
	 * @return
	 */
	public static String currvalToFunction(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = CURRVAL_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接currval()函数
			String seqName = m.group(2);
			temp.append(m.group(1));
			// This has the same shape as nextvalToFunction but uses
			// Constants.CURRVAL_FUNCTION_NAME.
			temp.append(Constants.CURRVAL_FUNCTION_NAME);
			temp.append("('");
			temp.append(seqName);
			temp.append("')");
			temp.append(m.group(3));
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * to_date(params,fmt) 转化为 str_to_date(params,fmt)
	 * 
	 * @param sql
	 * @return
	 */
	public static String toDateToStrtodate(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");

		Matcher m = TO_DATE_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接
			String fm = m.group(3);
			// Example: to_date(:d, 'yyyy-mm-dd') gives fm " 'yyyy-mm-dd'", which normalizes to
			// YYYY-MM-DD and maps to %Y-%m-%d. The result is str_to_date(:d,'%Y-%m-%d' followed by
			// the untouched ')'.
			String mfm = DATEFORMAT_MAPPING.get(fm.replaceAll("'", "").trim().toUpperCase());
			// A mask with no mapping throws NullPointerException carrying the mask, which aborts
			// the whole translation.
			Objects.requireNonNull(mfm, fm + " No MySQL formatting mappings");
			temp.append(m.group(1));
			temp.append("str_to_date(");
			temp.append(m.group(2));
			temp.append(",'");
			temp.append(mfm);
			temp.append("'");
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * to_char(params,fmt) 转化为 date_format(params,fmt)
	 * 
	 * @param sql
	 * @return
	 */
	public static String toCharToDateFormat(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");

		Matcher m = TO_CHAR_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接
			String fm = m.group(3);
			String mfm = DATEFORMAT_MAPPING.get(fm.replaceAll("'", "").trim().toUpperCase());
			// Normalization and failure work as in toDateToStrtodate, but this message carries the
			// whole match.
			Objects.requireNonNull(mfm, m.group() + " No MySQL formatting mappings");
			temp.append(m.group(1));
			temp.append("date_format(");
			temp.append(m.group(2));
			temp.append(",'");
			temp.append(mfm);
			temp.append("'");
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * to_char(params) 转化 convert(params,CHAR)
	 * 
	 * @param sql
	 * @return
	 */
	public static String toChar(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = TO_CHAR_CAST_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接
			temp.append(m.group(1));
			// Example: to_char(id) becomes convert(id , CHAR ) once the unconsumed ')' follows.
			// The separator before to_char is kept.
			temp.append(" convert(");
			temp.append(m.group(2));
			temp.append(" , CHAR ");
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * instr('字符串',字符串) 转化 instr('字符串',字符串)
	 * @param sql
	 * @return
	 */
	public static String instr(String sql) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = INSTR_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder temp = new StringBuilder();// 拼接
			String param = m.group(3);
			Matcher quoted = QUOTED_STRING_PATTERN.matcher(param);
			StringBuffer ss = new StringBuffer();
			while (quoted.find()) {
				String group = quoted.group(1);
				// Commas inside single-quoted literals are hidden as @@@ so the split below cuts
				// only between arguments, and they are restored afterwards. Example:
				// instr('a,b',col) splits into 'a@@@b' and col and is rebuilt as instr('a,b',col).
				// Only the first two arguments are kept, and fewer than two throws
				// ArrayIndexOutOfBoundsException.
				group = group.replaceAll(",", "@@@");
				quoted.appendReplacement(ss, Matcher.quoteReplacement(group));
			}
			quoted.appendTail(ss);
			String[] params = ss.toString().split(",");
			temp.append(m.group(1));
			temp.append("instr(");
			temp.append(params[0].replaceAll("@@@", ","));
			temp.append(",");
			temp.append(params[1].replaceAll("@@@", ","));
			temp.append(")");
			logger.debug(m.group() + " --> " + temp.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(temp.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 通用正则替换
	 * 
	 * @param sql
	 *            放入sql
	 * @param p
	 *            匹配的正则
	 * @param replace
	 *            要替换成的字符串
	 * @param groupNum
	 *            替换第几组
	 * @return
	 */
	private static String regexReplace(String sql, Pattern p, String replace, Integer groupNum) {
		Objects.requireNonNull(sql, "The SQL statement cannot be empty");
		Matcher m = p.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String group = m.group();
			// A null or non-positive groupNum keeps the match as it is. Otherwise every occurrence
			// of the group's text inside the match is replaced, and the separator captured before
			// it is kept.
			if (groupNum != null && groupNum > 0) {
				String gn = m.group(groupNum);
				// 只对指定组进行替换
				group = group.replace(gn, replace);
			}
			logger.debug(m.group() + " --> " + group);
			m.appendReplacement(sb, Matcher.quoteReplacement(group));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 测试
	 * @param args
	 */
	public static void main(String[] args) {
		// When IS_MYSQL is set, both sysdate-4 and sysdate -4 become date_add(now(),interval
		// -4*24*60*60 second), each after its leading space.
		String sql =  "delete event_record_library  where create_time < sysdate-4 and sysdate -4 > now()";
		sql = OracleToMysql.trans(sql);
		System.out.println(sql);
	}
}
