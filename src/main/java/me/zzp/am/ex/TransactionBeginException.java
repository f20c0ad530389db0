package me.zzp.am.ex;

public class TransactionBeginException extends TransactionException {

    public TransactionBeginException(String prefix, Throwable cause) {
        // Here prefix names the database, not a message prefix.
        super(String.format("db %s cannot begin transaction", prefix), cause);
    }
}
