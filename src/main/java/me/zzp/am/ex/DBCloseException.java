/*
 * Unchecked wrapper carrying the cause of a failed database close.
 */
package me.zzp.am.ex;

public class DBCloseException extends RuntimeException {
    public DBCloseException(Throwable e) { super(e); }
}
