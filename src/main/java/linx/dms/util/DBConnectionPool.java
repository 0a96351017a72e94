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

/**
 * Each instance holds at most one connection, opened by connect() and released by close(); query()
 * needs a prior successful connect().
 */
public final class DBConnectionPool {
    private static final String DEFAULT_PROPERTIES_FILE = "/client.cfg";
    private static final String DEFAULT_PROPERTY = "JDBC_DATASOURCE";
    private Connection connection;

    /**
     * Returns false and prints the trace when the config resource, the JNDI lookup or any
     * connection setting fails, leaving the field unusable for query().
     */
    public final boolean connect() {
        this.connection = null;

        try {
            String dsContext = this.getDatasourceContext();
            this.connection = this.getConnection(dsContext);
            // Reads run inside one transaction that is never committed; read-only is a hint the
            // driver may ignore.
            this.connection.setAutoCommit(false);
            this.connection.setReadOnly(true);
            // 1 is Connection.TRANSACTION_READ_UNCOMMITTED, so queries may see uncommitted rows.
            this.connection.setTransactionIsolation(1);
            // This check runs only after the setters above, so a null connection reaches the catch
            // as a NullPointerException first.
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
     * Safe to call before connect() or after a failed connect(); the field is not cleared, so a
     * second call closes the same connection again.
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
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        String value = null;
        int columnCount = 0;
        int i = 0;

        try {
            // The SQL text is run exactly as given, with no parameters bound.
            stmt = this.connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            columnCount = rsMetaData.getColumnCount();
            StringBuilder jsonStringBuilder = new StringBuilder();
            jsonStringBuilder.append("[");
            // The first row is written without a leading comma and every later row with one; an
            // empty result yields "[]".
            if (rs.next()) {
                jsonStringBuilder.append("{");
                // Column names are written unescaped; values only get their double quotes escaped
                // and are trimmed, so backslashes or control characters pass through raw.
                jsonStringBuilder.append("\"").append(rsMetaData.getColumnName(1)).append("\"").append(":");
                value = rs.getString(1);
                if (value == null) {
                    // A SQL NULL appends the literal text null, giving a JSON null rather than a
                    // string.
                    jsonStringBuilder.append(value);
                } else {
                    jsonStringBuilder.append("\"").append(value.replace("\"", "\\\"").trim()).append("\"");
                }

                for (i = 2; i <= columnCount; ++i) {
                    jsonStringBuilder.append(",\"").append(rsMetaData.getColumnName(i)).append("\"")
                            .append(":");
                    value = rs.getString(i);
                    if (value == null) {
                        jsonStringBuilder.append(value);
                    } else {
                        jsonStringBuilder.append("\"").append(value.replace("\"", "\\\"").trim()).append("\"");
                    }
                }

                jsonStringBuilder.append("}");

                while (rs.next()) {
                    jsonStringBuilder.append(",{");
                    jsonStringBuilder.append("\"").append(rsMetaData.getColumnName(1)).append("\"")
                            .append(":");
                    value = rs.getString(1);
                    if (value == null) {
                        jsonStringBuilder.append(value);
                    } else {
                        jsonStringBuilder.append("\"").append(value.replace("\"", "\\\"").trim()).append("\"");
                    }

                    for (i = 2; i <= columnCount; ++i) {
                        jsonStringBuilder.append(",\"").append(rsMetaData.getColumnName(i)).append("\"")
                                .append(":");
                        value = rs.getString(i);
                        if (value == null) {
                            jsonStringBuilder.append(value);
                        } else {
                            jsonStringBuilder.append("\"").append(value.replace("\"", "\\\"").trim())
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
                ex.printStackTrace();
                // A failure while closing discards an already built result and returns "[]".
                return "[]";
            }

        }

        return result;
    }

    private final Connection getConnection(String datasourceContext) throws NamingException, SQLException {
        Connection conn = null;

        try {
            Context initialContext = new InitialContext();
            DataSource ds = (DataSource) initialContext.lookup(datasourceContext);
            conn = ds.getConnection();
        }
        catch (NamingException ex) {
            // Both catches only rethrow, so callers see the original NamingException or
            // SQLException.
            throw ex;
        }
        catch (SQLException ex) {
            throw ex;
        }

        return conn;
    }

    private final String getDatasourceContext() throws IOException {
        String datasourceContext = null;

        try {
            // The leading slash is kept in the name handed to the class loader; if the resource is
            // not found the reader constructor fails with a NullPointerException, which connect()
            // catches.
            InputStreamReader fileInput = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE));
            Properties properties = new Properties();
            properties.load(fileInput);
            // Null when JDBC_DATASOURCE is absent, and the lookup then fails.
            datasourceContext = properties.getProperty(DEFAULT_PROPERTY);
            fileInput.close();
        }
        catch (IOException ex) {
            throw ex;
        }

        return datasourceContext;
    }
}
