/*
 * Generic add, update, find and delete contract over entity type T, keyed by String ids.
 */
package org.gardavan.brackets.service;

public interface BaseService<T>
{
	T add(String id, T t);

	T update(String id, T t);

	T findById(String id);

	T delete(String id, String name);
}
