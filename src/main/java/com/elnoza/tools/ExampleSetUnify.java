package com.elnoza.tools;

import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Appends example sets whose attributes may differ into one new example set.
 */
public class ExampleSetUnify {

	/**
	 * The rows of all sets in order, with every attribute any set has, by name and in the order
	 * they first appear, with that first appearance's type and role. A row of a set without an
	 * attribute is missing there.
	 *
	 * @param operator
	 *            the operator the error is reported for, may be null
	 * @throws UserError
	 *             if there is no set to append
	 */
	public static ExampleSet unifyExampleSets(List<ExampleSet> exampleSets, Operator operator) throws UserError {
		if (exampleSets.isEmpty()) {
			throw new UserError(operator, "toolkit.merge.no_example_sets");
		}
		Map<String, AttributeRole> roles = new LinkedHashMap<>();
		for (ExampleSet exampleSet : exampleSets) {
			for (Iterator<AttributeRole> iterator = exampleSet.getAttributes().allAttributeRoles(); iterator.hasNext();) {
				AttributeRole role = iterator.next();
				roles.putIfAbsent(role.getAttribute().getName(), role);
			}
		}
		String[] names = roles.keySet().toArray(new String[0]);
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			types[i] = roles.get(names[i]).getAttribute().getValueType();
		}
		ExampleSetCreator creator = new ExampleSetCreator(names, types, false);
		for (ExampleSet exampleSet : exampleSets) {
			creator.setRowsByExampleSet(exampleSet);
		}
		ExampleSet unified = creator.finish();
		for (AttributeRole role : roles.values()) {
			if (role.isSpecial()) {
				unified.getAttributes().setSpecialAttribute(unified.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
			}
		}
		return unified;
	}
}
