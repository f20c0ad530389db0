/*
 * An unchecked exception for transaction failures; both constructors keep the cause for
 * getCause().
 */
package me.zzp.am.ex;

public class TransactionException extends RuntimeException {

    public TransactionException(Throwable cause) {
        super(cause);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
