package com.zaldavan.springframework.core.scanner;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "css.scanner")
public class CssScannerProperties {

    /**
     * 是否启用
     */
    private boolean enable = true;

    // region jar 包过滤器

    /**
     * 扫描的jar包列表, 支持按正则表达式匹配, 配置的是匹配的jar包
     * 默认值 : (css-.+\.jar)|(gt4-.+\.jar)
     * 该配置通常不需要修改默认值, 除非引入单独的第三方包代码
     */
    private String jarPattern = "(css-.+\\.jar)|(gt4-.+\\.jar)";

    // endregion

    // region class 包过滤器

    /**
     * 扫描的class列表, 支持按正则表达式匹配, 配置的是匹配的class
     * 默认值 : .*
     * 该配置通常不需要修改默认值, 除非某些特殊情况下需要申明具备注解的类, 但禁止它注册到服务容器中
     */
    private String classPattern = ".*";

    // endregion

    // getter & setter

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getJarPattern() {
        return jarPattern;
    }

    public void setJarPattern(String jarPattern) {
        this.jarPattern = jarPattern;
    }

    public String getClassPattern() {
        return classPattern;
    }

    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }
}
