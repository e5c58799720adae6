/*
 * Reads a cache entry written by a caching operator, possibly in another process, and delivers its
 * stored objects to the generated output ports in order, while inputs pass through unchanged on
 * "through" ports. At design time a metadata rule resolves the same key and delivers the stored
 * metadata, registering port errors for a missing name, a missing process, a miss, missing rights
 * or a malformed location. doWork repeats the lookup with the real objects and drops entries past
 * the validity period. On a miss it fails or returns nothing, depending on throw_error_on_miss.
 * Runs need a valid license.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntry;
import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheEntryMetaData;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.RapidMiner;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPortExtender;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataError;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.util.Iterator;
import java.util.List;

/**
 * @see com.elnoza.cache
 */
public class RetrieveCacheOperator extends OrderedPortOperator {

	public static final String PARAMETER_CACHE_NAME = "cache_name";
	public static final String PARAMETER_CACHING_PROCESS = "caching_process";
	public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";
	public static final String PARAMETER_RESTRICT_VALIDITY = "restrict_validity";
	public static final String PARAMETER_VALIDITY_PERIOD = "validity_period";
	public static final String PARAMETER_THROW_ERROR_ON_MISS = "throw_error_on_miss";

	/**
	 * Generated outputs receive cached payload objects by position.
	 */
	private OutputPortExtender outputExtender = new OutputPortExtender("output", getOutputPorts());

	/**
	 * Through ports copy each input to a matching output, independent of the cache result.
	 */
	private OneToOneExtender extender = new OneToOneExtender("through", getInputPorts(), getOutputPorts());

	public RetrieveCacheOperator(OperatorDescription description) {
		super(description);
		extender.start();
		outputExtender.start();

		// deliver metadata of generated outputs
		getTransformer().addRule(new MDTransformationRule() {

			// Errors attach to the first managed output port only; with no managed ports, nothing
			// is registered.
			private void registerError(String key, Object... args) {
				// deliver error only to first port, the rest are just leftovers
				Iterator<OutputPort> iterator = outputExtender.getManagedPorts().iterator();
				if (iterator.hasNext()) {
					OutputPort port = iterator.next();
					MetaDataError error = new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, outputExtender.getManagedPorts().iterator().next(), key, args);
					port.addError(error);
				}

			}

			@Override
			public void transformMD() {

				try {

					// check the cache name
					String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
					// An empty name stops the metadata check before any repository access.
					if (cacheName == null || cacheName.isEmpty()) {
						registerError("cache_name_missing");
						return;
					}

					// check the name of the caching location
					String cachingProcessName = getParameterAsString(PARAMETER_CACHING_PROCESS);
					RepositoryLocation location = null;
					if (cachingProcessName == null) {
						location = getProcess().getRepositoryLocation();
					} else {
						// At design time a set caching_process is resolved against the parent
						// folder of the current process, so a relative name is read as a sibling
						// of this process; an unsaved process uses the name as given.
						RepositoryLocation parentLocation = getProcess().getRepositoryLocation();
						if (parentLocation != null) {
							location = new RepositoryLocation(parentLocation.parent(), cachingProcessName);
						} else {
							location = new RepositoryLocation(cachingProcessName);
						}
					}

					// check if the entry exists
					if (location != null) {
						Entry entry = location.locateEntry();
						// A missing process counts as a miss only when caching_process was given;
						// an unset parameter continues to the key lookup even when its own entry
						// is not found.
						if (entry == null && (cachingProcessName != null && cachingProcessName.length() != 0)) {
							if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
								registerError("cache_miss");
							}
							return;
						}
					}

					CacheEntryKey key = new CacheEntryKey(location, getProcess().getMacroHandler(), cacheName, ParameterTypeEnumeration
							.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
					// The design-time check delivers the entry's metadata, not its objects.
					CacheEntryMetaData cacheEntry = CacheManager.retrieveMetaData(key);

					// discard the cache entry if it is not valid anymore
					if (cacheEntry != null && getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY)
							&& cacheEntry.timestamp + getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
						// Same expiry test as at run time: timestamp 1000, validity_period 500 and
						// a clock of 1600 make this a miss.
						cacheEntry = null;
					}
					if (cacheEntry != null) {
						Iterator<OutputPort> portIterator = outputExtender.getManagedPorts().iterator();
						// Metadata slots go to output ports by position, mirroring the order in
						// which the caching operator stored its outputs.
						for (MetaData metadata : cacheEntry.payload) {
							if (portIterator.hasNext()) {
								portIterator.next().deliverMD(metadata);
							}
						}
					} else if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
						registerError("cache_miss");
					}

				} catch (RepositoryException e) {
					// Design-time repository and location failures become port errors rather than
					// exceptions.
					registerError("no_user_rights");
				} catch (UndefinedParameterError e) {
				} catch (MalformedRepositoryLocationException e) {
					registerError("illegal_repository_location", PARAMETER_CACHING_PROCESS);
				}
			}
		});

		// make inputs pass though
		getTransformer().addRule(extender.makePassThroughRule());

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		// An unlicensed run fails before any input is forwarded.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		// check the cache name
		String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
		if (cacheName == null || cacheName.isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_CACHE_NAME });
		}

		// check the name of the caching location
		String cachingProcessName = getParameterAsString(PARAMETER_CACHING_PROCESS);
		RepositoryLocation location = null;
		// Unlike the metadata rule, the run resolves caching_process through
		// getParameterAsRepositoryLocation.
		if (cachingProcessName == null) {
			location = getProcess().getRepositoryLocation();
		} else {
			location = getParameterAsRepositoryLocation(PARAMETER_CACHING_PROCESS);
		}

		try {
			if (location != null) {
				Entry entry = location.locateEntry();
				// Inputs are forwarded before returning on this miss.
				if (entry == null && (cachingProcessName != null && cachingProcessName.length() != 0)) {
					if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
						throw new UserError(this, "toolkit.cache_miss");
					}
					extender.passDataThrough();
					return;
				}
			} else if (RapidMiner.getExecutionMode() == RapidMiner.ExecutionMode.APPSERVER) {
				// On an app server a missing location stops the run; elsewhere the lookup proceeds
				// with a null location.
				throw new OperatorException("Could not access process in repository. Check Access Rights.");
			}

			CacheEntryKey key = new CacheEntryKey(location, getProcess().getMacroHandler(), cacheName, ParameterTypeEnumeration
					.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
			CacheEntry cacheEntry = CacheManager.retrieve(key);

			// discard the cache entry if it is not valid anymore
			if (cacheEntry != null && getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY)
					&& cacheEntry.timestamp + getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
				cacheEntry = null;
			}
			if (cacheEntry != null) {
				Iterator<OutputPort> portIterator = outputExtender.getManagedPorts().iterator();
				// Objects beyond the number of generated ports are dropped, and extra ports
				// receive nothing.
				for (IOObject object : cacheEntry.payload) {
					if (portIterator.hasNext()) {
						portIterator.next().deliver(object);
					}
				}
			} else if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
				// With throw_error_on_miss off, a miss or an expired entry leaves the generated
				// outputs empty while inputs still pass through below.
				throw new UserError(this, "toolkit.cache_miss");
			}
		} catch (RepositoryException e) {
			// A repository error during lookup becomes a rights error naming the absolute
			// location.
			throw new UserError(this, e, "toolkit.no_user_rights_on_cache_entry", location.getAbsoluteLocation());
		}

		// Runs after a hit or a silent miss, so the through outputs are filled in both cases.
		extender.passDataThrough();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeRepositoryLocation(PARAMETER_CACHING_PROCESS,
				"Select the process that generated the cache entry you want to clear. You may select nothing to retrieve from the cache of this process.", true, false, true));
		types.add(new ParameterTypeString(PARAMETER_CACHE_NAME,
				"The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.", false, false));
		types.add(new ParameterTypeEnumeration(PARAMETER_CACHE_DEPENDENCIES,
				"If the cache should depend on changing values of macros/process variables, you can add their names to this list. Cache will then be specific to these values. Can be used for making user or query specific caches in Web Apps.",
				new ParameterTypeString(PARAMETER_CACHE_DEPENDENCIES, "The name of the macro/process variable that this cache should be sensitive to.")));

		// restrict_validity defaults to false; validity_period (0 to Integer.MAX_VALUE
		// milliseconds, optional) is shown only while it is true.
		types.add(new ParameterTypeBoolean(PARAMETER_RESTRICT_VALIDITY,
				"If the cache content may outdate, you can restrict the validity here. This ensures that no outdated data will be delivered, but rather an error will be signaled or nothing returned..",
				false, false));
		ParameterType type = new ParameterTypeInt(PARAMETER_VALIDITY_PERIOD,
				"The number of miliseconds this cache remains valid after the results have been generated. Can be used to refresh the cache when queried after a given time.", 0,
				Integer.MAX_VALUE, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RESTRICT_VALIDITY, true, true));
		types.add(type);
		// throw_error_on_miss defaults to true, so a miss fails the run unless it is turned off.
		types.add(new ParameterTypeBoolean(PARAMETER_THROW_ERROR_ON_MISS, "Throw an error rather than return no result if the query results in a cache miss.", true, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
