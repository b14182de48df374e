/*
 * Builds and owns named DataSource pools taken from css.datasources, and resolves lookups across
 * three providers. start turns each configured entry into a Hikari pool and stores it in the
 * datasources map in configuration order. stop closes every stored pool that is Closeable.
 * getDataSource picks its source by provider: the local map, a Spring bean or the autowired
 * default DataSource, or a named child of a dynamic routing DataSource. Any miss ends in
 * CssException.
 */
package com.zaldavan.springframework.core.persistence.datasource;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.base.ComponentUtils;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.CssIOUtils;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component(CssDataSourceManager.NAME)
@EnableConfigurationProperties(CssDataSourceAllProperties.class)
public class CssDataSourceManager
    extends AbsCssComponent {

    private static final CssLogger log = CssLogger.getLogger(CssDataSourceManager.class);

    public static final String NAME = "CssDataSourceManager";

    /**
     * Keys are the configuration names, and only start fills this map, so a Css lookup made before
     * start finds nothing.
     */
    private Map<String, DataSource> datasources = new LinkedHashMap<String, DataSource>();

    @Autowired
    private CssDataSourceAllProperties allProperties;

    @Autowired
    @Qualifier("cssEnvInfo")
    private CssEnvInfo envInfo;

    /**
     * Stays null when the context holds no DataSource bean. A Dynamic lookup then fails the type
     * check with CssException.
     */
    @Autowired(required = false)
    private DataSource springDefaultDataSource;

    public DataSource getDataSource(String name, CssDataSourceProviderType provider) {
        // A null provider is handled like Css. Every path that leaves ds null reaches the
        // CssException at the end, so this method never returns null.
        DataSource ds = null;
        // 从css数据源提供者中获取
        if ((provider == null) || (provider == CssDataSourceProviderType.Css)) {
            // An unconfigured name, or a null name, yields null here and so the not-found
            // exception.
            ds = datasources.get(name);
        }
        // 从spring数据源提供者中获取
        else if (provider == CssDataSourceProviderType.Spring) {
            try {
                // 从spring context中根据名字获取数据源bean
                if (name != null) {
                    // Any bean with this name and type DataSource in the Spring context is
                    // returned, not only the pools this class built.
                    ds = envInfo.getContext().getBean(name, DataSource.class);
                } else {
                    // 获取spring默认数据源
                    ds = springDefaultDataSource;
                }
            } catch (BeansException e) {
                // A missing bean or a bean of another type arrives as a BeansException and is
                // rethrown wrapped.
                throw new CssException("获取spring默认数据源时出错", e);
            }
        }
        // 从Dynamic数据源提供者中获取，支持com.baomidou.dynamic框架
        else if (provider == CssDataSourceProviderType.Dynamic) {
            // Also fails when the dynamic library is not on the classpath, because
            // isDynamicDataSource then returns false.
            if (!CssDynamicDataSourceSupport.isDynamicDataSource(springDefaultDataSource)) {
                throw new CssException("spring默认数据源不是DynamicRoutingDataSource类型");
            }
            // Whatever the router returns for the name is used. A null result falls through to the
            // exception below.
            ds = CssDynamicDataSourceSupport.getDataSource(springDefaultDataSource, name);
        }
        if (ds == null) {
            throw new CssException("没有找到数据源name=" + name + ", provider=" + provider);
        }
        return ds;
    }

    public boolean hasDataSource(String name, CssDataSourceProviderType provider) {
        // getDataSource never returns null, so true means a lookup succeeded. Every exception,
        // including the not-found CssException, becomes false.
        try {
            DataSource ds = getDataSource(name, provider);
            return ds != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void start()
        throws Exception {
        // With nothing configured, start returns before logging and the map stays empty.
        if ((allProperties == null) || (allProperties.getDatasources() == null)
            || (allProperties.getDatasources().isEmpty())) {
            return;
        }
        // A CssException for an unsupported type stops the loop. Entries after it are never built,
        // while pools built before it stay in the map.
        allProperties.getDatasources().forEach((name, config) -> {
            DataSource ds = this.buildDataSource(config);
            datasources.put(name, ds);
        });
        log.info("Datasource Component Started");
    }

    private void registerBeans() {
        datasources.forEach((beanName, datasource) -> {
            DefaultListableBeanFactory factory =
                (DefaultListableBeanFactory)envInfo.getContext().getAutowireCapableBeanFactory();
            AbstractBeanDefinition bd =
                BeanDefinitionBuilder.genericBeanDefinition(CssDataSourceBean.class).getBeanDefinition();
            bd.getPropertyValues().add("dataSource", datasource);
            factory.registerBeanDefinition(beanName, bd);
        });
    }

    private DataSource buildDataSource(CssDataSourceProperties config) {
        // The type must be non-null and equal this exact class name. Any other value throws
        // CssException.
        if (config.getType().equals("com.zaxxer.hikari.HikariDataSource")) {
            return this.buildHikariDataSource(config);
        }
        throw new CssException("不支持的数据源类型: " + config.getType());
    }

    private DataSource buildHikariDataSource(CssDataSourceProperties config) {
        // The four base keys go in first and the hikari map is added on top, so a hikari entry
        // such as jdbc-url overrides the top-level url.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("driver-class-name", config.getDriverClassName());
        properties.put("jdbc-url", config.getUrl());
        properties.put("username", config.getUsername());
        properties.put("password", config.getPassword());
        if (config.getHikari() != null) {
            properties.putAll(config.getHikari());
        }
        HikariDataSource ds = new HikariDataSource();
        // The new pool and the dash-named key map go to ComponentUtils.bindTo, whose result is
        // returned.
        return ComponentUtils.bindTo(ds, properties);
    }

    @Override
    public void stop()
        throws Exception {
        if (datasources.isEmpty()) {
            return;
        }
        datasources.forEach((beanName, ds) -> {
            // Only Closeable sources are closed. HikariDataSource implements Closeable, and each
            // close gets an error message naming its pool.
            if (ds instanceof Closeable) {
                CssIOUtils.safeClose("关闭数据源" + beanName + "时出错", (Closeable)ds);
            }
        });
        log.info("Datasource Component Stoped");
    }

    @Override
    public String getName() {
        return NAME;
    }

    public boolean isSpringDefaultDynamicDataSource() {
        // False when no default DataSource exists or the dynamic library is absent.
        return (springDefaultDataSource != null)
            && CssDynamicDataSourceSupport.isDynamicDataSource(springDefaultDataSource);
    }

}
