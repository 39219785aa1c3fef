/*
 * Generic data-access contract: add, update, remove or get records by Long id, and search by
 * criteria.
 */
package net.lorlavio.common.web.dao;

import java.util.List;

public interface BaseDao<T, U> {
    Boolean add(T data);

    Boolean update(T data);

    Boolean remove(Long id);

    T get(Long id);

    List<T> search(U search);
}
