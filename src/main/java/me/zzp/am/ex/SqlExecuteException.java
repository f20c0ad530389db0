package me.zzp.am.ex;

public class SqlExecuteException extends RuntimeException {

    public SqlExecuteException(String alias, String sql, Throwable cause) {
        // The message puts the pool's alias before the failing SQL text.
        super(String.format("%s: %s", alias, sql), cause);
    }
}
