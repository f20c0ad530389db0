/*
 * Unchecked wrapper carrying the cause of a failed database open.
 */
package me.zzp.am.ex;

public class DBOpenException extends RuntimeException {
    public DBOpenException(Throwable e) { super(e); }
}
