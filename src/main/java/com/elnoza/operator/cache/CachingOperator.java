/*
 * Runs a subprocess and keeps its outputs in a shared cache, so a later run with the same key and
 * an unchanged operator configuration delivers the stored objects instead of executing the
 * subprocess. Inputs flow through inputExtender into the subprocess, and results leave through
 * outputExtender. doWork hashes this operator's XML, builds a CacheEntryKey from the cache name
 * and dependency list, and asks CacheManager for a compatible, still-valid entry. On a miss it
 * executes the subprocess and stores the outputs, then delivers the entry's payload to the output
 * ports in port order. Without the toolkit license, metadata checks flag setups with more than one
 * connected output.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntry;
import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.PortPairExtender.PortPair;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * @see com.elnoza.cache
 */
public class CachingOperator extends LicensedOperatorChain {

	public static final String PARAMETER_CACHE_NAME = "cache_name";
	public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";
	public static final String PARAMETER_RESTRICT_VALIDITY = "restrict_validity";
	public static final String PARAMETER_VALIDITY_PERIOD = "validity_period";

	/**
	 * Pairs each outer input port with an inner source of the subprocess, so inputs reach the
	 * subprocess only when passDataThrough is called on a cache miss.
	 */
	private PortPairExtender inputExtender = new PortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources());
	/**
	 * Pairs each inner sink with an outer output port; the order of these pairs fixes which
	 * payload slot goes to which output, both when storing and when delivering.
	 */
	private PortPairExtender outputExtender = new PortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public CachingOperator(OperatorDescription description) {
		super(description, "Cached Process");

		inputExtender.start();
		outputExtender.start();

		// make inputs pass though
		getTransformer().addRule(inputExtender.makePassThroughRule());

		// add the sublevel to the chain of subprocessed transformation rules
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

		// add generated outputs to outputs
		getTransformer().addRule(outputExtender.makePassThroughRule());

		// Without a valid toolkit license, this extra rule counts connected inner sinks and, at
		// two or more, marks every managed pair, connected or not, on both of its ports; for
		// example three pairs with two connected give six errors.
		if (!LicenseManager.isLicenseValid("rmx_toolkit")) {
			getTransformer().addRule(new MDTransformationRule() {

				@Override
				public void transformMD() {
					int numberOfConnected = 0;
					for (PortPair pair : outputExtender.getManagedPairs()) {
						if (pair.getInputPort().isConnected()) {
							numberOfConnected++;
						}
					}
					if (numberOfConnected > 1) {
						for (PortPair pair : outputExtender.getManagedPairs()) {
							pair.getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, pair.getInputPort(), "toolkit.license_exceeded_cache_size", new Object[] {}));
							pair.getOutputPort().addError(
									new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, pair.getInputPort(), "toolkit.license_exceeded_cache_size", new Object[] {}));
						}
					}
				}
			});
		}

	}

	@Override
	public void doWork(boolean licenseValid) throws OperatorException {
		// check if the cache name is set
		String cacheName = getName();
		// An unset cache_name falls back to the operator's own name.
		if (isParameterSet(PARAMETER_CACHE_NAME)) {
			cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
		}

		// Error 205 names cache_name when no usable name results.
		if (cacheName == null || cacheName.isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_CACHE_NAME });
		}

		// calculate cacheKey, check if cache exists, if not create entry
		// calculate the generation hash
		int generationHash = 0;
		// The hash is taken over the XML of a clone with both breakpoints cleared, so toggling a
		// breakpoint does not change it, while other changes in the serialized operator do; the
		// hash is stored with each entry and passed to checkCompatibility on lookup.
		try {
			Operator clone = cloneOperator("", false);
			clone.setBreakpoint(Operator.BREAKPOINT_AFTER, false);
			clone.setBreakpoint(Operator.BREAKPOINT_BEFORE, false);
			String operatorXML = clone.getXML(true, true);
			generationHash = operatorXML.hashCode();
		} catch (Exception e) {
			// Any failure while cloning or serializing falls back to a hash of 0.
			generationHash = 0;
		}

		// The key combines this operator, the resolved cache name and the names listed in
		// cache_dependencies, parsed from the parameter's enumeration string.
		CacheEntryKey key = new CacheEntryKey(this, cacheName, ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
		CacheEntry cacheEntry = null;
		// only use the cached entry if it was generated by a compatible process
		if (CacheManager.checkCompatibility(key, generationHash)) {
			cacheEntry = CacheManager.retrieve(key);
		}
		// discard the cache entry if it is not valid anymore
		if (cacheEntry != null && getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY) && cacheEntry.timestamp + getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
			// Worked example: timestamp 1000, validity_period 500 and a clock of 1600 give 1500 <
			// 1600, so the entry is dropped and regenerated; at a clock of 1400 it would still be
			// served.
			cacheEntry = null;
		}

		// check number of return values
		int payloadSize = 0;
		// Only non-null payload objects count, so an entry with one real result and empty slots
		// for unconnected outputs counts as one.
		if (cacheEntry != null) {
			for (IOObject object : cacheEntry.payload) {
				if (object != null) {
					payloadSize++;
				}
			}
		}
		// create new cache entry if not existing
		if (cacheEntry == null || (!licenseValid && payloadSize > 1)) {

			// Reached on a miss, on an incompatible or expired entry, or when an unlicensed run
			// finds more than one stored result; inputs are handed to the subprocess only now.
			inputExtender.passDataThrough();

			getSubprocess(0).execute();

			// create the outputs list
			List<IOObject> results = new LinkedList<IOObject>();
			// One slot per managed pair in pair order, holding null when the inner sink received
			// nothing, so slot positions stay aligned with the output ports at delivery.
			for (PortPair pair : this.outputExtender.getManagedPairs()) {
				results.add(pair.getInputPort().getDataOrNull(IOObject.class));
			}

			cacheEntry = new CacheEntry(results);
			try {
				CacheManager.store(key, cacheEntry, generationHash);
			} catch (ArrayIndexOutOfBoundsException e) {
				// report a failed store as an object exceeding the maximum cache size
				throw new UserError(this, e, "toolkit.cache.object_exceeds_max_size", CacheManager.getMaximumCacheSize());
			}

		}

		// deliver the results
		Iterator<PortPair> portIterator = outputExtender.getManagedPairs().iterator();
		// Payload objects go to output ports by position; objects beyond the number of ports are
		// dropped, and ports beyond the payload receive nothing.
		for (IOObject object : cacheEntry.payload) {
			if (portIterator.hasNext()) {
				portIterator.next().getOutputPort().deliver(object);
			}
		}

		return;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// The third argument makes cache_name optional, which is what lets doWork fall back to the
		// operator name.
		types.add(new ParameterTypeString(PARAMETER_CACHE_NAME,
				"The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.", true, false));

		// A configuration button that hands this operator as listener to ClearCacheWizard, which
		// removes the entry for the current name and dependencies.
		ParameterType type = new ParameterTypeConfiguration(ClearCacheWizard.class, this);
		type.setDescription("Clears the cache.");
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_RESTRICT_VALIDITY,
				"If a cache needs to be refreshed after a certain time, you can check this parameter.", false, false));
		// validity_period ranges from 0 to Integer.MAX_VALUE milliseconds (about 24.8 days), is
		// expert and optional, and is shown only while restrict_validity is true.
		type = new ParameterTypeInt(PARAMETER_VALIDITY_PERIOD,
				"The number of miliseconds this cache remains valid after the results have been generated. Can be used to refresh the cache when queried after a given time.", 0, Integer.MAX_VALUE);
		type.setExpert(true);
		type.setOptional(true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RESTRICT_VALIDITY, true, true));
		types.add(type);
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
