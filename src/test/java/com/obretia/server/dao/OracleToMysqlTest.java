/*
 * Feeds Oracle-style SQL through OracleToMysql.trans and checks the MariaDB text by substring:
 * nvl, sequence nextval, every sysdate and to_char must be replaced, while quoted literals holding
 * dollar signs come back as written.
 */
package com.obretia.server.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.server.common.Constants;

import org.junit.Test;

/**
 * Job 19: the Oracle-dialect SQL of the DAO calls, rewritten for MariaDB.
 */
public class OracleToMysqlTest {

	@Test
	public void functionsAndSequencesAreRewritten() {
		String sql = OracleToMysql.trans("select nvl(a,0), seq_seq_id.nextval from t where d > sysdate-1 ");
		assertTrue(sql, sql.toLowerCase().contains("ifnull("));
		// The sequence name becomes a quoted argument of the function named by
		// NEXTVAL_FUNCTION_NAME.
		assertTrue(sql, sql.contains(Constants.NEXTVAL_FUNCTION_NAME + "('seq_seq_id')"));
		assertTrue(sql, !sql.contains("sysdate"));
	}

	@Test
	public void everySysdateIsRewritten() {
		String sql = OracleToMysql.trans("select sysdate,sysdate-1,sysdate-2 from t where d < sysdate");
		assertEquals(sql, -1, sql.toLowerCase().indexOf("sysdate"));
		// '$1' inside a literal must survive, though it looks like a group reference in a Java
		// replacement string.
		sql = OracleToMysql.trans("insert into t values('1$@$2', decode(a,1,'$1',2), sysdate)");
		assertTrue(sql, sql.contains("'1$@$2'") && sql.contains("'$1'"));
	}

	@Test
	public void dateFormatsAreRewritten() {
		String sql = OracleToMysql.trans("select to_char(t.d,'" + Constants.DB_DATE_FORMAT + "') from t ");
		assertTrue(sql, sql.toLowerCase().contains("date_format("));
		assertEquals(-1, sql.indexOf("to_char"));
	}
}
