/*
 * Tests the Spring transaction manager against two in-memory HSQLDB databases registered as
 * FinalSql beans. It checks that one Spring transaction commits or rolls back both connections
 * together. It also checks that a definition's read-only flag and isolation level reach only
 * connections with no transaction already open.
 */
package top.mirefen.finalsql.spring;

import static org.junit.Assert.*;

import java.sql.*;

import org.junit.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import top.mirefen.finalsql.sql.FinalSql;

public class FinalSqlSpringTransactionManagementTest {
    private final FinalSql[] sqls = new FinalSql[2];
    private FinalSqlSpringTransactionManagement manager;

    @Before
    public void setUp() throws SQLException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (int i = 0; i < 2; i++) {
            // The index in the URL gives each FinalSql its own database, and shutdown=true drops
            // it when the last connection closes, so each test starts with an empty table t.
            FinalSql sql = sqls[i] = new FinalSql(DriverManager.getConnection("jdbc:hsqldb:mem:db" + i + ";shutdown=true"));
            sql.getConnection().createStatement().execute("CREATE TABLE t (id INT)");
            context.registerBean("db" + i, FinalSql.class, () -> sql);
        }
        context.register(FinalSqlSpringTransactionManagement.class);
        context.refresh();
        manager = context.getBean(FinalSqlSpringTransactionManagement.class);
    }

    @After
    public void tearDown() throws SQLException {
        for (FinalSql sql : sqls)
            sql.getConnection().close();
    }

    @Test
    public void commitsAndRollsBackEveryFinalSql() throws SQLException {
        for (int id = 1; id <= 2; id++) {
            var status = manager.getTransaction(null);
            // A nested transaction joins the outer one.
            manager.commit(manager.getTransaction(null));
            for (FinalSql sql : sqls) {
                PreparedStatement statement = sql.getConnection().prepareStatement("INSERT INTO t VALUES (?)");
                statement.setInt(1, id);
                statement.execute();
            }
            // Round 1 inserts id 1 into both tables and commits; round 2 inserts id 2 and rolls
            // back, so each SUM(id) must be 1.
            if (id == 1)
                manager.commit(status);
            else
                manager.rollback(status);
        }
        for (FinalSql sql : sqls) {
            ResultSet result = sql.getConnection().createStatement().executeQuery("SELECT SUM(id) FROM t");
            result.next();
            assertEquals(1, result.getInt(1));
            // Ending the transaction must also clear the open flag on every FinalSql.
            assertFalse(sql.isOpenTransaction());
        }
    }

    @Test
    public void appliesDefinitionOnlyWhereNoTransactionIsOpen() throws SQLException {
        // sqls[1] already has a transaction, so the definition is expected to leave its connection
        // writable.
        sqls[1].beginTransaction();
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
        definition.setReadOnly(true);
        definition.setIsolationLevel(Connection.TRANSACTION_SERIALIZABLE);
        manager.getTransaction(definition);
        assertTrue(sqls[0].getConnection().isReadOnly());
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, sqls[0].getConnection().getTransactionIsolation());
        assertFalse(sqls[1].getConnection().isReadOnly());
    }
}
