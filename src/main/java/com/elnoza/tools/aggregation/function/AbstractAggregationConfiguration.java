/*
 * Holds the settings one aggregation needs. A subclass constructor fixes the description:
 * aggregation class, display name and supported attribute kinds. init sets the per-use settings
 * once: source attribute, bounds and ignore-missings flag. Getters for the per-use settings throw
 * IllegalStateException until init has run.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.AbstractState;
import com.rapidminer.example.Attribute;

public abstract class AbstractAggregationConfiguration {

	private final Class<? extends AbstractAggregation<? extends AbstractState<?>>> clazz;
	private final String name;
	private final boolean supportsNumericalAttributes;
	private final boolean supportsNominalAttributes;

	private boolean isInit;
	private String targetAttributeName;
	private Attribute sourceAttribute;
	private String sourceAttributeName;
	/**
	 * init does not set aggregationStepSize; AbstractAggregation divides by it, so it must be
	 * assigned a non-zero value before an aggregation is built.
	 */
	public int aggregationStepSize, lowerBound, upperBound;
	private boolean ignoreMissings;

	public AbstractAggregation<? extends AbstractState> instance;

	public AbstractAggregationConfiguration(final Class<? extends AbstractAggregation<? extends AbstractState<?>>> clazz, final String name,
			final boolean supportsNumericalAttributes, final boolean supportsNominalAttributes) {
		this.clazz = clazz;
		this.name = name;
		this.supportsNumericalAttributes = supportsNumericalAttributes;
		this.supportsNominalAttributes = supportsNominalAttributes;
	}

	public void init(final Attribute sourceAttribute, final String sourceAttributeName, final int lowerBound, final int upperBound,
			final boolean ignoreMissings) {
		// Only the first call takes effect; later calls with other values are silently ignored.
		if (!isInit) {
			isInit = true;
			this.sourceAttribute = sourceAttribute;
			this.sourceAttributeName = sourceAttributeName;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.ignoreMissings = ignoreMissings;
		}
	}

	public Class<? extends AbstractAggregation<? extends AbstractState<?>>> getAggregationClass() {
		return clazz;
	}

	public String getAggregationName() {
		return name;
	}

	public boolean supportsNumericalAttributes() {
		return supportsNumericalAttributes;
	}

	public boolean supportsNominalAttributes() {
		return supportsNominalAttributes;
	}

	/**
	 * The result type follows the source attribute's value type unless a subclass overrides this.
	 */
	public int getTargetAttributeValueType() {
		if (isInit) {
			return sourceAttribute.getValueType();
		} else
			throw new IllegalStateException("MetaData was not init.");
	}

	/**
	 * setTargetAttributeName sets this value separately, so it stays null after init until that
	 * call, and the setter itself needs no init.
	 */
	public String getTargetAttributeName() {
		if (isInit) {
			return targetAttributeName;
		} else
			throw new IllegalStateException("MetaData was not init.");
	}

	public void setTargetAttributeName(final String name) {
		targetAttributeName = name;
	}

	public Attribute getSourceAttribute() {
		if (isInit) {
			return sourceAttribute;
		} else
			throw new IllegalStateException("MetaData was not init.");
	}

	public String getSourceAttributeName() {
		if (isInit) {
			return sourceAttributeName;
		} else
			throw new IllegalStateException("MetaData was not init.");
	}
	
	public boolean getIgnoreMissings() {
		if (isInit) {
			return ignoreMissings;
		} else
			throw new IllegalStateException("MetaData was not init.");
	}

}
