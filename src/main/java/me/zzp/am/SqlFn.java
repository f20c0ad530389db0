/*
 * Function from E to R whose call may throw SQLException.
 */
package me.zzp.am;

import java.sql.SQLException;

interface SqlFn<E, R> {

    R call(E e) throws SQLException;

}
