package com.elnoza.objects;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.example.table.NominalMapping;
import com.rapidminer.example.table.PolynominalMapping;
import com.rapidminer.example.table.ViewAttribute;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.OperatorProgress;
import com.rapidminer.operator.preprocessing.PreprocessingModel;
import com.rapidminer.tools.Ontology;

import java.text.NumberFormat;
import java.util.Arrays;

/**
 * This is a Model for discretization operators.
 * 
 */
public class DiscretizationModel extends PreprocessingModel {

	/**
	 * Each constant picks which parts a range name has: the prefix, the 1-based range number, and
	 * the interval text.
	 */
	public static enum RangeNameSchema {
		NUMBER(false, true, false), NUMBERED(true, true, false), INTERVAL(false, false, true), NUMBERED_INTERVAL(false, true, true);

		private boolean includeName;
		private boolean includeNumber;
		private boolean includeInterval;

		private RangeNameSchema(boolean includeName, boolean includeNumber, boolean includeInterval) {
			this.includeInterval = includeInterval;
			this.includeName = includeName;
			this.includeNumber = includeNumber;
		}

		public boolean includesInterval() {
			return includeInterval;
		}

		/**
		 * Builds one range name. Infinite ends are always printed open. With NUMBERED_INTERVAL,
		 * number 2, limits 1 and 2, includeUpperLimit true and a format printing plain integers,
		 * the result is "2: ]1;2]". With includeUpperLimit false it is "2: [1;2[".
		 */
		public String getRangeName(String name, NumberFormat numberFormat, int number, double lowerLimit, double upperLimit, boolean includeUpperLimit) {
			StringBuilder builder = new StringBuilder();
			if (includeName) {
				builder.append(name);
			}
			if (includeNumber) {
				builder.append(number);
				if (includeInterval) {
					builder.append(": ");
				}
			}
			if (includeInterval) {
				if (includeUpperLimit) {
					builder.append("]");
					builder.append(numberFormat.format(lowerLimit));
					builder.append(";");
					builder.append(numberFormat.format(upperLimit));
					// An infinite upper limit cannot be included, so it is printed open.
					if (Double.isInfinite(upperLimit)) {
						builder.append("[");
					} else {
						builder.append("]");
					}
				} else {
					// An infinite lower limit is printed open even though lower limits are
					// otherwise inclusive here.
					if (Double.isInfinite(lowerLimit)) {
						builder.append("]");
					} else {
						builder.append("[");
					}
					builder.append(numberFormat.format(lowerLimit));
					builder.append(";");
					builder.append(numberFormat.format(upperLimit));
					builder.append("[");
				}
			}
			return builder.toString();
		}
	}

	private static final long serialVersionUID = 8238561093115224050L;

	private double[][] rangeLimits;

	private RangeNameSchema rangeNameSchema;

	private boolean includeUpperLimit;

	private String[] attributeNames;

	private String rangeNamePrefix;

	private NumberFormat numberFormat;

	/**
	 * This model is used by discretization operators.
	 * 
	 * @param exampleSet
	 *            the exampleSet
	 * @param ranges
	 *            this two-dimensional array contains the limits of the ranges.
	 *            The first index corresponds to the order of attribute names, the second
	 *            one to the order of ranges (smallest to highest).
	 * @param rangeNameSchema
	 *            The RangeNameSchema used to create the range names
	 * @param numberFormat
	 *            The {@link NumberFormat} used create the range names
	 * @param includeUpperLimit
	 *            {@code true} if the upper limit in the range is inclusive
	 * @param attributeNames
	 *            The names of the attributes that are discretized
	 * @param rangeNamePrefix
	 *            An optional prefix when creating range names
	 */
	public DiscretizationModel(ExampleSet exampleSet, double[][] ranges, RangeNameSchema rangeNameSchema, NumberFormat numberFormat, boolean includeUpperLimit, String[] attributeNames,
			String rangeNamePrefix) {
		super(exampleSet);
		this.rangeLimits = ranges;
		this.rangeNameSchema = rangeNameSchema;
		this.includeUpperLimit = includeUpperLimit;
		this.attributeNames = attributeNames;
		this.rangeNamePrefix = rangeNamePrefix;
		this.numberFormat = numberFormat;
	}

	@Override
	protected boolean needsRemapping() {
		return false;
	}

	/** This method applies the discretization scheme on the data set. */
	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		OperatorProgress progress = null;
		if (getShowProgress() && getOperator() != null && getOperator().getProgress() != null) {
			progress = getOperator().getProgress();
			// Total is 1.2 times the example count: a 0.2 share for building mappings, then one
			// unit per example. For 1000 examples the total is 1200, and the example loop starts
			// at 200.
			progress.setTotal((int) (exampleSet.size() * 1.2d));
			progress.setCompleted(0);
		}

		int numberOfAttributes = attributeNames.length;
		Attribute[] oldAttributes = new Attribute[numberOfAttributes];
		Attribute[] newAttributes = new Attribute[numberOfAttributes];
		boolean[] ignoreAttribute = new boolean[numberOfAttributes];
		String[] attributeRole = new String[numberOfAttributes];
		ExampleTable table = exampleSet.getExampleTable();
		Attributes attributes = exampleSet.getAttributes();

		int i = 0;
		for (String attributeName : attributeNames) {

			Attribute attribute = attributes.get(attributeName);
			// Missing or non-numerical attributes are flagged and left unchanged. Their slots stay
			// null in the arrays below.
			if (attribute != null && attribute.isNumerical()) {
				Attribute newAttribute = AttributeFactory.createAttribute(Ontology.NOMINAL);
				table.addAttribute(newAttribute);
				attributes.addRegular(newAttribute);
				oldAttributes[i] = attribute;
				newAttributes[i] = newAttribute;
				// The role is read now so it can be moved to the nominal attribute once the old
				// one is removed.
				attributeRole[i] = attributes.getRole(attribute).getSpecialName();
			} else {
				ignoreAttribute[i] = true;
			}
			i++;
		}

		// create mapping table values to indices
		int[][] rangeNameValueIndices = new int[numberOfAttributes][];
		for (i = 0; i < numberOfAttributes; i++) {
			if (!ignoreAttribute[i]) {
				// Slot j holds the mapping index of the name for the range between limits j and
				// j+1. n limits give n-1 ranges.
				rangeNameValueIndices[i] = new int[rangeLimits[i].length + 1];
				for (int j = 0; j < rangeLimits[i].length - 1; j++) {
					rangeNameValueIndices[i][j] = newAttributes[i].getMapping().mapString(
							rangeNameSchema.getRangeName(rangeNamePrefix, numberFormat, j + 1, rangeLimits[i][j], rangeLimits[i][j + 1], includeUpperLimit));
				}
			}

			// update progress
			if (progress != null) {
				// Fills the 0.2 share in proportion to the attributes processed.
				progress.setCompleted((int) (((double) i / (double) numberOfAttributes) * 0.2d * (double) exampleSet.size()));
			}
		}

		// apply range scheme
		double progressBase = 0.2d * exampleSet.size();
		int exampleIndex = 0;
		for (Example example : exampleSet) {
			for (i = 0; i < numberOfAttributes; i++) {
				if (!ignoreAttribute[i]) {
					double value = example.getValue(oldAttributes[i]);
					// The limits must be sorted ascending for binarySearch. A NaN value sorts
					// after every limit, so it lands past the end and becomes missing.
					int rangeNameIndex = Arrays.binarySearch(rangeLimits[i], value);
					if (rangeNameIndex < 0) {
						// Insertion point k means the value lies strictly between limits k-1 and
						// k, which is range k-1. Points 0 and length fall outside all ranges.
						rangeNameIndex = -(rangeNameIndex + 1);
						if (rangeNameIndex == 0 || rangeNameIndex == rangeLimits[i].length) {
							example.setValue(newAttributes[i], Double.NaN);
							// Skips only this attribute, not the rest of the example.
							continue;
						}
						example.setValue(newAttributes[i], rangeNameValueIndices[i][rangeNameIndex - 1]);
					} else {
						// An exact hit on limit k belongs to range k-1 when upper limits are
						// inclusive, and to range k otherwise.
						if (includeUpperLimit) {
							rangeNameIndex -= 1;
						}
						// An exact hit on the first limit with inclusive upper limits, or on the
						// last limit without them, lies outside every range.
						if (rangeNameIndex < 0 || rangeNameIndex >= rangeLimits[i].length - 1) {
							example.setValue(newAttributes[i], Double.NaN);
						} else {
							example.setValue(newAttributes[i], rangeNameValueIndices[i][rangeNameIndex]);
						}
					}
				}
			}
			// update progress
			if (exampleIndex % 500 == 0) {
				if (progress != null) {
					progress.setCompleted((int) (progressBase) + exampleIndex);
				}
			}
			exampleIndex++;
		}

		// clean up and return
		for (i = 0; i < numberOfAttributes; i++) {
			if (!ignoreAttribute[i]) {
				String name = oldAttributes[i].getName();
				// The old attribute is removed before the new one takes its name, so the set never
				// holds two attributes with that name.
				attributes.remove(oldAttributes[i]);
				newAttributes[i].setName(name);
				if (attributeRole[i] != null) {
					attributes.setSpecialAttribute(newAttributes[i], attributeRole[i]);
				}
			}
		}
		return exampleSet;
	}

	/** Creates a new attribute for every discretized attribute. This is important in the usage-scenario "apply the model on an unlabeled exampleset". */
	@Override
	public Attributes getTargetAttributes(ExampleSet parentSet) {
		Attributes attributes = parentSet.getAttributes();
		// create new attributes
		for (int i = 0; i < attributeNames.length; i++) {
			// Every name in attributeNames must exist in parentSet.
			Attribute oldAttribute = attributes.get(attributeNames[i]);
			String oldAttributeRole = attributes.getRole(oldAttribute).getSpecialName();
			if (oldAttribute.isNumerical()) {
				// create mapping
				PolynominalMapping mapping = new PolynominalMapping();
				// The names are mapped in range order, so in this fresh mapping range j gets index
				// j. That matches the indices getValue returns.
				for (int j = 0; j < rangeLimits[i].length - 1; j++) {
					mapping.mapString(rangeNameSchema.getRangeName(rangeNamePrefix, numberFormat, j + 1, rangeLimits[i][j], rangeLimits[i][j + 1], includeUpperLimit));
				}
				attributes.remove(oldAttribute);
				// The view attribute derives its values from getValue of this model instead of
				// from stored data.
				Attribute viewAttribute = new ViewAttribute(this, oldAttribute, oldAttribute.getName(), Ontology.POLYNOMINAL, mapping);
				attributes.addRegular(viewAttribute);
				if (oldAttributeRole != null) {
					attributes.setSpecialAttribute(viewAttribute, oldAttributeRole);
				}
			}
		}
		return attributes;

	}

	/** Returns the index of the range the given value of the target attribute falls into, or NaN if it lies outside all ranges. */
	@Override
	public double getValue(Attribute targetAttribute, double value) {
		// Finds the attribute by name. It uses the same range rules as applyOnData but returns the
		// range index itself rather than a mapping index.
		int attributeIndex = 0;
		// choose correct attribute
		for (; attributeIndex < attributeNames.length; attributeIndex++) {
			if (targetAttribute.getName().equals(attributeNames[attributeIndex])) {
				break;
			}
		}

		double rangeNameIndex = Arrays.binarySearch(rangeLimits[attributeIndex], value);
		if (rangeNameIndex < 0) {
			rangeNameIndex = -(rangeNameIndex + 1);
			if (rangeNameIndex == 0 || rangeNameIndex == rangeLimits[attributeIndex].length) {
				return Double.NaN;
			}
			return rangeNameIndex - 1;
		}
		if (includeUpperLimit) {
			rangeNameIndex -= 1;
		}
		if (rangeNameIndex < 0 || rangeNameIndex >= rangeLimits[attributeIndex].length - 1) {
			return Double.NaN;
		} else {
			return rangeNameIndex;
		}

	}
}
