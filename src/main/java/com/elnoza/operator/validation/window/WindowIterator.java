package com.elnoza.operator.validation.window;

import com.rapidminer.example.set.SplittedExampleSet;

import java.util.Iterator;

public interface WindowIterator extends Iterator<SplittedExampleSet> {

	int TRAIN_PARTITION = 1;
	int TEST_PARTITION = 2;

	int getNumberOfWindows();

	int getCurrentTrainSetSize();

	int getCurrentTestSetSize();

	/**
	 * Returns the information about the current iteration, e.g. the iteration number and the
	 * start/end indices of the train and test windows.
	 */
	IterationInfo getCurrentInfo();

	/**
	 * Iteration and indices stay zero-based here; the report adds 1 to each.
	 */
	class IterationInfo {
		public final int iteration;
		public final int trainStartIndex;
		public final int trainEndIndex;
		public final int testStartIndex;
		public final int testEndIndex;

		/**
		 * Unlike the window bounds, the drop flags are mutable so they can be set after
		 * construction; both start false.
		 */
		public boolean trainDropped;
		public boolean testDropped;


		public IterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex) {
			this.iteration = iteration;
			this.trainStartIndex = trainStartIndex;
			this.trainEndIndex = trainEndIndex;
			this.testStartIndex = testStartIndex;
			this.testEndIndex = testEndIndex;
		}
	}

}
