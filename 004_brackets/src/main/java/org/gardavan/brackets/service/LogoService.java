package org.gardavan.brackets.service;

import java.io.IOException;

/**
 * Stores and reads a logo as a string per id.
 */
public interface LogoService
{
	/**
	 * 保存logo
	 * @param id
	 * @param logoStr
	 * @throws IOException
	 */
	void save(String id, String logoStr) throws IOException;

	/**
	 * 获取租户logo
	 * @param id
	 * @return
	 */
	String getLogo(String id);
}
