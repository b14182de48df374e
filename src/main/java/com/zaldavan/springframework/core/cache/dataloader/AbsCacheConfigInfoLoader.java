package com.zaldavan.springframework.core.cache.dataloader;

import com.zaldavan.springframework.core.cache.pojo.domain.TxtHcbxxDO;

import java.util.List;

/***
 * 缓存配置信息加载器
 */
public abstract class AbsCacheConfigInfoLoader {
     /***
      * 查询缓存配置表
      * @return
      */
     public abstract List<TxtHcbxxDO> queryConfigInfos() ;
}
