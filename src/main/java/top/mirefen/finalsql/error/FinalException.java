/*
 * Unchecked wrapper that lets JDBC failures propagate without declaring SQLException.
 */
package top.mirefen.finalsql.error;

public class FinalException extends RuntimeException {
    public FinalException(Throwable cause) {
        super(cause);
    }
}
