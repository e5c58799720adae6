// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.util.Collections;
import java.util.Iterator;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeStatistics;
import com.rapidminer.example.Statistics;
import com.rapidminer.operator.Annotations;
import com.rapidminer.tools.Ontology;

/**
 * The attribute kept in an example table; the value type decides whether it has a nominal mapping.
 */
public class AbstractAttribute implements Attribute {

	private static final long serialVersionUID = 1L;

	private String name;
	private final int valueType;
	private int tableIndex = -1;
	private NominalMapping mapping;
	private AttributeStatistics statistics;
	private Annotations annotations = new Annotations();
	private String construction;

	/**
	 * Every nominal value type, binominal included, gets a PolynominalMapping here, which takes
	 * any number of values; the host instead gives binominal attributes a mapping that holds at
	 * most two values.
	 */
	public AbstractAttribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
		this.statistics = new AttributeStatistics(isNominal());
		if (isNominal()) {
			mapping = new PolynominalMapping();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getValueType() {
		return valueType;
	}

	@Override
	public int getTableIndex() {
		return tableIndex;
	}

	@Override
	public void setTableIndex(int index) {
		this.tableIndex = index;
	}

	@Override
	public double getValue(DataRow row) {
		return row.get(tableIndex, Double.NaN);
	}

	@Override
	public void setValue(DataRow row, double value) {
		row.set(tableIndex, value, Double.NaN);
	}

	@Override
	public NominalMapping getMapping() {
		if (mapping == null) {
			throw new UnsupportedOperationException("Attribute " + name + " is not nominal");
		}
		return mapping;
	}

	@Override
	public void setMapping(NominalMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	@Override
	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	@Override
	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	@Override
	public Iterator<Statistics> getAllStatistics() {
		return Collections.<Statistics> singletonList(statistics).iterator();
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	@Override
	public String getConstruction() {
		return construction;
	}

	@Override
	public void setConstruction(String construction) {
		this.construction = construction;
	}

	@Override
	public AbstractAttribute clone() {
		try {
			AbstractAttribute clone = (AbstractAttribute) super.clone();
			clone.statistics = statistics.clone();
			clone.annotations = new Annotations(annotations);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute other = (Attribute) o;
		return name.equals(other.getName()) && valueType == other.getValueType() && tableIndex == other.getTableIndex();
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ tableIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
