/*
 * Stand-in for the MySQL server: MariaDB runs the given SQL but for MySQL 8's row alias in
 * INSERT ... VALUES (...) AS ALIAS ON DUPLICATE KEY UPDATE ... ALIAS.COL, which this rewrites into
 * the VALUES(COL) form on every statement prepared through the DataSource; every other statement
 * passes unchanged.
 */
package com.dravanix.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.stereotype.Component;

/**
 * Rewrites MySQL row-alias upserts for MariaDB: VALUES (?) AS n ON DUPLICATE KEY UPDATE A = n.A
 * becomes VALUES (?) ON DUPLICATE KEY UPDATE A = VALUES(A).
 */
@Component
public class MariaDbStatements implements BeanPostProcessor {

    private static final Pattern ROW_ALIAS =
            Pattern.compile("\\)\\s+AS\\s+(\\w+)(\\s+ON DUPLICATE KEY UPDATE\\s)", Pattern.CASE_INSENSITIVE);

    static String rewrite(String sql) {
        var alias = ROW_ALIAS.matcher(sql);
        if (!alias.find()) {
            return sql;
        }
        var updates = sql.substring(alias.end()).replaceAll("\\b" + alias.group(1) + "\\.(\\w+)", "VALUES($1)");
        return sql.substring(0, alias.start()) + ")" + alias.group(2) + updates;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof DataSource dataSource)) {
            return bean;
        }
        return new DelegatingDataSource(dataSource) {
            @Override
            public Connection getConnection() throws SQLException {
                return rewriting(super.getConnection());
            }

            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                return rewriting(super.getConnection(username, password));
            }
        };
    }

    private static Connection rewriting(Connection connection) {
        return (Connection) Proxy.newProxyInstance(MariaDbStatements.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args[0] instanceof String sql) {
                        args[0] = rewrite(sql);
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
