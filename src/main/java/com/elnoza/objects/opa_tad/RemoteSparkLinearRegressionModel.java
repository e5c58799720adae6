/*
 * Keeps the settings of a linear regression model held remotely: iteration limit, feature group
 * name, label column, intercept flag and selected features, added to the location and id kept by
 * RemoteSparkModel. All fields are final and set only in the constructor.
 */
package com.elnoza.objects.opa_tad;

public class RemoteSparkLinearRegressionModel extends RemoteSparkModel {

	private static final long serialVersionUID = 2652318268637750741L;

	private final int maxIterations;

	private final String uniqueFeatureGroupName;

	private final String labelColumnName;

	private final boolean fitIntercept;

	/**
	 * The array is stored as given and returned as is by getSelectedFeatures.
	 */
	private final String[] selectedFeatures;

	public RemoteSparkLinearRegressionModel(String hdfsLocation, String modelID, int maxIterations, String uniqueFeatureGroupName, String labelColumnName,
			boolean fitIntercept, String[] selectedFeatures) {
		super(hdfsLocation, modelID);
		this.maxIterations = maxIterations;
		this.uniqueFeatureGroupName = uniqueFeatureGroupName;
		this.labelColumnName = labelColumnName;
		this.fitIntercept = fitIntercept;
		this.selectedFeatures = selectedFeatures;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public String getUniqueFeatureGroupName() {
		return uniqueFeatureGroupName;
	}

	public String getLabelColumnName() {
		return labelColumnName;
	}

	public boolean isFitIntercept() {
		return fitIntercept;
	}

	public String[] getSelectedFeatures() {
		return selectedFeatures;
	}

	/**
	 * Builds a new instance with the same values; the selectedFeatures array is shared with the
	 * original.
	 */
	@Override
	public RemoteSparkLinearRegressionModel clone() {
		return new RemoteSparkLinearRegressionModel(super.getHdfsLocation(), getModelID(), maxIterations, uniqueFeatureGroupName, labelColumnName, fitIntercept,
				selectedFeatures);
	}
}
