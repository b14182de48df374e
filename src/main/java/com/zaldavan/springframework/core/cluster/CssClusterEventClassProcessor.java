/*
 * Class-scanner hook that turns each scanned class carrying @CssClusterEventProcessor into a
 * registered handler. process() fetches that class's Spring bean and appends it to a static list,
 * which CssClusterComponent passes to the cluster during its init. The list is shared by all
 * instances and never deduplicated, so processing the same class twice registers it twice.
 */
package com.zaldavan.springframework.core.cluster;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cluster.annotation.CssClusterEventProcessor;
import com.zaldavan.springframework.core.cluster.processor.AbsClusterEventProcessor;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.scanner.ICssClassProcessor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class CssClusterEventClassProcessor implements ICssClassProcessor
{
    private static final List<AbsClusterEventProcessor> processors = new ArrayList<>();
    
    public static List<AbsClusterEventProcessor> getProcessors()
    {
        return processors;
    }
    
    @Override
    public void process(Class<?> clazz)
    {
        try
        {
            processors.add((AbsClusterEventProcessor) CssEnvInfoHolder.get().getContext().getBean(clazz));
        }
        catch (Exception ex)
        {
            // Both a failed bean lookup and a bean that is not an AbsClusterEventProcessor, which
            // raises ClassCastException, end here, wrapped with the class name.
            throw new CssException("生成集群事件处理器" + clazz.getName() + "实例时发生错误", ex);
        }
    }
    
    @Override
    public String getName()
    {
        return "CssClusterEventClassProcessor";
    }
    
    @Override
    public List<Class<? extends Annotation>> getAnnotations()
    {
        List<Class<? extends Annotation>> list = new ArrayList<>();
        list.add(CssClusterEventProcessor.class);
        return list;
    }
}
