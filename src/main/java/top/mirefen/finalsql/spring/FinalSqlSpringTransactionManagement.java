/*
 * Runs Spring-managed transactions across every FinalSql bean in the application context at once.
 * The first doGetTransaction call gathers those beans into a shared list and returns that list as
 * the transaction object. The begin, commit and rollback hooks then loop over the same list.
 * Spring's getTransaction calls doGetTransaction before the other hooks, which need the list to be
 * filled.
 */
package top.mirefen.finalsql.spring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

import top.mirefen.finalsql.error.FinalException;
import top.mirefen.finalsql.sql.FinalSql;

public class FinalSqlSpringTransactionManagement extends AbstractPlatformTransactionManager {
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Null until the first doGetTransaction call, then reused for every transaction this manager
     * handles.
     */
    private List<FinalSql> finalSqls = null;

    @Override
    protected synchronized Object doGetTransaction() throws TransactionException {
        // The method is synchronized, so concurrent first calls cannot each build the list.
        if (finalSqls == null) {
            finalSqls = new ArrayList<>();

            applicationContext.getBeanProvider(FinalSql.class).forEach(finalSql -> {
                finalSqls.add(finalSql);
            });

        }

        return finalSqls;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        // A transaction counts as existing only when every bean has one open; with no beans,
        // allMatch returns true.
        return finalSqls.stream().allMatch(FinalSql::isOpenTransaction);
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition transactionDefinition) throws TransactionException {
        for (FinalSql finalSql : finalSqls) {
            // Beans that already have an open transaction are left unchanged.
            if (!finalSql.isOpenTransaction()) {
                finalSql.beginTransaction();
                try {
                    finalSql.getConnection().setReadOnly(transactionDefinition.isReadOnly());
                    int level = transactionDefinition.getIsolationLevel();
                    if (level != TransactionDefinition.ISOLATION_DEFAULT)
                        finalSql.getConnection().setTransactionIsolation(level);
                } catch (Exception e) {
                    // Rolls back every bean opened so far before wrapping and rethrowing the
                    // failure.
                    doRollback(null);
                    throw new FinalException(e);
                }
            }
        }
    }

    @Override
    protected void doCommit(DefaultTransactionStatus defaultTransactionStatus) throws TransactionException {
        for (FinalSql finalSql : finalSqls) {
            // Commits each bean without first checking that it has an open transaction.
            finalSql.commitTransaction();
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus defaultTransactionStatus) throws TransactionException {
        for (FinalSql finalSql : finalSqls) {
            // Skips beans with nothing open, such as those not yet reached when a begin failed
            // partway.
            if (finalSql.isOpenTransaction())
                finalSql.rollbackTransaction();
        }
    }
}
