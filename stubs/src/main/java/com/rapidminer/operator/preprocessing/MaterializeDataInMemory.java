// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.preprocessing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.MemoryExampleTable;

/**
 * The host's Materialize Data: copies an example set into a memory table of its own.
 */
public class MaterializeDataInMemory {

	/** A copy of the rows and attributes, with their roles, in a new memory table. */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet) {
		List<AttributeRole> roles = new ArrayList<>();
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<AttributeRole> iterator = exampleSet.getAttributes().allAttributeRoles(); iterator.hasNext();) {
			AttributeRole role = iterator.next();
			roles.add(role);
			attributes.add(AttributeFactory.createAttribute(role.getAttribute(), role.getAttribute().getName()));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (Example example : exampleSet) {
			double[] values = new double[roles.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = example.getValue(roles.get(i).getAttribute());
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		ExampleSet result = table.createExampleSet();
		for (AttributeRole role : roles) {
			if (role.isSpecial()) {
				result.getAttributes().setSpecialAttribute(result.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
			}
		}
		return result;
	}
}
