/*
 * Wraps a pooled DataSource in a cglib subclass proxy so that calling close hands the source back
 * to its BracketSourcePool instead of closing it; every other call is forwarded to the wrapped
 * source.
 */
package org.gardavan.brackets.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public class BracketSourceDelegate implements MethodInterceptor {
    public DataSource                           dataSource;
    public BracketSourcePool                dataSourcePool;
    public DataSourceConnectionSettings dataSourceConnectionSettings;
    public DataSourceContext            dataSourceContext;

    public static String                        CLOSE_METHOD = "close";

    public BracketSourceDelegate(DataSource dataSource,
            BracketSourcePool bracketSourcePool,
            DataSourceConnectionSettings dataSourceConnectionSettings,
            DataSourceContext dataSourceContext) {
        this.dataSource = dataSource;
        this.dataSourcePool = bracketSourcePool;
        this.dataSourceConnectionSettings = dataSourceConnectionSettings;
        this.dataSourceContext = dataSourceContext;
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args,
            MethodProxy methodProxy) throws Throwable {
        // Matched by name only, so any overload called close is routed to release.
        if (method.getName().equals(CLOSE_METHOD)) {
            // Passes the raw source, which is the key the pool uses in its busy list and proxy
            // map.
            dataSourcePool.release(dataSource);
            return null;
        } else {
            try {
                return method.invoke(dataSource, args);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the wrapped source's own exception, so callers see the same
                // exception as without the proxy.
                throw e.getCause();
            }
        }
    }

    public Object newProxy() {
        Enhancer enhancer = new Enhancer();
        // Subclasses the wrapped source's runtime class and calls its constructor taking
        // DataSourceConnectionSettings and DataSourceContext, so that class needs such a
        // constructor.
        enhancer.setSuperclass(dataSource.getClass());
        enhancer.setCallback(this);
        return enhancer.create(new Class[] {
                DataSourceConnectionSettings.class,
                DataSourceContext.class }, new Object[] {
                dataSourceConnectionSettings, dataSourceContext });
    }
}
