/*
 * Transaction error reporting that the aliased database could not begin a transaction.
 */
package me.zzp.am.ex;

public class TransactionBeginException extends TransactionException {

    public TransactionBeginException(String alias, Throwable cause) {
        super(String.format("db %s cannot begin transaction", alias), cause);
    }
}
