/*
 * Opens one read-only, non-autocommitting database connection and turns query results into JSON
 * text. connect() reads a JNDI data source name from a class-path properties file, looks that name
 * up to get a DataSource and keeps the connection in a field. query() and close() use that field,
 * so connect() must succeed before query() is called. Each row becomes a JSON object keyed by
 * column label, and escape() makes the string values valid.
 */
package linx.dms.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public final class DBConnectionPool {
    /**
     * Class-path resource read with Properties; it holds the JNDI name under the key below.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "/client.cfg";
    /**
     * Key whose value is passed to InitialContext.lookup in getConnection.
     */
    private static final String DEFAULT_PROPERTY = "JDBC_DATASOURCE";
    /**
     * Shared by connect, query and close; it is null before connect runs.
     */
    private Connection connection;

    /**
     * Gets the name from getDatasourceContext, then the connection from getConnection. Any
     * exception (missing file, failed lookup, driver error) is printed and turned into false, so
     * callers only see the boolean.
     */
    public final boolean connect() {
        // Clearing first means a failure in the file read or the lookup leaves the field null
        // rather than an earlier connection.
        this.connection = null;

        try {
            String dsContext = this.getDatasourceContext();
            this.connection = this.getConnection(dsContext);
            // With autocommit off and read-only set, this class never commits and only reads.
            this.connection.setAutoCommit(false);
            this.connection.setReadOnly(true);
            // Queries may see uncommitted rows.
            this.connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            if (this.connection == null) {
                return false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when connect never produced a connection; close errors are printed, not thrown.
     */
    public final void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    // Runs the query and returns its rows as a JSON array of objects; "[]" on failure.
    public final String query(String sql) {
        // Declared outside the try so the finally block can close whatever was opened.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        String value = null;
        int columnCount = 0;
        int i = 0;

        try {
            stmt = this.connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            columnCount = rsMetaData.getColumnCount();
            StringBuilder jsonStringBuilder = new StringBuilder();
            jsonStringBuilder.append("[");
            // The first row is written apart from the loop below so that only later objects get a
            // leading comma. With no rows the result is "[]". Two rows with columns id and name
            // give [{"id":"1","name":"a"},{"id":"2","name":"b"}].
            if (rs.next()) {
                jsonStringBuilder.append("{");
                // Column labels (AS names) are written unescaped; values are trimmed, then escape()
                // makes them valid JSON string content.
                jsonStringBuilder.append("\"").append(rsMetaData.getColumnLabel(1)).append("\"").append(":");
                value = rs.getString(1);
                if (value == null) {
                    // Appending a null String writes the four characters null, so SQL NULL becomes
                    // JSON null rather than a quoted string.
                    jsonStringBuilder.append(value);
                } else {
                    jsonStringBuilder.append("\"").append(this.escape(value.trim())).append("\"");
                }

                // JDBC columns are 1-based; column 1 was written above, so each column from 2 on
                // gets a comma before its key.
                for (i = 2; i <= columnCount; ++i) {
                    jsonStringBuilder.append(",\"").append(rsMetaData.getColumnLabel(i)).append("\"")
                            .append(":");
                    value = rs.getString(i);
                    if (value == null) {
                        jsonStringBuilder.append(value);
                    } else {
                        jsonStringBuilder.append("\"").append(this.escape(value.trim())).append("\"");
                    }
                }

                jsonStringBuilder.append("}");

                // The first row has already been consumed by the rs.next() above; each remaining
                // row is appended as ",{...}".
                while (rs.next()) {
                    jsonStringBuilder.append(",{");
                    jsonStringBuilder.append("\"").append(rsMetaData.getColumnLabel(1)).append("\"")
                            .append(":");
                    value = rs.getString(1);
                    if (value == null) {
                        jsonStringBuilder.append(value);
                    } else {
                        jsonStringBuilder.append("\"").append(this.escape(value.trim())).append("\"");
                    }

                    for (i = 2; i <= columnCount; ++i) {
                        jsonStringBuilder.append(",\"").append(rsMetaData.getColumnLabel(i)).append("\"")
                                .append(":");
                        value = rs.getString(i);
                        if (value == null) {
                            jsonStringBuilder.append(value);
                        } else {
                            jsonStringBuilder.append("\"").append(this.escape(value.trim()))
                                    .append("\"");
                        }
                    }

                    jsonStringBuilder.append("}");
                }
            }

            jsonStringBuilder.append("]");
            result = jsonStringBuilder.toString();
        }
        catch (Exception ex) {
            // Any failure in running or reading the query yields "[]", the same text as an empty
            // result.
            ex.printStackTrace();
            return "[]";
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                // A failure while closing also gives "[]", even when the JSON was fully built.
                ex.printStackTrace();
                return "[]";
            }

        }

        return result;
    }

    // Escapes backslashes, double quotes and control characters for a JSON string.
    private final String escape(String value) {
        StringBuilder escaped = new StringBuilder();

        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < ' ') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }

        return escaped.toString();
    }

    private final Connection getConnection(String datasourceContext) throws NamingException, SQLException {
        Connection conn = null;

        try {
            // A new InitialContext is made on every call; naming and SQL errors pass unchanged to
            // connect().
            Context initialContext = new InitialContext();
            DataSource ds = (DataSource) initialContext.lookup(datasourceContext);
            conn = ds.getConnection();
        }
        catch (NamingException ex) {
            throw ex;
        }
        catch (SQLException ex) {
            throw ex;
        }

        return conn;
    }

    /**
     * Returns null when the file has no JDBC_DATASOURCE key, since Properties.getProperty gives
     * null for an absent key.
     */
    private final String getDatasourceContext() throws IOException {
        String datasourceContext = null;

        try {
            // Class.getResourceAsStream reads the leading slash as the class path's root; if the
            // resource is not found the reader constructor fails with a NullPointerException, which
            // connect() catches.
            InputStreamReader fileInput = new InputStreamReader(this.getClass().getResourceAsStream(DEFAULT_PROPERTIES_FILE));
            Properties properties = new Properties();
            // Properties.load reads key=value lines from the reader.
            properties.load(fileInput);
            datasourceContext = properties.getProperty(DEFAULT_PROPERTY);
            fileInput.close();
        }
        catch (IOException ex) {
            throw ex;
        }

        return datasourceContext;
    }
}
