/*
 * Builds Oracle-style INSERT statements from column-to-value maps and passes them to the inherited
 * dbUpdate and dbUpdateByBatch of ConnectionOracle. Blank values are dropped, so a column is
 * listed only when its value has text. Values that DateUtil.isDate accepts in COMMON_DATE_FORMAT
 * are wrapped in to_date with DB_DATE_FORMAT. The single-row path executes a parameterized
 * statement and logs a literal rendering of it, while the batch path builds fully literal
 * statements whose values first pass through escapeLiteral.
 */
package com.obretia.server.dao;

import com.obretia.server.common.Constants;
import com.obretia.server.util.ConnectionOracle;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.SQLExecuteTimeoutException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 公共DAO,进行insert操作
 * 
 *
 */
public class CommonDao extends ConnectionOracle {
	
	/**
	 * 构造函数
	 * @throws SQLException
	 */
	public CommonDao() throws SQLException {
		super();
	}
	
	/**
	 * This is an instance field, so it is assigned only after super() has returned.
	 */
	private Logger logger = Logger.getLogger(CommonDao.class);

	/**
	 * 向指定的表插入一条数据
	 * @param tableName
	 * @param info
	 * @return boolean
	 * @throws SQLExecuteTimeoutException
	 * @throws SQLException
	 */
	public boolean insertObj(String tableName, Map<String, String> info)
			throws SQLExecuteTimeoutException, SQLException {
		StringBuffer literalValues = new StringBuffer();// 值字符串
		StringBuffer infoSQL = new StringBuffer("insert into " + tableName + " (");// 语句字符串
		StringBuffer values = new StringBuffer(); // 预编译语句值字符串
		// Column order follows the map's iteration order. The column list, placeholders and params
		// are appended in the same pass, so the n-th column always pairs with the n-th parameter.
		Iterator<Map.Entry<String, String>> ite = info.entrySet().iterator();
		ArrayList<String> params = new ArrayList<String>();
		
		while (ite.hasNext()) {
			Map.Entry<String, String> entry = ite.next();
			//判断是否为空的时候需要剔除
			if(StringUtils.isBlank(entry.getValue())){
				continue;
			}
			infoSQL.append(entry.getKey() + ",");
			params.add(entry.getValue());
			// A date-looking value still goes into params as the raw string. Only its placeholder
			// changes, to to_date(?, DB_DATE_FORMAT), so the database does the conversion.
			if (DateUtil.isDate(entry.getValue(),
					Constants.COMMON_DATE_FORMAT)) {
				values.append(" to_date(?,'" + Constants.DB_DATE_FORMAT
						+ "'),");
			} else {
				values.append("?,");
			}
			// 日期类型判断
			if (DateUtil.isDate(entry.getValue(),
					Constants.COMMON_DATE_FORMAT)) {
				// literalValues mirrors values with the data written inline. It feeds only the
				// debug log below and is never executed.
				literalValues.append(" to_date('" + entry.getValue() + "','"
						+ Constants.DB_DATE_FORMAT + "'),");
			} else {
				literalValues.append("'" + entry.getValue() + "',");
			}
			
		}
		infoSQL = infoSQL.deleteCharAt(infoSQL.length() - 1); // 去掉最后一个字符','
		// If every value is blank, values is empty here and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException before any SQL runs.
		values = values.deleteCharAt(values.length() - 1);
		literalValues = literalValues.deleteCharAt(literalValues.length() - 1);
		logger.debug(infoSQL + ") values (" + literalValues + ")");
		infoSQL.append(") values (" + values + ")");
		
		// Example: {NAME=Tom, AGE=} gives insert into T (NAME) values (?) with params [Tom].
		return this.dbUpdate(infoSQL.toString(), params.toArray());
	}
	
	/**
	 * 向指定的表插入多条数据
	 * @param tableName
	 * @param infoList
	 * @return boolean
	 * @throws SQLExecuteTimeoutException
	 * @throws SQLException
	 */
	public boolean insertObjByBatch(String tableName, List<Map<String, String>> infoList)
			throws SQLExecuteTimeoutException, SQLException{
		// A null or empty list makes no database call and reports true.
		if(infoList != null && infoList.size() > 0){
			List<String> sqList = new LinkedList<String>();
			for (Map<String, String> info : infoList) {
				StringBuffer literalValues = new StringBuffer();// 值字符串
				StringBuffer infoSQL = new StringBuffer("insert into " + tableName + " (");// 语句字符串
				Iterator<Map.Entry<String, String>> ite = info.entrySet().iterator();
				ArrayList<String> params = new ArrayList<String>();
				
				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();
					//判断是否为空的时候需要剔除
					if(StringUtils.isBlank(entry.getValue())){
						continue;
					}
					infoSQL.append(entry.getKey() + ",");
					params.add(entry.getValue());

					// 日期类型判断
					if (DateUtil.isDate(entry.getValue(),
							Constants.COMMON_DATE_FORMAT)) {
						// Unlike insertObj, values are written into the SQL text itself, so they
						// go through escapeLiteral; for example, it's becomes 'it''s'.
						literalValues.append(" to_date('" + escapeLiteral(entry.getValue()) + "','"
								+ Constants.DB_DATE_FORMAT + "'),");
					} else {
						// 单引号转义，防止破坏语句
						literalValues.append("'" + escapeLiteral(entry.getValue()) + "',");
					}
					
				}
				infoSQL = infoSQL.deleteCharAt(infoSQL.length() - 1); // 去掉最后一个字符','
				literalValues = literalValues.deleteCharAt(literalValues.length() - 1);
				logger.debug(infoSQL + ") values (" + literalValues + ")");
				// Here the executed statement is the same literal text that was logged.
				infoSQL.append(") values (" + literalValues + ")");
				sqList.add(infoSQL.toString());
			}
			// All statements are handed over together as one list, one entry per input map.
			return this.dbUpdateByBatch(sqList);
		}
		return true;
	}

	/**
	 * 转义字符串字面量中的单引号，MySQL下同时转义反斜杠
	 * @param value
	 * @return String
	 */
	private static String escapeLiteral(String value) {
		// Single quotes are doubled first. Backslashes are doubled only when Constants.IS_MYSQL is
		// set, so a\b becomes a\\b for MySQL and stays a\b otherwise.
		String escaped = value.replace("'", "''");
		if (Constants.IS_MYSQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped;
	}
}
