// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.io.Serializable;

/**
 * A number known exactly, at least, at most, or not at all.
 */
public class MDInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer number;
	private SetRelation relation;

	public MDInteger() {
		this.number = 0;
		this.relation = SetRelation.UNKNOWN;
	}

	public MDInteger(int number) {
		this.number = number;
		this.relation = SetRelation.EQUAL;
	}

	public Integer getNumber() {
		return number;
	}

	/** The number grows by an unknown amount, so it is now only a lower bound. */
	public void increaseByUnknownAmount() {
		relation = relation == SetRelation.UNKNOWN ? SetRelation.UNKNOWN : SetRelation.SUPERSET;
	}

	/** The number shrinks by an unknown amount, so it is now only an upper bound. */
	public void reduceByUnknownAmount() {
		relation = relation == SetRelation.UNKNOWN ? SetRelation.UNKNOWN : SetRelation.SUBSET;
	}

	/** Whether the number is at most the value; a lower bound above the value also answers NO. */
	public MetaDataInfo isAtMost(int value) {
		if (relation == SetRelation.EQUAL) {
			return number <= value ? MetaDataInfo.YES : MetaDataInfo.NO;
		}
		return relation == SetRelation.SUPERSET && number > value ? MetaDataInfo.NO : MetaDataInfo.UNKNOWN;
	}

	public void add(int amount) {
		number += amount;
	}

	public MDInteger copy() {
		MDInteger copy = new MDInteger();
		copy.number = number;
		copy.relation = relation;
		return copy;
	}

	@Override
	public String toString() {
		return relation == SetRelation.UNKNOWN ? "?" : (relation == SetRelation.SUPERSET ? "\u2265 " : relation == SetRelation.SUBSET ? "\u2264 " : "") + number;
	}
}
