/*
 * Checks that two port inputs are equal and fails the process with a UserError otherwise. doWork
 * pairs up the inputs (element by element when both are collections) and hands each pair to
 * compareSingleObjects. Example sets are compared by header and then cell by cell. Any other
 * objects must share a class; models are first checked on their training headers. The objects are
 * then stripped of history, annotations and source and compared byte for byte in serialized form.
 */
package com.elnoza.operator.assertions;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.learner.meta.MetaModel;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.IOObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.lang.SerializationUtils;

/**
 *
 * Compare two objects with each other.
 *
 *
 */
public class AssertEqualityOperator extends LicensedOperator {

	public AssertEqualityOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * Both ports accept any IOObject, so type checks happen at run time in compareSingleObjects.
	 */
	private InputPort inputA = getInputPorts().createPort("object", IOObject.class);
	private InputPort inputB = getInputPorts().createPort("compare to object", IOObject.class);


	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Without a license the operator refuses to run rather than producing a partial
		// comparison.
		if (!isLicensed)
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		IOObject objectA = inputA.getData(IOObject.class);
		IOObject objectB = inputB.getData(IOObject.class);

		// if both of them are collections compare each object with another from the both collections
		if (objectA instanceof IOObjectCollection && objectB instanceof IOObjectCollection) {
			IOObjectCollection<?> objectCollectionA = ((IOObjectCollection<?>) objectA);
			IOObjectCollection<?> objectCollectionB = ((IOObjectCollection<?>) objectB);
			// Nested collections are flattened, so two collections match only if their leaves pair
			// up in the same order, whatever their grouping.
			Iterator<IOObject> iteratorA = objectCollectionA.getObjectsRecursive().iterator();
			Iterator<IOObject> iteratorB = objectCollectionB.getObjectsRecursive().iterator();
				while (iteratorA.hasNext()) {
					if (!iteratorB.hasNext())
						throw new UserError(this, "toolkit.objects_not_equal");
					compareSingleObjects(iteratorA.next(), iteratorB.next());
				}
				// A leftover element in B means B has more leaves than A, which is also a
				// mismatch.
				if (iteratorB.hasNext())
					throw new UserError(this, "toolkit.objects_not_equal");
		} else {
			compareSingleObjects(objectA, objectB);
		}
	}

	private void compareSingleObjects(IOObject objectA, IOObject objectB) throws UserError {
		if (objectA instanceof ExampleSet && objectB instanceof ExampleSet) {
			compareExampleSets(objectA, objectB);
		} else {
			// check if also same class
			if (!objectA.getClass().equals(objectB.getClass())) {
				throw new UserError(this, "toolkit.objects_not_same_class");
			}
			// Processing history, annotations and source are removed so that objects built along
			// different paths can still produce equal bytes.
			clearIOObject(objectA);
			clearIOObject(objectB);

			// fill meta data if not already done
			MetaData.forIOObject(objectA);
			MetaData.forIOObject(objectB);
			if (objectA instanceof Model && objectB instanceof Model) {
				// Models must have training headers with the same attribute names and value types
				// in the same order; afterwards compareModels clears those headers before the byte
				// comparison.
				compareModels(objectA, objectB);
			}
			// For meta models each inner model is paired in turn and header-checked the same way.
			if (objectA instanceof MetaModel && objectB instanceof MetaModel) {
				MetaModel objectAModel = (MetaModel) objectA;
				MetaModel objectBModel = (MetaModel) objectB;
				Iterator<? extends Model> iteratorA = objectAModel.getModels().iterator();
				Iterator<? extends Model> iteratorB = objectBModel.getModels().iterator();
				while (iteratorA.hasNext()) {
					if (!iteratorB.hasNext())
						throw new UserError(this, "toolkit.objects_not_equal");
					compareModels(iteratorA.next(), iteratorB.next());
				}
			}
			IOObjectSerializer serializer = IOObjectSerializer.getInstance();
			ByteArrayOutputStream outA = new ByteArrayOutputStream();
			ByteArrayOutputStream outB = new ByteArrayOutputStream();
			try {
				// Copies are written and read back with the platform serializer, then written
				// again with Java serialization. Equality is judged only on those final bytes: a
				// differing length or any differing byte fails.
				serializer.serialize(outA, objectA.copy());
				serializer.serialize(outB, objectB.copy());
				Serializable readA = (Serializable) serializer.deserialize(new ByteArrayInputStream(outA.toByteArray()));
				Serializable readB = (Serializable) serializer.deserialize(new ByteArrayInputStream(outB.toByteArray()));

				byte[] serializedObjectA = SerializationUtils.serialize(readA);
				byte[] serializedObjectB = SerializationUtils.serialize(readB);

				if (serializedObjectA.length != serializedObjectB.length) {
					throw new UserError(this, "toolkit.objects_not_equal");
				} else {
					for (int i = 0; i < serializedObjectA.length; i++) {
						if (serializedObjectA[i] != serializedObjectB[i]) {
							throw new UserError(this, "toolkit.objects_not_equal");
						} else {
							continue;
						}
					}
				}
			} catch (IOException e) {
				// An I/O failure during this round trip is reported as "could not be compared"
				// instead of "not equal", keeping the cause.
				throw new UserError(this, e, "toolkit.object_could_not_be_compared");
			}
		}
	}

	private void compareModels(IOObject objectA, IOObject objectB) throws UserError {
		Model objectAModel = (Model) objectA;
		Model objectBModel = (Model) objectB;
		try {
			// A header mismatch is rethrown under a training-data error key, passing on the inner
			// message as the detail.
			compareExampleSetHeaders(objectAModel.getTrainingHeader().getAttributes(), objectBModel.getTrainingHeader().getAttributes());
		} catch (UserError e) {
			throw new UserError(this, e, "toolkit.train_data_sets_are_not_equal", e.getMessage());
		}
		// Clearing the headers after the check keeps them out of the serialized bytes compared
		// later.
		clearModel(objectAModel);
		clearModel(objectBModel);
	}

	private void compareExampleSets(IOObject objectA, IOObject objectB) throws UserError {
		ExampleSet originalSet = (ExampleSet) objectA;
		ExampleSet comparingSet = (ExampleSet) objectB;
		//Check if the numbers of examples are the same
		if (originalSet.size() != comparingSet.size()) {
			throw new UserError(this, "toolkit.data_sets_are_not_equal_in_size");
		}
		Attributes originalAttributes = originalSet.getAttributes();
		Attributes comparingAttributes = comparingSet.getAttributes();
		//Check if the attribute headers are the same
		compareExampleSetHeaders(originalAttributes, comparingAttributes);
		// Rows are counted from 1 for the error message, so a difference in the third example
		// reports row 3.
		int row = 1;
		Iterator<Example> itOriginalExample = originalSet.iterator();
		Iterator<Example> itComparingExample = comparingSet.iterator();
		while (itOriginalExample.hasNext()) {
			Example originalExample = itOriginalExample.next();
			Example comparingExample = itComparingExample.next();
			originalAttributes = originalExample.getAttributes();
			Iterator<Attribute> iterator = originalAttributes.allAttributes();
			while (iterator.hasNext()) {
				Attribute attribute = iterator.next();
				if (attribute.isNominal()) {
					if (!originalExample.getValueAsString(attribute)
							.equals(comparingExample.getValueAsString(comparingAttributes.get(attribute.getName())))) {
						throw new UserError(this, "toolkit.data_sets_are_not_equal", attribute.getName(), row);
					}
				} else {
					double originalValue = originalExample.getValue(attribute);
					double compareValue = comparingExample.getValue(comparingAttributes.get(attribute.getName()));
					if (originalValue != compareValue) {
						// Two NaN values count as equal even though NaN != NaN. For example, NaN
						// and NaN pass, while NaN and 1.0 throw.
						if (!Double.isNaN(originalValue) || !Double.isNaN(compareValue)) {
							throw new UserError(this, "toolkit.data_sets_are_not_equal", attribute.getName(), row);
						}
					}
				}
			}
			row += 1;
		}
	}

	/**
	 * Headers match only if both have the same count and, position by position, the same name and
	 * value type. A count difference reuses the size error key.
	 */
	private void compareExampleSetHeaders(Attributes originalAttributes, Attributes comparingAttributes) throws UserError {
		if (originalAttributes.size() != comparingAttributes.size()) {
			throw new UserError(this, "toolkit.data_sets_are_not_equal_in_size");
		}
		Iterator<Attribute> itOriginal = originalAttributes.iterator();
		Iterator<Attribute> itComparing = comparingAttributes.iterator();
		while (itOriginal.hasNext()) {
			Attribute originalAttribute = itOriginal.next();
			Attribute comparingAttribute = itComparing.next();
			if (!(originalAttribute.getName().equals(comparingAttribute.getName()))) {
				throw new UserError(this, "toolkit.data_sets_are_not_equal_in_attributes");
			}
			if (originalAttribute.getValueType() != comparingAttribute.getValueType()) {
				throw new UserError(this, "toolkit.data_sets_are_not_equal_in_attributes");
			}
		}
	}

	/**
	 * Drops processing metadata and the regular attributes from the model's training header.
	 */
	private void clearModel(Model objectAModel) {
		clearIOObject(objectAModel.getTrainingHeader());
		objectAModel.getTrainingHeader().getAttributes().clearRegular();
		objectAModel.getTrainingHeader().getAttributes().clearRegular();
	}

	private void clearIOObject(IOObject objectA) {
		objectA.getProcessingHistory().clear();
		objectA.getAnnotations().clear();
		objectA.setSource(null);
		objectA.getUserData("");
	}

	@Override
	public ProductInformation getProductInformation() {
		// Tells the licensing base class which product this operator belongs to.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
