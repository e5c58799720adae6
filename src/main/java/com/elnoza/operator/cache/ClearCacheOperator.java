/*
 * Removes one cache entry, chosen by cache name, caching process and dependency names, then
 * forwards all inputs unchanged through the "through" port pairs. The process location comes from
 * caching_process or, when that is unset, from the running process. The key is built in the same
 * shape RetrieveCacheOperator uses, so for the same settings both address the same entry. A run
 * needs a valid license.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.RapidMiner;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.util.List;

/**
 * @see com.elnoza.cache
 */
public class ClearCacheOperator extends LicensedOperator {

	public static final String PARAMETER_CACHE_NAME = "cache_name";
	public static final String PARAMETER_CACHING_PROCESS = "caching_process";
	public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";

	/**
	 * Pairs each input port with an output port so data passes through unchanged.
	 */
	private PortPairExtender extender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

	public ClearCacheOperator(OperatorDescription description) {
		super(description);

		// make inputs pass though
		extender.start();
		getTransformer().addRule(extender.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		// Unlike CachingOperator, an unlicensed run fails outright instead of running with limits.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		// check if the cache name is set
		String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
		if (cacheName == null || cacheName.isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_CACHE_NAME });
		}

		// check the name of the caching location
		String cachingProcessName = getParameterAsString(PARAMETER_CACHING_PROCESS);
		RepositoryLocation location = null;
		// A null value means the entry belongs to the process running this operator; otherwise the
		// selected repository location is used.
		if (cachingProcessName == null) {
			location = getProcess().getRepositoryLocation();
		} else {
			location = getParameterAsRepositoryLocation(PARAMETER_CACHING_PROCESS);
		}

		try {
			// Outside app-server mode a null location still yields a key; on an app server it
			// stops the run.
			if (location != null) {
				// fails if the entry may not be accessed
				location.locateEntry();
			} else if (RapidMiner.getExecutionMode() == RapidMiner.ExecutionMode.APPSERVER) {
				throw new OperatorException("Could not access process in repository. Check Access Rights.");
			}

			// The key takes the running process's macro handler alongside the names listed in
			// cache_dependencies.
			CacheEntryKey key = new CacheEntryKey(location, getProcess().getMacroHandler(), cacheName, ParameterTypeEnumeration
					.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
			CacheManager.remove(key);
		} catch (RepositoryException e) {
			// A repository error during lookup or removal becomes a rights error naming the
			// absolute location.
			throw new UserError(this, e, "toolkit.no_user_rights_on_cache_entry", location.getAbsoluteLocation());
		}

		// Inputs are passed on only after removal succeeded, since each error above leaves the
		// method first.
		extender.passDataThrough();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// caching_process is optional, so leaving it empty clears this process's own cache;
		// cache_name is required here, with no fallback to an operator name.
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_CACHING_PROCESS,
				"Select the process that generated the cache entry you want to clear. You may select nothing to clear the cache of this process.", true, false, true));
		types.add(new ParameterTypeString(PARAMETER_CACHE_NAME,
				"The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.", false, false));

		types.add(new ParameterTypeEnumeration(PARAMETER_CACHE_DEPENDENCIES,
				"If the cache should depend on changing values of macros/process variables, you can add their names to this list. Cache will then be specific to these values. Can be used for making user or query specific caches in Web Apps.",
				new ParameterTypeString(PARAMETER_CACHE_DEPENDENCIES, "The name of the macro/process variable that this cache should be sensitive to.")));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
