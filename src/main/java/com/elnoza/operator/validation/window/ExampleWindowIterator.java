package com.elnoza.operator.validation.window;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;

import java.util.Arrays;

/**
 * An {@link ExampleWindowIterator} is used to perform a <a href=
 * "https://en.wikipedia.org/wiki/Cross-validation_(statistics)#Rolling_cross-validation">rolling
 * cross-validation</a> on an {@link ExampleSet}: Contrasting to a normal k-fold cross-validation or
 * other <a href="https://en.wikipedia.org/wiki/Cross-validation_(statistics)">cross-validation
 * techniques</a> where shuffling the examples is a crucial step during the preparation of the input
 * data, this iterator aims to preserve the natural ordering of the examples in the {@link ExampleSet
 * example set} it's used with. To achieve this, the only usable attribute is the index of the
 * examples in the given {@link ExampleSet example set}.
 *
 * @see WindowIterator
 */
public class ExampleWindowIterator implements WindowIterator {

    private ExampleSet set;

    /**
     * Holds information about a specific iteration of this iterator.
     */
    public class ExampleWindowIterationInfo extends IterationInfo {

        public final int effectiveTestEndIndex;

        public ExampleWindowIterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex,
                int effectiveTestEndIndex) {
            super(iteration, trainStartIndex, trainEndIndex, testStartIndex, testEndIndex);
            this.effectiveTestEndIndex = effectiveTestEndIndex;
        }
    }

    private static final int TRAIN = 1;
    private static final int TEST = 2;

    /**
     * Starts at -1 so the first next() reports iteration 0.
     */
    private int iteration = -1;

    /**
     * Training window start index.
     * <p>
     * It's initialised with the beginning index, but gets decremented during construction to allow
     * proper initialisation of the {@link #partition} with {@link #next()}.
     */
    private int startIndex, initialStartIndex, stepSize;
    private ExampleWindowsValidationLogger windowReport;
    private int trainWindowWidth, testHorizon, testWindowWidth, minExamplesTest;
    private boolean cumulativeTraining;
    /**
     * The partition that is applied to the {@link #set example set}. See {@link #TRAIN} and
     * {@link #TEST} constants for an explanation of the integer structure.
     */
    private int[] partition;
    private int numberOfWindows;

    /**
     * Create a window iterator over the given example set.
     *
     * @param set
     *            the {@link ExampleSet} over which the rolling window cross validation will be performed
     * @param startIndex
     *            the starting index for the training
     * @param stepSize
     *            the amount of examples the windows are shifted with each iteration
     * @param trainWindowWidth
     *            the number of examples that will constitute the training set
     * @param testWindowWidth
     *            the number of examples that will constitute the test set
     * @param testHorizon
     *            the number of examples between the training window and the test window, i.e. the "dead examples"
     * @param cumulativeTraining
     *            whether cumulative growing training sets should be used instead of constant sized ones
     * @param minExamplesTest
     *            the minimum number of test examples a window needs
     */
    public ExampleWindowIterator(ExampleSet set, int startIndex, int stepSize, int trainWindowWidth, int testWindowWidth, int testHorizon,
            boolean cumulativeTraining, int minExamplesTest) {
        this.set = set;
        this.trainWindowWidth = trainWindowWidth;
        this.testWindowWidth = testWindowWidth;
        this.testHorizon = testHorizon;
        this.cumulativeTraining = cumulativeTraining;
        this.initialStartIndex = startIndex;
        this.startIndex = startIndex;
        this.stepSize = stepSize;
        this.minExamplesTest = minExamplesTest;

        // create partition model
        partition = new int[set.size()];
        // initial split over all relevant examples except last window
        Arrays.fill(partition, startIndex, startIndex + trainWindowWidth, TRAIN);
        // Only the test window is clipped to the set's end. startIndex + trainWindowWidth must not
        // exceed the set size, or the fill above throws.
        Arrays.fill(partition, Math.min(set.size(), startIndex + trainWindowWidth + testHorizon), Math.min(set.size(), startIndex + trainWindowWidth + testHorizon + testWindowWidth),
                TEST);
        // we need to decrement the starting index to make the first call of next() consistent
        this.startIndex -= stepSize;

        // pre-compute the number of windows
        numberOfWindows = 0;
        int virtualStartIndex = this.startIndex;
        // Example: 100 examples, start 0, step 10, train width 50, horizon 0, test width 10 and
        // minimum 1 give 5 windows, with test ranges starting at 50, 60, 70, 80 and 90.
        while (hasNext(virtualStartIndex)) {
            virtualStartIndex += stepSize;
            numberOfWindows++;
        }

        numberOfWindows = Math.max(0, numberOfWindows);
    }

    public ExampleWindowsValidationLogger getReport() {
        return this.windowReport;
    }

    @Override
    public boolean hasNext() {
        return hasNext(startIndex);
    }

    private boolean hasNext(int startIndex) {
        int nextTestStartIndex = startIndex + trainWindowWidth + testHorizon + stepSize;
        // The exclusive end is clipped to the set size, so in the example above the last window
        // counts all 10 of its examples against minExamplesTest.
        int nextTestEndIndex = Math.min(nextTestStartIndex + testWindowWidth, set.size());
        return set.size() - nextTestStartIndex > 0 && nextTestEndIndex - nextTestStartIndex >= minExamplesTest;
    }

    @Override
    public SplittedExampleSet next() {
        startIndex += stepSize;
        // The partition is built anew for each window: the training window (from the initial start
        // when training is cumulative), then the test window after the horizon, clipped to the
        // set's end.
        Arrays.fill(partition, 0);
        Arrays.fill(partition, cumulativeTraining ? initialStartIndex : startIndex, startIndex + trainWindowWidth, TRAIN);
        Arrays.fill(partition, startIndex + trainWindowWidth + testHorizon, Math.min(startIndex + trainWindowWidth + testHorizon + testWindowWidth, set.size()),
                TEST);

        // The returned set gets its own copy because later calls keep editing partition.
        int[] partitionClone = new int[partition.length];
        System.arraycopy(partition, 0, partitionClone, 0, partition.length);
        // create example set based on current partition and return
        iteration++;
        // Value 0 belongs to neither set, and TRAIN and TEST to their sets, hence three
        // partitions.
        return new SplittedExampleSet(set, new Partition(partitionClone, 3));
    }

    @Override
    public int getNumberOfWindows() {
        return numberOfWindows;
    }

    @Override
    public int getCurrentTrainSetSize() {
        if (cumulativeTraining) {
            // when training cumulative, the train set grows every iteration
            // as stepSize is always the same, we can just add the product to the train window width
            return startIndex + trainWindowWidth - initialStartIndex;
        } else {
            // otherwise the train set size is equal to the train window width
            return trainWindowWidth;
        }
    }

    @Override
    public int getCurrentTestSetSize() {
        // if test window is "outside" the example set, it will not have the full size
        return Math.min(testWindowWidth, set.size() - (startIndex + trainWindowWidth + testHorizon));
    }

    /**
     * Returns additional information about the current iteration.
     * <p>
     * It's assumed that this method is to be called after {@link #next()}.
     */
    @Override
    public IterationInfo getCurrentInfo() {
        int trainStartIndex = startIndex;
        int trainEndIndex = trainStartIndex + trainWindowWidth - 1;
        int testStartIndex = trainEndIndex + testHorizon + 1;
        int testEndIndex = trainEndIndex + testHorizon + testWindowWidth;
        // Clipped to the last index, e.g. 100 examples and testEndIndex 104 give 99.
        int effectiveTestEndIndex = Math.min(testEndIndex, set.size() - 1);
        // With cumulative training the reported train start stays at the initial start index.
        return new ExampleWindowIterationInfo(iteration, (cumulativeTraining ? initialStartIndex : trainStartIndex), trainEndIndex, testStartIndex, testEndIndex,
                effectiveTestEndIndex);
    }
}
