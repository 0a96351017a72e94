/*
 * Starts an embedded Tomcat whose single servlet answers each GET by opening a fresh
 * DBConnectionPool, running the sql parameter through it and writing back the JSON it returns.
 * start does all the setup (naming, class directories, the jdbc/dms resource, the servlet mapping)
 * before tomcat.start() and returns the running server. main blocks on it at port 8080, while a
 * caller can pass 0 to get a free port.
 */
package linx.dms.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Example host: an embedded Tomcat that deploys target/classes and target/test-classes as the web
 * app's /WEB-INF/classes, binds jdbc/dms to an in-memory H2 database and serves GET /?sql=... as a
 * back end would, through DBConnectionPool.
 */
public class Example extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static void main(String[] args) throws LifecycleException {
        start(8080).getServer().await();
    }

    public static Tomcat start(int port) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        // getConnector() creates the default HTTP connector when none exists yet; without it the
        // server would not listen on the port.
        tomcat.getConnector();
        // Naming must be enabled before start so that java:comp/env lookups resolve to this
        // context's resources.
        tomcat.enableNaming();

        Context context = tomcat.addContext("", null);
        context.setParentClassLoader(Example.class.getClassLoader());
        WebResourceRoot resources = new StandardRoot(context);
        for (String dir : new String[] {"target/classes", "target/test-classes"}) {
            resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File(dir).getAbsolutePath(), "/"));
        }
        context.setResources(resources);

        ContextResource dataSource = new ContextResource();
        dataSource.setName("jdbc/dms");
        dataSource.setType("org.h2.jdbcx.JdbcDataSource");
        // BeanFactory creates the JdbcDataSource and applies each remaining property through its
        // setter, so url reaches the data source.
        dataSource.setProperty("factory", "org.apache.naming.factory.BeanFactory");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so data survives between requests; H2 runs INIT on every new connection.
        dataSource.setProperty("url", "jdbc:h2:mem:dms;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:dms.sql'");
        context.getNamingResources().addResource(dataSource);

        // Added by name, so that the web app's class loader loads this servlet and DBConnectionPool.
        Tomcat.addServlet(context, "example", Example.class.getName());
        context.addServletMappingDecoded("/", "example");
        tomcat.start();
        return tomcat;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DBConnectionPool pool = new DBConnectionPool();
        // The result is ignored; after a failed connect, query still returns an empty JSON array.
        pool.connect();
        String json = pool.query(request.getParameter("sql"));
        // Closing after every request leaves no database session open between requests.
        pool.close();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
    }
}
