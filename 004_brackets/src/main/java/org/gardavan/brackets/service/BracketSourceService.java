/*
 * Common contract for managing configured data sources: create, existence check, detail, update,
 * delete and listing by category. It also tests the connection of an unsaved DTO or a stored
 * source and refreshes auth settings. The app-system, database, file-system, graph and stream
 * source interfaces extend it.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.RefreshDto;

public interface BracketSourceService
{
	BracketSourceDto create(String id, BracketSourceDto sourceDto);

	boolean exits(String id, String name);

	BracketSourceDto detail(String id);

	BracketSourceDto delete(String id, String name);

	BracketSourceDto update(String id, String name, BracketSourceDto sourceDto);

	List<BracketSourceDto> list(String id, DataSourceCategory type,
	                            String name);

	/**
	 * 测试数据源是否能够连接
	 *
	 * @param bracketSourceDto
	 * @throws IOException
	 */
	void testConnStat(BracketSourceDto bracketSourceDto) throws IOException;

	/**
	 * 测试已创建的数据源是否能够连通
	 *
	 * @param id
	 * @return
	 * @throws IOException
	 */
	BracketSourceDto testConnStat(String id) throws IOException;

	/**
	 * AppSystemSourceManager implements this by reusing a pooled source looked up by name, or by
	 * building one through a type factory; its callers close the returned source after use.
	 */
	DataSource openSource(BracketSource bracketSource);

	AuthSettings refresh(RefreshDto refreshDto);
}
