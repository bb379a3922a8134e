/*
 * Runs the interceptor against an in-memory H2 database configured from inline XML, with this test
 * class serving as the PermissionHandler. The handler skips filtering when the mapper argument
 * equals the admin property and otherwise appends a WHERE clause that drops small values.
 * doFinally calls are tallied in a static counter.
 */
package com.github.obratec.core.interceptor;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.sql.DriverManager;
import java.util.*;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.*;
import org.apache.ibatis.session.*;
import org.junit.Test;

import com.github.obratec.core.exception.PermissionsNotSetException;
import com.github.obratec.core.handler.PermissionHandler;

public class PermissionInterceptorTest implements PermissionHandler {
    /**
     * Static because the plugin builds its own handler instance by reflection, so the test can
     * only read the count through the class.
     */
    static int finallyCount;
    String admin;

    interface Numbers {
        @Select("SELECT X FROM SYSTEM_RANGE(1, 4)") List<Long> select(String user);
    }

    /**
     * The mapper's single String argument arrives here as the parameter object, so only "root"
     * skips filtering.
     */
    public boolean skipPermissionCtrl(MappedStatement ms, Object user, BoundSql boundSql) { return admin.equals(user); }

    public Object handleWithPermission(Executor executor, MappedStatement ms, Object user, RowBounds rowBounds,
            ResultHandler<?> resultHandler, CacheKey cacheKey, BoundSql boundSql) throws Exception {
        // Reuses the original parameter mappings with the extended SQL: the range 1 to 4 shrinks
        // to 3 and 4.
        return executor.query(ms, user, rowBounds, resultHandler, cacheKey, new BoundSql(ms.getConfiguration(),
                boundSql.getSql() + " WHERE X > 2", boundSql.getParameterMappings(), user));
    }

    public void doFinally() { finallyCount++; }
    public void setProperties(Properties properties) { admin = properties.getProperty("admin"); }

    Numbers open(String handler) throws Exception {
        // Each call builds a new factory on a new in-memory connection; the admin property is
        // always added, next to whatever handler XML is passed in.
        return new SqlSessionFactoryBuilder().build(new StringReader("<!DOCTYPE configuration SYSTEM 'mybatis-3-config"
                + ".dtd'><configuration><plugins><plugin interceptor='" + PermissionInterceptor.class.getName() + "'>"
                + handler + "<property name='admin' value='root'/></plugin></plugins><mappers><mapper class='"
                + Numbers.class.getName() + "'/></mappers></configuration>"))
                .openSession(DriverManager.getConnection("jdbc:h2:mem:")).getMapper(Numbers.class);
    }

    @Test
    public void handlerFiltersSelectsItDoesNotSkip() throws Exception {
        String handler = "<property name='permissionHandler' value='" + getClass().getName() + "'/>";
        // "guest" is filtered, leaving only 3 and 4.
        assertEquals("[3, 4]", open(handler).select("guest").toString());
        // "root" skips filtering and gets all four rows.
        assertEquals(4, open(handler).select("root").size());
        // One doFinally per query; the failing test throws before the try, so it never adds to the
        // count.
        assertEquals(2, finallyCount);
    }

    @Test
    public void selectWithoutHandlerFails() {
        // An empty handler string leaves the handler null, and the mapper call's exception carries
        // PermissionsNotSetException two causes deep.
        assertTrue(assertThrows(RuntimeException.class, () -> open("").select(null)).getCause().getCause()
                instanceof PermissionsNotSetException);
    }
}
