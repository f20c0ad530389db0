/*
 * Unchecked exception for text that a date pattern cannot parse, naming both.
 */
package me.zzp.am.ex;

public class IllegalDateStringException extends RuntimeException {
    public IllegalDateStringException(String string, String pattern, Throwable cause) {
        super(String.format("invalid date string `%s` for pattern `%s`", string, pattern), cause);
    }
}
