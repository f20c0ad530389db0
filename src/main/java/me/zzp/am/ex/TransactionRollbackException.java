package me.zzp.am.ex;

public class TransactionRollbackException extends TransactionException {

    public TransactionRollbackException(String prefix, Throwable cause) {
        // Raised when rollback fails; prefix identifies which database.
        super(String.format("db %s cannot rollback transaction", prefix), cause);
    }
}
