/*
 * Gathers the in-range date values of the named attribute into a sorted set when constructed, then
 * hands them out through that set's iterator, so each time point appears once, in ascending order.
 */
package com.elnoza.operator.loops.time;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Iterates in ascending order over the distinct time points of a date attribute that lie between
 * from and until, both included. Missing values are left out.
 */
public class ExampleSetBasedTimepointIterator implements Iterator<ZonedDateTime> {

	private final Iterator<ZonedDateTime> timepoints;

	public ExampleSetBasedTimepointIterator(Operator operator, ExampleSet set, String attributeName, ZonedDateTime from, ZonedDateTime until)
			throws UserError {
		Attribute attribute = set.getAttributes().get(attributeName);
		if (attribute == null) {
			throw new UserError(operator, "toolkit.attribute_not_found", attributeName);
		}
		TreeSet<ZonedDateTime> sorted = new TreeSet<>();
		for (Example example : set) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value)) {
				// Every point gets the zone of from, so the TreeSet, whose comparison also looks
				// at zones, treats equal instants as one entry.
				ZonedDateTime timepoint = Instant.ofEpochMilli((long) value).atZone(from.getZone());
				// Both bounds are kept: a value equal to from or until passes.
				if (!timepoint.isBefore(from) && !timepoint.isAfter(until)) {
					sorted.add(timepoint);
				}
			}
		}
		timepoints = sorted.iterator();
	}

	@Override
	public boolean hasNext() {
		return timepoints.hasNext();
	}

	@Override
	public ZonedDateTime next() {
		return timepoints.next();
	}
}
