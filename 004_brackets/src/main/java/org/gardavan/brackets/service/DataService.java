/*
 * Runs SQL against a stored source. A paged query returns a PlRowSet built with request
 * parameters, and two export calls write results straight into an HttpServletResponse instead of
 * returning them.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.gardavan.brackets.exception.BracketException;
import org.gardavan.datax.sd.PlRowSet;

public interface DataService
{
	PlRowSet queryTableDataGet(String sourceId, int pageNum, String sql,
			Map<String, Object> requestParameters)
			throws IOException, SQLException, BracketException;

	/**
	 * The caller supplies the response and this method writes into it, so it returns nothing; the
	 * other export adds a page number and a type argument.
	 */
	void exportSqlData(String tableId, String schema,
			String sql, HttpServletResponse response)
			throws IOException, BracketException;

	void tableDataExport(String sourceId, String sql,
			int pageNum, String type, HttpServletResponse response) throws IOException, SQLException, BracketException;
}
