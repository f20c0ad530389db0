package me.zzp.am.ex;

public class TransactionCloseException extends TransactionException {

    public TransactionCloseException(String prefix, Throwable cause) {
        // Raised when closing fails; prefix identifies which database.
        super(String.format("db %s cannot close transaction", prefix), cause);
    }
}
