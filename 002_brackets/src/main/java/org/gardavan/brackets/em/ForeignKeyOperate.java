/*
 * Has no constants, so only null fits this type.
 */
package org.gardavan.brackets.em;

/**
 * 外键操作
 */
public enum ForeignKeyOperate {
	;

}
