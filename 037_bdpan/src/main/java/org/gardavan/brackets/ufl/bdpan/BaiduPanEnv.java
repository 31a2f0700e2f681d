/*
 * Holds process-wide static data that is set once when the class loads: the JVM's file.encoding
 * property and a table mapping numeric API error codes to Chinese messages. getErrorMsgMap returns
 * the live map, so a change made through it is seen by every caller.
 */
package org.gardavan.brackets.ufl.bdpan;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;


public abstract class BaiduPanEnv {

	protected static String encName = null;
	/**
	 * Looking up a code that is not listed returns null.
	 */
	protected static Map<Integer, String> errorMsgMap = new HashMap<Integer, String>();
	
	static {
		// Null when the property is not set.
		encName = System.getProperty("file.encoding");
		errorMsgMap.put(2, "参数错误");
		errorMsgMap.put(-6, "身份验证失败");
		errorMsgMap.put(31034, "命中接口频控");
		errorMsgMap.put(42000, "访问过于频繁");
		errorMsgMap.put(42001, "rand校验失败");
		errorMsgMap.put(42999, "功能下线");
		errorMsgMap.put(9100, "一级封禁");
		errorMsgMap.put(9200, "二级封禁");
		errorMsgMap.put(9300, "三级封禁");
		errorMsgMap.put(9400, "四级封禁");
		errorMsgMap.put(9500, "五级封禁");
		errorMsgMap.put(-7, "文件或目录名错误或无权访问");
		errorMsgMap.put(-8, "文件或目录已存在");
		errorMsgMap.put(-9, "文件或目录不存在");
		errorMsgMap.put(-10, "云端容量已满");
		errorMsgMap.put(10, "创建文件的superfile失败");
	}

	public static String getEncName() {
		return encName;
	}

	public static Map<Integer, String> getErrorMsgMap() {
		return errorMsgMap;
	}

}
