/*
 * Builds and starts three jobs, for retry, rollback and copy, each given the shared
 * CssConsistentProperties and CssConsistentService, and shuts them down on stop. When the enable
 * flag is false, start creates nothing and stop returns at once. The component is registered under
 * NAME, and @DependsOn names the bean CssScannerComponent, so Spring initializes that bean first.
 * @EnableConfigurationProperties registers the properties class for binding.
 */
package com.zaldavan.springframework.core.consistent;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.consistent.job.CssConsistentCopyJob;
import com.zaldavan.springframework.core.consistent.job.CssConsistentRetryJob;
import com.zaldavan.springframework.core.consistent.job.CssConsistentRollbackJob;
import com.zaldavan.springframework.core.consistent.service.CssConsistentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component(CssConsistentComponent.NAME)
@EnableConfigurationProperties(value = {CssConsistentProperties.class})
@DependsOn("CssScannerComponent")
public class CssConsistentComponent extends AbsCssComponent {
    private static final CssLogger log = CssLogger.getLogger(CssConsistentComponent.class);

    public static final String NAME = "CssConsistentComponent";
    
    @Autowired
    private CssConsistentProperties properties;
    
    @Autowired
    private CssConsistentService txService;
    
    private CssConsistentRetryJob retryJob;
    
    private CssConsistentRollbackJob rollbackJob;
    
    private CssConsistentCopyJob copyJob;

    @Override
    public void start() throws Exception {
    	// A disabled component returns here and leaves all three job fields null.
    	if (!this.properties.isEnable()) {
    		return;
    	}
    	
    	// Jobs are created and started in the order retry, rollback, copy; if a constructor or
    	// start throws, the later fields stay null, and the null checks in stop cover that case.
    	this.retryJob = new CssConsistentRetryJob(this.properties, this.txService);
    	this.retryJob.start();
    	
    	this.rollbackJob = new CssConsistentRollbackJob(this.properties, this.txService);
    	this.rollbackJob.start();
    	
    	this.copyJob = new CssConsistentCopyJob(this.properties, this.txService);
    	this.copyJob.start();
    	
    	log.info("Consistent Component Started");
    }
    
    @Override
    public void stop() throws Exception {
    	if (!this.properties.isEnable()) {
    		return;
    	}
    	
    	// Each job is checked separately, so a start that failed partway still lets stop shut down
    	// the jobs that were created.
    	if (this.retryJob != null) {
    		this.retryJob.shutdown();
    	}
    	
    	if (this.rollbackJob != null) {
    		this.rollbackJob.shutdown();
    	}

    	if (this.copyJob != null) {
    		this.copyJob.shutdown();
    	}
    	
    	log.info("Consistent Component Stoped");
    }

    @Override
    public String getName() {
        return NAME;
    }

	public CssConsistentService getTxService() {
		return txService;
	}
    
    

}
