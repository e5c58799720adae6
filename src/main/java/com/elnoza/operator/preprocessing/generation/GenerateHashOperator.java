package com.elnoza.operator.preprocessing.generation;

import com.elnoza.tools.Base64Tools;
import com.elnoza.tools.expressions.HashFunction;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Hex;

/**
 * Generates a hash value from several attributes. The hash functions bundled with java have all a
 * defined output range, which means hash values could be reversed, in order for hash values to have
 * an effect, e.g., in relational database environment one should ensure that possible attribute
 * ranges are larger than the ranges of the hash function
 */
public class GenerateHashOperator extends AbstractExampleSetProcessing {

	/**
	 * Each name is passed to MessageDigest.getInstance. A name the running JVM does not provide
	 * fails at run time with an OperatorException.
	 */
	private static final String[] AVAILABLE_METHODS = new String[] { "MD2", "MD5", "SHA", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
	/**
	 * The BASE64 entry must stay at index 0, because apply treats 0 as base64 and any other index
	 * as hex.
	 */
	private static final String[] AVAILABLE_REPRESENTATIONS = new String[] { "BASE64", "HEX" };

	private static final String PARAMETER_REMOVE_HASHED_ATTRIBUTES = "remove_hashed_attributes";
	private static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
	private static final String PARAMETER_HASH_METHOD = "hash_method";
	private static final String PARAMETER_REPRESENTATION = "representation";

	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	/**
	 * Creates a new operator that can compute a hashValue for a list of attributes.
	 *
	 * @param description
	 *            the description of a {@link GenerateHashOperator}
	 */
	public GenerateHashOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		ExampleSetMetaData emd = metaData.clone();
		if (getParameterAsBoolean(PARAMETER_REMOVE_HASHED_ATTRIBUTES)) {

			// The selector returns separate metadata objects, so each one is looked up by name in
			// emd to remove the entry that emd actually holds.
			Collection<AttributeMetaData> selectedAttributes = subsetSelector.getMetaDataSubset(emd, false)
					.getAllAttributes();
			for (AttributeMetaData selectedAttribute : selectedAttributes) {
				emd.removeAttribute(emd.getAttributeByName(selectedAttribute.getName()));
			}
		}

		emd.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_ATTRIBUTE_NAME), Ontology.POLYNOMINAL));
		return emd;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		/**
		 * Index of the representation of the resulting hashed bytes: 0 is base64, otherwise hex
		 */
		int representation = getParameterAsInt(PARAMETER_REPRESENTATION);
		Attributes attributes = exampleSet.getAttributes();

		List<Attribute> hashAttributes = new ArrayList<Attribute>(subsetSelector.getAttributeSubset(exampleSet, false));
		/**
		 * Make sure the hashAttributes are always in the same order as otherwise calculating the
		 * hash of the same attributes might yield different results.
		 *
		 * Example: There are two (hashValue) attributes a and b. When calculating the hash we always
		 * want to result in the same result no matter if we run over a first, then b or the other way.
		 *
		 */
		Collections.sort(hashAttributes, new Comparator<Attribute>() {

			@Override
			public int compare(Attribute o1, Attribute o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		// This check runs before the result column is added, so a failed run leaves the data
		// unchanged.
		if (hashAttributes.isEmpty()) {
			throw new UserError(this, "toolkit.needs_at_least_one_selected_attribute", new Object[] { getName() });

		}
		Attribute resultAttribute = AttributeFactory.createAttribute(getParameterAsString(PARAMETER_ATTRIBUTE_NAME), Ontology.POLYNOMINAL);

		// The result is added after the selection is fixed, so it is never among the hashed
		// inputs.
		exampleSet.getExampleTable().addAttribute(resultAttribute);
		attributes.addRegular(resultAttribute);

		// One digest is reused for all examples. digest() resets it, so each example hashes only
		// its own values.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(getParameterAsString(PARAMETER_HASH_METHOD));
		} catch (NoSuchAlgorithmException e) {
			throw new OperatorException("toolkit.hash_method_unavailable", e, getParameterAsString(PARAMETER_HASH_METHOD));
		}

		for (Example example : exampleSet) {
			for (Attribute attribute : hashAttributes) {
				if (attribute.isNominal()) {
					// Nominal values are hashed as their UTF-8 bytes.
					digest.update(example.getValueAsString(attribute).getBytes(Charsets.UTF_8));
				} else {
					// Numbers are hashed by the bit pattern of the double, so 0.0 and -0.0 produce
					// different hashes.
					digest.update(HashFunction.longToByteArray(Double.doubleToLongBits(example.getValue(attribute))));
				}
			}
			// For SHA-256 (32 bytes), hex output is 64 characters.
			if (representation == 0) {
				// base64
				example.setValue(resultAttribute, Base64Tools.encode(digest.digest()));
			} else {
				example.setValue(resultAttribute, Hex.encodeHexString(digest.digest()));
			}

		}

		// Removal happens only after hashing, because the loop reads these attributes. Only the
		// view loses them.
		if (getParameterAsBoolean(PARAMETER_REMOVE_HASHED_ATTRIBUTES)) {
			for (Attribute attribute : hashAttributes) {
				attributes.remove(attribute);
			}
		}

		return exampleSet;
	}

	@Override
	public boolean writesIntoExistingData() {
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(subsetSelector.getParameterTypes());

		types.add(new ParameterTypeStringCategory(PARAMETER_HASH_METHOD,
				"The method to use for hashing. Different methods will create different lengths of hashs and different qualities.", AVAILABLE_METHODS,
				"SHA-256"));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The name of the new attribute containing the hashValue in Base64.", false));

		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_HASHED_ATTRIBUTES,
				"If checked, all attributes that have been hashed will be removed from the result.", false));

		// Defaults to index 0, BASE64.
		types.add(new ParameterTypeCategory(PARAMETER_REPRESENTATION, "The way how to represent the result, either in Base64 encoding or hex.",
				AVAILABLE_REPRESENTATIONS, 0));

		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}

		return types;
	}

}
