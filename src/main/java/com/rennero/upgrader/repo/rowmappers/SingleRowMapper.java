/*
 * Callback that turns an open ResultSet into one value; BaseRepo closes the set once map returns.
 */
package com.rennero.upgrader.repo.rowmappers;

import java.sql.ResultSet;

public interface SingleRowMapper<T> {
    public T map(ResultSet rs);
}
