package me.zzp.am.ex;

public class TransactionCommitException extends TransactionException {

    public TransactionCommitException(String prefix, Throwable cause) {
        // Raised when commit fails; prefix identifies which database.
        super(String.format("db %s cannot commit transaction", prefix), cause);
    }
}
