package me.zzp.am.ex;

public class TransactionCloseException extends TransactionException {

    public TransactionCloseException(String alias, Throwable cause) {
        // Raised when closing fails; alias identifies which database.
        super(String.format("db %s cannot close transaction", alias), cause);
    }
}
