package com.github.obratec.core.handler;

import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Parameters mirror MyBatis Executor.query with CacheKey and BoundSql, so an implementation can
 * run the query itself through the given executor. doFinally and setProperties have empty
 * defaults, so implementers only need to provide the two abstract methods.
 */
public interface PermissionHandler {

    /**
     * 配置 skip permission 方法
     * @param mappedStatement mybatis mapped statement
     * @param parameter 参数对象
     * @param boundSql mybatis boundSql
     * @return 是否跳过权限控制
     */
    boolean skipPermissionCtrl(MappedStatement mappedStatement, Object parameter, BoundSql boundSql);

    /**
     * 处理权限逻辑
     * @param executor mybatis executor
     * @param mappedStatement mybatis mapped statement
     * @param parameter 参数对象
     * @param rowBounds mybatis rowbounds
     * @param resultHandler mybatis resultHandler
     * @param cacheKey mybatis cacheKey
     * @param boundSql mybatis boundSql
     */
    Object handleWithPermission(Executor executor,
                                MappedStatement mappedStatement,
                                Object parameter,
                                final RowBounds rowBounds,
                                final ResultHandler<?> resultHandler,
                                CacheKey cacheKey,
                                BoundSql boundSql) throws Exception;

    /**
     * cleanup hook, does nothing by default
     */
    default void doFinally() {}

    /**
     * receives configuration properties, does nothing by default
     */
    default void setProperties(Properties properties) { }
}
