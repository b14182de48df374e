/*
 * Registers a transaction manager and two DAOs, and only when css.consistent.enable is "true". All
 * three are built on one DataSource, which the constructor resolves once from the persistence
 * component. That source is chosen by the configured provider name or, when none is set, by
 * whether Spring's default data source is dynamic. Because the field is filled during
 * construction, every bean method here hands out objects bound to that same instance.
 */
package com.zaldavan.springframework.core.consistent.service;

import com.zaldavan.springframework.core.consistent.CssConsistentProperties;
import com.zaldavan.springframework.core.consistent.dao.CssConsistentTxDao;
import com.zaldavan.springframework.core.consistent.dao.CssConsistentTxLsDao;
import com.zaldavan.springframework.core.persistence.CssPersistenceComponent;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;
import com.zaldavan.springframework.utils.CssCommonUtils;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
@EnableConfigurationProperties(value = { CssConsistentProperties.class })
@ConditionalOnProperty(prefix = "css.consistent", name = "enable", havingValue = "true", matchIfMissing = false)
public class CssConsistentServiceAutoConfigurer {
    // Public so that other code can name this transaction manager bean with the same string that
    // registers it.
    public static final String CSS_CONSISTENT_DS_TRANSACTION_MANAGER = "cssConsistentDsTransactionManager";

    private CssConsistentProperties properties;
    private CssPersistenceComponent persistence;
    private DataSource dataSource;

    public CssConsistentServiceAutoConfigurer(CssConsistentProperties properties, CssPersistenceComponent persistence) {
        this.properties = properties;
        this.persistence = persistence;
        // getDataSource reads both properties and persistence, so this call must stay after those
        // two assignments.
        this.dataSource = getDataSource();
    }

    @Bean(value = CSS_CONSISTENT_DS_TRANSACTION_MANAGER)
    public DataSourceTransactionManager cssConsistentDsTransactionManager() {
    	return new DataSourceTransactionManager(dataSource);
    }

    /**
     * Consistent 事务Dao
     */
    @Bean(value = "cssConsistentTxDao")
    public CssConsistentTxDao cssConsistentTxDao() {
        return new CssConsistentTxDao(dataSource);
    }

    /**
     * Consistent 事务LS Dao
     */
    @Bean(value = "cssConsistentTxLsDao")
    public CssConsistentTxLsDao cssConsistentTxLsDao() {
        return new CssConsistentTxLsDao(dataSource);
    }

    /**
     * <pre>
     * 从CssPersistence组件获取Datasource
     *
     * 未配置provider时，若spring默认数据源为动态数据源则使用Dynamic类型，否则使用Spring类型；
     * 配置了provider时，按配置解析数据源类型。
     * </pre>
     */
    private DataSource getDataSource()
    {
        CssDataSourceProviderType provider = null;
        // isNullOrTrimEmpty treats a provider made only of spaces as unset, so such a value also
        // falls back to automatic detection.
        if (CssCommonUtils.isNullOrTrimEmpty(properties.getProvider()))
        {
            if (persistence.getDataSourceManager().isSpringDefaultDynamicDataSource())
            {
                provider = CssDataSourceProviderType.Dynamic;
            }
            else
            {
                provider = CssDataSourceProviderType.Spring;
            }
        }
        else
        {
            provider = CssDataSourceProviderType.parse(properties.getProvider());
        }
        // The configured datasource setting and the provider type chosen above together select the
        // DataSource that is shared by every bean in this class.
        return persistence.getDataSource(properties.getDatasource(), provider);
    }
}
