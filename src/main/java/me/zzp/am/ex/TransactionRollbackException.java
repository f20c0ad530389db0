package me.zzp.am.ex;

public class TransactionRollbackException extends TransactionException {

    public TransactionRollbackException(String alias, Throwable cause) {
        // Raised when rollback fails; alias identifies which database.
        super(String.format("db %s cannot rollback transaction", alias), cause);
    }
}
