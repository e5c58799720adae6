/*
 * Rebuilds an example set so that the nominal attributes picked by the subset selector get the
 * polynominal value type, while every other attribute role is carried over as it is. `apply` first
 * builds a new list of roles, then copies each example into an `ExampleSetCreator` built from that
 * list, and finally sets the special roles again on the finished set. `modifyMetaData` makes the
 * same type change on a clone of the incoming meta data, so that later operators see the result
 * before the process runs. Both methods read the same selector, whose parameters
 * `getParameterTypes` exposes.
 */
package com.elnoza.operator.preprocessing.transformation;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This operator transforms nominal values into values of polynominal type.
 *
 */
public class NominalToPolynominalOperator extends AbstractExampleSetProcessing {

	/**
	 * The same selector drives both the data path in `apply` and the meta data path in
	 * `modifyMetaData`, so the two always agree on which attributes are candidates.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	public NominalToPolynominalOperator(OperatorDescription description) {
		super(description);
	}

	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// The selector's parameters name the candidate attributes, but only the nominal ones among
		// them are retyped.
		Set<Attribute> transformSet = subsetSelector.getAttributeSubset(exampleSet, false);

		// copy meta data and type all nominal to polynominal
		List<AttributeRole> attributeRoleList = new LinkedList<AttributeRole>();
		Iterator<AttributeRole> roleIterator = exampleSet.getAttributes().allAttributeRoles();
		while (roleIterator.hasNext()) {
			AttributeRole role = roleIterator.next();
			if (role.getAttribute().isNominal() && transformSet.contains(role.getAttribute())) {
				// A fresh attribute with the same name but polynominal type replaces the old one,
				// while unselected or non-nominal roles are reused unchanged in the else branch.
				AttributeRole newRole = new AttributeRole(AttributeFactory.createAttribute(role.getAttribute().getName(), Ontology.POLYNOMINAL));
				// The special role name is kept on the new role so that the loop after `finish`
				// can restore it.
				newRole.setSpecial(role.getSpecialName());
				attributeRoleList.add(newRole);
			} else {
				attributeRoleList.add(role);
			}
		}
		ExampleSetCreator creator = new ExampleSetCreator(attributeRoleList);

		// append data
		for (Example example : exampleSet) {
			// Each source example becomes one row of the new set, and `commit` appends that row
			// before the next example is copied.
			creator.setValuesByExample(example);
			creator.commit();
		}

		// The creator builds regular attributes only, so the special roles are set again here.
		ExampleSet result = creator.finish();
		for (AttributeRole role : attributeRoleList) {
			if (role.isSpecial()) {
				// The attribute is looked up by name in the finished set and then given back the
				// special role name recorded in the role list.
				result.getAttributes().setSpecialAttribute(result.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
			}
		}
		return result;
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		// The clone keeps the incoming meta data unchanged, and only the copy is retyped.
		ExampleSetMetaData emd = metaData.clone();
		Collection<AttributeMetaData> selectedAttributes = subsetSelector.getMetaDataSubset(emd, false).getAllAttributes();
		for (AttributeMetaData selectedAttribute : selectedAttributes) {
			if (selectedAttribute.isNominal()) {
				// The attribute is fetched from the clone by name, so the type change lands on the
				// returned meta data.
				emd.getAttributeByName(selectedAttribute.getName()).setType(Ontology.POLYNOMINAL);
			}
		}
		return emd;
	}

	/**
	 * The result is always a newly created set, and the input's data is never altered.
	 */
	public boolean writesIntoExistingData() {
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(subsetSelector.getParameterTypes());
		return types;
	}

}
