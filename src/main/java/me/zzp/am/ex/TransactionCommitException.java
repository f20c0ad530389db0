package me.zzp.am.ex;

public class TransactionCommitException extends TransactionException {

    public TransactionCommitException(String alias, Throwable cause) {
        // Raised when commit fails; alias identifies which database.
        super(String.format("db %s cannot commit transaction", alias), cause);
    }
}
