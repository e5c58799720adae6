package com.elnoza.tools;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.utils.ExampleSets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies example sets into tables of their own.
 */
public class ExampleSetMaterializer {

	/**
	 * A copy of the example set in a new table that holds only its rows and attributes. The roles
	 * and annotations are kept; nominal attributes share their mappings with the original.
	 */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet) {
		List<AttributeRole> roles = new ArrayList<>();
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<AttributeRole> iterator = exampleSet.getAttributes().allAttributeRoles(); iterator.hasNext();) {
			AttributeRole role = iterator.next();
			roles.add(role);
			attributes.add(AttributeFactory.createAttribute(role.getAttribute(), role.getAttribute().getName()));
		}
		GrowingExampleTable table = ExampleSets.createTableFrom(attributes);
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
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		return result;
	}
}
