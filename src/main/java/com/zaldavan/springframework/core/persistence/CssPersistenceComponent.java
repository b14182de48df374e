/*
 * Exposes the data sources held by CssDataSourceManager to the rest of the application.
 * getDataSource and hasDataSource pass the same name and provider straight to the manager, so
 * lookup rules and failures are the manager's. start and stop only write a log line. Building and
 * closing the pools happen in the manager's own start and stop.
 */
package com.zaldavan.springframework.core.persistence;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceManager;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(CssPersistenceComponent.NAME)
public class CssPersistenceComponent
    extends AbsCssComponent {

    private static final CssLogger log = CssLogger.getLogger(CssPersistenceComponent.class);

    public static final String NAME = "CssPersistenceComponent";

    @Autowired
    private CssDataSourceManager dataSourceManager;

    @Autowired
    @Qualifier("cssEnvInfo")
    private CssEnvInfo envInfo;

    /**
     * Throws the manager's CssException when nothing matches. Callers that only need to test for
     * presence should use hasDataSource.
     */
    public DataSource getDataSource(String name, CssDataSourceProviderType provider) {
        return dataSourceManager.getDataSource(name, provider);
    }

    /**
     * Never throws for a missing source: any exception from the lookup comes back as false.
     */
    public boolean hasDataSource(String name, CssDataSourceProviderType provider) {
        return dataSourceManager.hasDataSource(name, provider);
    }

    public CssDataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }

    @Override
    public void start()
        throws Exception {
        log.info("Persistence Component Started");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void stop()
        throws Exception {
        log.info("Persistence Component Stoped");
    }

}
