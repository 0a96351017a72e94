package linx.dms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.catalina.startup.Tomcat;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBConnectionPoolTest {
    private static Tomcat tomcat;

    @BeforeAll
    static void startHost() throws Exception {
        tomcat = Example.start(0);
    }

    @AfterAll
    static void stopHost() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String sql) throws Exception {
        int port = tomcat.getConnector().getLocalPort();
        URL url = new URL("http://localhost:" + port + "/?sql=" + URLEncoder.encode(sql, "UTF-8"));
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    @Test
    void queryWritesRowsAsJson() throws Exception {
        assertEquals("[{\"ID\":\"1\",\"TITLE\":\"The \\\"final\\\" draft\",\"OWNER\":\"ann\"},"
                + "{\"ID\":\"2\",\"TITLE\":\"Minutes\",\"OWNER\":null}]",
                get("SELECT * FROM DOCUMENT ORDER BY ID"));
        String row = "{\"P\":\"C:\\\\docs\\u000aold\",\"Q\":\"C:\\\\docs\\u000aold\"}";
        assertEquals("[" + row + "," + row + "]",
                get("SELECT P, P AS Q FROM (SELECT 'C:\\docs' || CHAR(10) || 'old' AS P FROM SYSTEM_RANGE(1, 2))"));
    }

    @Test
    void connectSetsReadUncommitted() throws Exception {
        assertEquals("[{\"ISOLATION_LEVEL\":\"READ UNCOMMITTED\"}]",
                get("SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()"));
    }

    @Test
    void closeLeavesNoSessionOpen() throws Exception {
        get("SELECT 1");
        get("SELECT 2");
        assertEquals("[{\"N\":\"1\"}]", get("SELECT COUNT(*) AS N FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    @Test
    void noRowsAndFailingSqlGiveEmptyArray() throws Exception {
        assertEquals("[]", get("SELECT * FROM DOCUMENT WHERE ID = 0"));
        assertEquals("[]", get("SELECT * FROM NO_SUCH_TABLE"));
    }

    @Test
    void connectOutsideTheWebAppNeedsTheDataSource() throws Exception {
        DBConnectionPool pool = new DBConnectionPool();
        assertFalse(pool.connect());
        assertEquals("[]", pool.query("SELECT 1"));
        pool.close();

        // With Tomcat's naming enabled, threads outside the web app share one writable context.
        Context context = new InitialContext();
        context.createSubcontext("java:comp").createSubcontext("env").createSubcontext("jdbc");
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:plain");
        context.bind("java:comp/env/jdbc/dms", dataSource);
        try {
            assertTrue(pool.connect());
            assertEquals("[{\"N\":\"1\"}]", pool.query("SELECT 1 AS N"));
        } finally {
            pool.close();
            context.unbind("java:comp/env/jdbc/dms");
        }
    }
}
