/*
 * Builds the model group viewer from a two-row example set, then selects the second row. Each
 * registered listener is told index 1, and that row stays selected.
 */
package com.elnoza.gui.viewer;

import com.elnoza.ProcessTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The model group table tells its listeners which row was selected.
 */
public class ModelGroupDataViewerTest {

	@Test
	public void selectingARowTellsTheListeners() throws Exception {
		ModelGroupDataViewer viewer = new ModelGroupDataViewer();
		viewer.setExampleSet(ProcessTests.data("model:nominal", "first", "second"));
		List<Integer> rows = new ArrayList<>();
		viewer.registerRowSelectedListener(rows::add);
		viewer.changeSelection(1, 0, false, false);
		Assert.assertEquals(List.of(1), rows);
		Assert.assertEquals(1, viewer.getSelectedRow());
	}
}
