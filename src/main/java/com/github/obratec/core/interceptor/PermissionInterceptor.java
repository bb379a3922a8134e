/*
 * MyBatis plugin that intercepts each four-argument Executor.query call and either lets it run
 * unchanged or hands it to a PermissionHandler. setProperties must run first: it builds the
 * handler by reflection from the permissionHandler property, and intercept refuses to query
 * without one. Once the handler is present, doFinally runs after every query, whether it returns
 * or throws.
 */
package com.github.obratec.core.interceptor;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.*;
import org.apache.ibatis.plugin.*;
import org.apache.ibatis.session.*;

import com.github.obratec.core.exception.PermissionsNotSetException;
import com.github.obratec.core.handler.PermissionHandler;

/** Hands each query to the configured PermissionHandler. */
@Intercepts(@Signature(type = Executor.class, method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}))
public class PermissionInterceptor implements Interceptor {

    // Stays null unless setProperties receives a permissionHandler property.
    private PermissionHandler handler;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if (handler == null) {
            throw new PermissionsNotSetException();
        }
        Executor executor = (Executor) invocation.getTarget();
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement) args[0];
        try {
            BoundSql boundSql = ms.getBoundSql(args[1]);
            // When skipPermissionCtrl is false, the handler runs the query itself, given a cache
            // key built from the same BoundSql it will see.
            return handler.skipPermissionCtrl(ms, args[1], boundSql) ? invocation.proceed()
                    : handler.handleWithPermission(executor, ms, args[1], (RowBounds) args[2], (ResultHandler<?>) args[3],
                            executor.createCacheKey(ms, args[1], (RowBounds) args[2], boundSql), boundSql);
        } finally {
            // Runs after a skipped query, a handled query or a thrown exception alike, but not
            // after the null-handler exception, which is raised before the try.
            handler.doFinally();
        }
    }

    @Override
    public void setProperties(Properties properties) {
        String className = properties.getProperty("permissionHandler");
        // Without this property the handler stays null, so every intercepted query throws
        // PermissionsNotSetException.
        if (className != null) {
            try {
                // The handler class needs an accessible no-argument constructor; any reflection
                // failure surfaces as IllegalArgumentException.
                handler = (PermissionHandler) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            // The handler gets the whole plugin property set, so it can read its own settings,
            // such as the test's admin.
            handler.setProperties(properties);
        }
    }
}
