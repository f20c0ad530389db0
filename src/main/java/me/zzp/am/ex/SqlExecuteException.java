package me.zzp.am.ex;

public class SqlExecuteException extends RuntimeException {

    public SqlExecuteException(String prefix, String sql, Throwable cause) {
        // The message puts the caller's prefix before the failing SQL text.
        super(String.format("%s: %s", prefix, sql), cause);
    }
}
