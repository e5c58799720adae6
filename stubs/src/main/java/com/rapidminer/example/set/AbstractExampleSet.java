// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.Statistics;
import com.rapidminer.operator.ResultObjectAdapter;

/**
 * The common part of example sets: iteration, cloning through the copy constructor, statistics
 * and a text form.
 */
public abstract class AbstractExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getExample(index++);
			}
		};
	}

	/** Clones through the subclass's copy constructor. */
	@Override
	public Object clone() {
		try {
			return getClass().getConstructor(getClass()).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot clone " + getClass().getName() + ": " + e, e);
		}
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void recalculateAllAttributeStatistics() {
		Iterator<Attribute> all = getAttributes().allAttributes();
		while (all.hasNext()) {
			recalculateAttributeStatistics(all.next());
		}
	}

	@Override
	public void recalculateAttributeStatistics(Attribute attribute) {
		Attribute weight = getAttributes().getWeight();
		Iterator<Statistics> statistics = attribute.getAllStatistics();
		while (statistics.hasNext()) {
			Statistics statistic = statistics.next();
			statistic.startCounting(attribute);
			for (Example example : this) {
				statistic.count(example.getValue(attribute), weight == null ? 1 : example.getValue(weight));
			}
		}
	}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName) {
		return getStatistics(attribute, statisticsName, null);
	}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter) {
		Iterator<Statistics> statistics = attribute.getAllStatistics();
		while (statistics.hasNext()) {
			Statistics statistic = statistics.next();
			if (statistic.handleStatistics(statisticsName)) {
				return statistic.getStatistics(attribute, statisticsName, statisticsParameter);
			}
		}
		return Double.NaN;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExampleSet && getAttributes().equals(((ExampleSet) o).getAttributes()) && size() == ((ExampleSet) o).size();
	}

	@Override
	public int hashCode() {
		return getAttributes().hashCode();
	}

	@Override
	public String toString() {
		return "ExampleSet: " + size() + " examples, " + getAttributes().size() + " regular attributes, " + getAttributes().specialSize()
				+ " special attributes";
	}
}
