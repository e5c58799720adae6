/*
 * Clears a CachingOperator's cache entry from its configuration button. The listener is treated as
 * that operator, and the key is built as CachingOperator.doWork builds it, from the cache name (or
 * the operator name when unset) and the dependency list, before CacheManager removes it.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.UndefinedParameterError;

public class ClearCacheWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 4774333804247004553L;

	@Override
	public String getI18NKey() {
		return "clear_cache";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {

		try {
			Operator cachingOperator = (Operator) listener;
			String cacheName = cachingOperator.getName();
			if (cachingOperator.isParameterSet(CachingOperator.PARAMETER_CACHE_NAME)) {
				cacheName = cachingOperator.getParameterAsString(CachingOperator.PARAMETER_CACHE_NAME);
			}
			CacheEntryKey key = new CacheEntryKey(cachingOperator, cacheName, ParameterTypeEnumeration.transformString2Enumeration(cachingOperator
					.getParameterAsString(CachingOperator.PARAMETER_CACHE_DEPENDENCIES)));
			CacheManager.remove(key);
		} catch (UndefinedParameterError e) {
			// An undefined parameter ends the call with nothing removed and no error shown.
			return;
		}

	}
}
