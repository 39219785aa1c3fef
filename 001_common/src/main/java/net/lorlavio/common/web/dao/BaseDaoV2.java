/*
 * Generic CRUD contract keyed by Long id, plus a search filtered by a criteria object.
 */
package net.lorlavio.common.web.dao;

import java.util.List;

public interface BaseDaoV2<T, U> {

	Boolean add(T t);

	Boolean update(T t);

	Boolean remove(Long id);

	T get(Long id);

	List<T> search(U criteria);

}
