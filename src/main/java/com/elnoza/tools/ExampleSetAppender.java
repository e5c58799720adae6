package com.elnoza.tools;

import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.util.Iterator;
import java.util.List;

/**
 * Appends example sets of the same attributes into one new example set.
 */
public class ExampleSetAppender {

	/**
	 * The rows of all sets in order, with the attributes and roles of the first set.
	 *
	 * @throws UserError
	 *             if there is no set to append
	 */
	public static ExampleSet merge(List<ExampleSet> exampleSets, Operator operator) throws UserError {
		if (exampleSets.isEmpty()) {
			throw new UserError(operator, "toolkit.merge.no_example_sets");
		}
		ExampleSet first = exampleSets.get(0);
		ExampleSetCreator creator = new ExampleSetCreator(first);
		for (ExampleSet exampleSet : exampleSets) {
			creator.setRowsByExampleSet(exampleSet);
		}
		ExampleSet merged = creator.finish();
		Iterator<AttributeRole> specialRoles = first.getAttributes().specialAttributes();
		while (specialRoles.hasNext()) {
			AttributeRole role = specialRoles.next();
			merged.getAttributes().setSpecialAttribute(merged.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
		}
		return merged;
	}
}
