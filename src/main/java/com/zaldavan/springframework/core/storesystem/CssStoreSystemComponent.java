/*
 * Builds the configured store systems at start and registers each one under its configured name.
 * Configuration is read in order from CssStoreSystemAllProperties. The first store created becomes
 * the default, which is returned for a null name. stop() closes every registered store.
 */
package com.zaldavan.springframework.core.storesystem;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.storesystem.base.IStoreSystem;
import com.zaldavan.springframework.core.storesystem.impl.AbsStoreSystem;
import com.zaldavan.springframework.core.storesystem.impl.cos.CosStoreProperties;
import com.zaldavan.springframework.core.storesystem.impl.cos.CosStoreSystem;
import com.zaldavan.springframework.core.storesystem.impl.local.LocalFileSystem;
import com.zaldavan.springframework.core.storesystem.impl.local.LocalStoreProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component(CssStoreSystemComponent.NAME)
@EnableConfigurationProperties(CssStoreSystemAllProperties.class)
public class CssStoreSystemComponent extends AbsCssComponent {

	private static final CssLogger log = CssLogger.getLogger(CssStoreSystemComponent.class);

	public static final String NAME = "CssStoreSystemComponent";

	@Autowired
	private CssStoreSystemAllProperties allProperties;

	/**
	 * Filled only by start(), and each key is a configuration entry name.
	 */
	private Map<String, IStoreSystem> storeSystems = new ConcurrentHashMap<>();

	/**
	 * Set to the first store built in configuration order, and stays null when nothing is
	 * configured.
	 */
	private IStoreSystem defaultStoreSystem;

	/**
	 * A null name selects the default store. An unknown name returns null.
	 */
	public IStoreSystem getStoreSystem(String storeSystemName) {
		if (storeSystemName == null) {
			return this.defaultStoreSystem;
		}
		return this.storeSystems.get(storeSystemName);
	}

	@Override
	public void start() {
		// Without injected or non-empty properties, no store is registered and the method returns
		// before the "Started" log line.
		if (allProperties == null || allProperties.getStoreSystem().isEmpty()) {
			return;
		}
		allProperties.getStoreSystem().forEach((name, typesProps) -> {
			IStoreSystem ss = null;
			// If an entry has both local and cos settings, local wins. If it has neither, ss stays
			// null and nothing is registered.
			if (typesProps.getLocal() != null) {
				LocalStoreProperties props = typesProps.getLocal();
				// The map key is copied into the properties, so each store's getName() matches its
				// registry key.
				props.setName(name);
				ss = new LocalFileSystem(props);
				storeSystems.put(name, ss);
				log.info("注册Local类型存储组件" + name);
			} else if (typesProps.getCos() != null) {
				CosStoreProperties props = typesProps.getCos();
				props.setName(name);
				ss = new CosStoreSystem(props);
				storeSystems.put(name, ss);
				log.info("注册Cos类型存储组件" + name);
			}
			// Example: entries a (cos) then b (local) make a the default. An entry with no type
			// leaves ss null here, so the next valid entry can still become the default.
			if (this.defaultStoreSystem == null) {
				this.defaultStoreSystem = ss;
			}
		});
		log.info("StoreSystem Component Started");
	}

	@Override
	public void stop() {
		// Relies on the started flag from the base class, so a component that never started closes
		// nothing.
		if (!this.isStarted()) {
			return;
		}
		// The cast assumes every registered store extends AbsStoreSystem, which holds for both
		// types built in start().
		storeSystems.forEach((name, ss) -> ((AbsStoreSystem) ss).close());
		log.info("StoreSystem Component Stoped");
	}

	@Override
	public String getName() {
		return NAME;
	}
}
