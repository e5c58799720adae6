/*
 * Holds a model only by reference, as a storage location and an id, both final and set once in the
 * constructor.
 */
package com.elnoza.objects.opa_tad;

import com.rapidminer.operator.ResultObjectAdapter;

public class RemoteSparkModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 508224673540313257L;

	private final String hdfsLocation;

	private final String modelID;

	public RemoteSparkModel(String hdfsLocation, String modelID) {
		super();
		this.hdfsLocation = hdfsLocation;
		this.modelID = modelID;
	}

	public String getHdfsLocation() {
		return hdfsLocation;
	}

	public String getModelID() {
		return modelID;
	}

	@Override
	public RemoteSparkModel clone() {
		return new RemoteSparkModel(hdfsLocation, modelID);
	}

	@Override
	public String toString() {
		return toResultString();
	}

	/**
	 * Shows the id and location, for example "m1: /models/m1".
	 */
	@Override
	public String toResultString() {
		return getModelID() + ": " + getHdfsLocation();
	}
}
