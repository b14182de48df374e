/*
 * Spring component that, when started, builds the class processor list from the service and
 * cluster settings and runs one ClassScanner pass with the configured jar and class patterns.
 * Nothing is scanned when the scanner is disabled or when neither processor is enabled. stop does
 * nothing.
 */
package com.zaldavan.springframework.core.scanner;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.cluster.CssClusterEventClassProcessor;
import com.zaldavan.springframework.core.cluster.CssClusterProperties;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.service.CssServiceClassProcessor;
import com.zaldavan.springframework.core.service.CssServiceProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("CssScannerComponent")
@EnableConfigurationProperties(CssScannerProperties.class)
public class CssScannerComponent extends AbsCssComponent {

    // region Field

    private static final CssLogger log = CssLogger.getLogger(CssScannerComponent.class);

    public static final String NAME = "CssScannerComponent";

    @Autowired
    private CssScannerProperties scannerProperties;

    @Autowired
    private CssServiceProperties serviceProperties;

    /**
     * This field is null when no CssClusterProperties bean exists, hence the null check before
     * use.
     */
    @Autowired(required=false)
    private CssClusterProperties clusterProperties;

    @Autowired
    private CssEnvInfo info;

    // endregion

    @Override
    public void start() throws Exception {
        if (!scannerProperties.isEnable()) {
            return;
        }

        // 配置初始化构建处理器集合
        List<ICssClassProcessor> processors = new ArrayList<>();

        // 1) 服务处理器
        if (serviceProperties.isEnable()) {
            processors.add(new CssServiceClassProcessor());
        }

        // 2) 其它处理器
        if (clusterProperties != null && clusterProperties.isEnabled()) {
            processors.add(new CssClusterEventClassProcessor());
        }

        // 没有处理器集合则无须启动扫描器
        if (processors.isEmpty()) {
            return;
        }

        // A null pattern from the properties makes ScanFilter reject every jar or every class.
        ClassScanner scanner = new ClassScanner(scannerProperties.getJarPattern(),
            scannerProperties.getClassPattern(), info, processors);
        // The scan runs synchronously inside start, so its exceptions propagate out of start. The
        // log line below is written only after a successful scan.
        scanner.doScan();

        log.info("Scanner Component Started");
    }

    @Override
    public void stop() throws Exception {

    }

    @Override
    public String getName() {
        // Returns the same name given to the @Component bean.
        return NAME;
    }

}
