package top.mirefen.finalsql.error;

/** Unchecked wrapper for a failure in a FinalSql operation. */
public class FinalException extends RuntimeException {
    public FinalException(Throwable cause) {
        super(cause);
    }
}
