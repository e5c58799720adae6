package com.elnoza.operator.validation.window;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * Implementation of a {@link WindowIterator} for data split into time windows. A
 * {@link SplittedExampleSet} is built for each iteration with three partitions: 0 for examples
 * outside both windows, 1 for the train window and 2 for the test window.
 */
public class TimeWindowIterator implements WindowIterator {

    private final ExampleSet set;
    private final Attribute timestampAttribute;

    /**
     * Mode: <code>true</code>: the train window iterates over the examples cumulative over all past
     * test data <br>
     * <code>false</code>: the train set iterates window based over the examples
     */
    private boolean cumulativeTraining;
    private final TemporalAmount stepDuration;
    private final TemporalAmount trainWindowDuration;
    private final TemporalAmount testWindowDuration;

    private final int minExamplesTest;
    private final boolean enableMinDurationTest;
    private final TemporalAmount minDurationTest;

    /**
     * The partition of each example: 0 = neither train nor test window, 1 = train window, 2 = test
     * window.
     */
    private final int[] currentPartition;

    public class TimeWindowIterationInfo extends IterationInfo {

        public final long trainStartTime;
        public final long trainEndTime;
        public final long testStartTime;
        public final long testEndTime;
        /**
         * The number of examples in the train window during this iteration
         */
        public final int trainSetExamples;
        /**
         * The number of examples in the test window during this iteration
         */
        public final int testSetExamples;

        /**
         * The first example in the current training window for reporting to help users to configure
         * example window validation chain
         */
        public final long effectiveTrainStartTime;
        /**
         * The last example in the current training window for reporting to help users to configure
         * example window validation chain
         */
        public final long effectiveTrainEndTime;
        /**
         * The first example in the current test window for reporting to help users to configure
         * example window validation chain
         */
        public final long effectiveTestStartTime;
        /**
         * The last example in the current test window for reporting to help users to configure
         * example window validation chain
         */
        public final long effectiveTestEndTime;

        public TimeWindowIterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex, long trainWindowStartTime,
                long trainWindowEndTime, long testWindowStartTime, long testWindowEndTime, int trainWindowExamples, int testWindowExamples,
                long effectiveTrainWindowStartTime, long effectiveTrainWindowEndTime, long effectiveTestWindowStartTime, long effectiveTestWindowEndTime) {
            super(iteration, trainStartIndex, trainEndIndex, testStartIndex, testEndIndex);

            this.trainStartTime = trainWindowStartTime;
            this.trainEndTime = trainWindowEndTime;
            this.testStartTime = testWindowStartTime;
            this.testEndTime = testWindowEndTime;
            this.trainSetExamples = trainWindowExamples;
            this.testSetExamples = testWindowExamples;

            this.effectiveTrainStartTime = effectiveTrainWindowStartTime;
            this.effectiveTrainEndTime = effectiveTrainWindowEndTime;
            this.effectiveTestStartTime = effectiveTestWindowStartTime;
            this.effectiveTestEndTime = effectiveTestWindowEndTime;
        }

    }

    private int iteration               = -1;
    private int trainWindowStartIndex   = 0;
    private int testWindowStartIndex    = 0;
    private int trainWindowEndIndex     = 0;
    private int testWindowEndIndex      = 0;

    private final ZoneId zoneId;

    /**
     * The start time of the current train window
     */
    private ZonedDateTime trainWindowStartTime;
    /**
     * The end time of the current train window
     */
    private ZonedDateTime trainWindowEndTime;
    /**
     * The start time of the current test window
     */
    private ZonedDateTime testWindowStartTime;
    /**
     * The end time of the current test window
     */
    private ZonedDateTime testWindowEndTime;

    /**
     * The last timestamp of the example set. This is checked to prevent creating test windows
     * outside the example set
     */
    private ZonedDateTime lastDataTimeStamp;

    private int numberOfWindows;
    /**
     * The number of example values of the train window
     */
    private int currentTrainSetSize;
    /**
     * The number of example values of the test window
     */
    private int currentTestSetSize;

    /**
     * Creates a new time window iterator and throws an error if the example set does not provide
     * data for at least one window
     * 
     * @param cumulativeTraining
     *            true: the train window iterates over the examples cumulative over all past test data
     *            <br>
     *            false: the train set iterates window based over the examples<br>
     * @throws UserError
     */
    public TimeWindowIterator(Operator operator, ExampleSet set, ZonedDateTime startTimestamp, TemporalAmount stepDuration, Attribute timestampAttribute,
            TemporalAmount trainWindowDuration, TemporalAmount testWindowDuration, TemporalAmount horizonDuration, boolean cumulativeTraining, int minExamplesTest,
            boolean enableMinDurationTest, TemporalAmount minDurationTest) throws UserError {
        this.set = set;
        this.timestampAttribute = timestampAttribute;
        this.cumulativeTraining = cumulativeTraining;
        this.stepDuration = stepDuration;
        this.trainWindowDuration = trainWindowDuration;
        this.testWindowDuration = testWindowDuration;
        this.minExamplesTest = minExamplesTest;
        this.enableMinDurationTest = enableMinDurationTest;
        this.minDurationTest = minDurationTest;
        // One slot per example. All index scans only move forward and stop at the first timestamp
        // at or after a bound, so the examples must be sorted ascending by timestamp.
        this.currentPartition = new int[set.size()];
        zoneId = startTimestamp.getZone();

        // set timestamps
        lastDataTimeStamp = Instant.ofEpochMilli((long) set.getExample(set.size() - 1).getValue(timestampAttribute)).atZone(zoneId);
        ZonedDateTime modelStartTimeStamp = startTimestamp;
        ZonedDateTime firstDataTimeStamp = Instant.ofEpochMilli((long) set.getExample(0).getValue(timestampAttribute)).atZone(zoneId);
        // advance the start timestamp in steps until it is no longer before the first data timestamp
        while (modelStartTimeStamp.isBefore(firstDataTimeStamp)) {
            // Example: with a start 10 days before the first data and a 7 day step, the start
            // moves twice and ends 4 days after the first data.
            modelStartTimeStamp = modelStartTimeStamp.plus(stepDuration);
        }
        // if the training is cumulative, the timestamp of the first example of the data is used as
        // the train window start
        if (cumulativeTraining) {
            // In cumulative mode next() never moves the train start, so only the train end grows.
            trainWindowStartTime = firstDataTimeStamp;
        } else {
            trainWindowStartTime = modelStartTimeStamp;
        }

        // set initial times
        trainWindowStartTime = trainWindowStartTime.minus(stepDuration);
        trainWindowEndTime = trainWindowStartTime.plus(trainWindowDuration);
        // Examples between train end and test start, the horizon, keep partition 0.
        testWindowStartTime = trainWindowEndTime.plus(horizonDuration);
        testWindowEndTime = testWindowStartTime.plus(testWindowDuration);

        // set initial partitions
        long millis = trainWindowStartTime.toInstant().toEpochMilli();
        trainWindowStartIndex = 0;
        // Windows are half-open: an example belongs if start <= timestamp < end.
        while (trainWindowStartIndex < set.size() && !(set.getExample(trainWindowStartIndex).getValue(timestampAttribute) >= millis)) {
            trainWindowStartIndex++;
        }

        millis = trainWindowEndTime.toInstant().toEpochMilli();
        // The train end scan begins at the train start and marks every example it passes as train.
        trainWindowEndIndex = trainWindowStartIndex;
        while (trainWindowEndIndex < set.size() && !(set.getExample(trainWindowEndIndex).getValue(timestampAttribute) >= millis)) {
            currentPartition[trainWindowEndIndex] = TRAIN_PARTITION;
            currentTrainSetSize++;
            trainWindowEndIndex++;
        }
        millis = testWindowStartTime.toInstant().toEpochMilli();
        testWindowStartIndex = trainWindowEndIndex;
        while (testWindowStartIndex < set.size() && !(set.getExample(testWindowStartIndex).getValue(timestampAttribute) >= millis)) {
            testWindowStartIndex++;
        }
        millis = testWindowEndTime.toInstant().toEpochMilli();
        testWindowEndIndex = testWindowStartIndex;
        while (testWindowEndIndex < set.size() && !(set.getExample(testWindowEndIndex).getValue(timestampAttribute) >= millis)) {
            currentPartition[testWindowEndIndex] = TEST_PARTITION;
            currentTestSetSize++;
            testWindowEndIndex++;
        }

        // hasNext looks one step ahead, matching the early placement above. If not even the first
        // window fits, the configuration is rejected.
        if (!hasNext()) {
            throw new UserError(operator,
                    "toolkit.parameter.configuration.not_enough_time",
                    modelStartTimeStamp.plus(trainWindowDuration).plus(horizonDuration).toString(),
                    modelStartTimeStamp.plus(trainWindowDuration).plus(horizonDuration).plus(testWindowDuration).toString());
        }

        // count the number of windows up front
        numberOfWindows = 0;
        // Replays the hasNext/next stepping on local copies. The running index stays a valid
        // search start only because the time never decreases.
        ZonedDateTime virtualTestWindowStartTime = testWindowStartTime;
        int virtualTestWindowStartIndex = testWindowStartIndex;
        while (hasNext(virtualTestWindowStartTime, virtualTestWindowStartIndex)) {
            numberOfWindows++;
            virtualTestWindowStartTime = virtualTestWindowStartTime.plus(stepDuration);
            virtualTestWindowStartIndex = getIndexForTime(virtualTestWindowStartTime, virtualTestWindowStartIndex);
        }
    }

    @Override
    public boolean hasNext() {
        return hasNext(testWindowStartTime, testWindowStartIndex);
    }

    /**
     * Checks the window one step after windowStartTime. Its start must not be after the last
     * timestamp. A window ending after the last timestamp is still accepted if it holds at least
     * minExamplesTest examples and, when enabled, spans at least minDurationTest.
     */
    private boolean hasNext(ZonedDateTime windowStartTime, int windowStartIndex) {
        // window based test set validation
        ZonedDateTime nextTestWindowStartTime = windowStartTime.plus(stepDuration);
        ZonedDateTime nextTestWindowEndTime = nextTestWindowStartTime.plus(testWindowDuration);

        boolean isTestDataAvailable = !nextTestWindowStartTime.isAfter(lastDataTimeStamp);
        boolean isTestSetEndingBeforeLastTimeStamp = !nextTestWindowEndTime.isAfter(lastDataTimeStamp);
        if (isTestDataAvailable) {
            if (isTestSetEndingBeforeLastTimeStamp) {
                // test window end is before last available datapoint
                return true;
            } else {
                // test window ends after the last available datapoint
                int startIndex = getIndexForTime(nextTestWindowStartTime, windowStartIndex);
                // startIndex is below the set size here, since the last example is not before the
                // window start.
                int endIndex = getIndexForTime(nextTestWindowEndTime, startIndex);
                // In this branch the window ends after the last timestamp, so endIndex equals the
                // set size and n counts every example from the window start to the end of data.
                int n = (endIndex - startIndex);
                boolean minDurationCheck = true;
                if (enableMinDurationTest) {
                    ZonedDateTime time1 = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) set.getExample(startIndex).getValue(timestampAttribute)), zoneId);
                    // window end could be outside of the set
                    ZonedDateTime time2 = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) set.getExample(Math.min(endIndex, set.size() - 1)).getValue(timestampAttribute)),
                            zoneId);
                    // time2 is therefore always the last example, and the span runs from the first
                    // test example to the end of data.
                    minDurationCheck = TemporalHelper.compareTemporalAmount(time1, time2, minDurationTest) >= 0;
                }
                if (n >= minExamplesTest && minDurationCheck) {
                    // test window has enough examples and minDuration is met
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first index, starting at the given index, whose example has a timestamp not
     * before the given time, or the size of the example set if there is none
     * 
     * @param time
     *            time to search for
     * @param startIndex
     *            start index for the search
     * @return the first index e >= startIndex for which holds a[e] >= time, or the set size
     */
    private int getIndexForTime(ZonedDateTime time, int startIndex) {
        long millis = time.toInstant().toEpochMilli();

        int index = startIndex;

        while (index < set.size() && !(set.getExample(index).getValue(timestampAttribute) >= millis)) {
            index++;
        }
        return index;
    }

    @Override
    public SplittedExampleSet next() {
        // In cumulative mode the train start stays fixed, so the train window grows by one step
        // per call.
        if (!cumulativeTraining) {
            // move the train window start
            trainWindowStartTime = trainWindowStartTime.plus(stepDuration);
            long millis = trainWindowStartTime.toInstant().toEpochMilli();

            // remove examples before the new train window start
            while (set.getExample(trainWindowStartIndex).getValue(timestampAttribute) < millis) {
                if (currentPartition[trainWindowStartIndex] == TEST_PARTITION) {
                    currentTestSetSize--;
                } else if (currentPartition[trainWindowStartIndex] == TRAIN_PARTITION) {
                    currentTrainSetSize--;
                }
                currentPartition[trainWindowStartIndex] = 0;
                trainWindowStartIndex++;
            }
        }
        // The train end advances on every call in both modes.
        trainWindowEndTime = trainWindowEndTime.plus(stepDuration);
        long millis = trainWindowEndTime.toInstant().toEpochMilli();
        // A step longer than the train window moves the start past the old end.
        trainWindowEndIndex = Math.max(trainWindowEndIndex, trainWindowStartIndex);

        // add examples up to the new train window end
        while (set.getExample(trainWindowEndIndex).getValue(timestampAttribute) < millis) {
            // Examples passed by the train end leave the horizon or the test window and join
            // training.
            if (currentPartition[trainWindowEndIndex] == TEST_PARTITION) {
                // example moves from the test window to the train window
                currentTestSetSize--;
            }
            currentPartition[trainWindowEndIndex] = TRAIN_PARTITION;
            currentTrainSetSize++;
            trainWindowEndIndex++;
        }

        testWindowStartTime = testWindowStartTime.plus(stepDuration);
        // The test window never starts before the train end, so no example is in both windows.
        testWindowStartIndex = Math.max(testWindowStartIndex, trainWindowEndIndex);
        millis = testWindowStartTime.toInstant().toEpochMilli();

        // remove examples before the new test window start
        while (set.getExample(testWindowStartIndex).getValue(timestampAttribute) < millis) {
            // Examples dropped at the test start fall back to partition 0.
            if (currentPartition[testWindowStartIndex] == TEST_PARTITION) {
                currentTestSetSize--;
            }
            currentPartition[testWindowStartIndex] = 0;
            testWindowStartIndex++;
        }

        // The test end may pass the last example; the index then stays at the set size. A step
        // longer than the test window moves the start past the old end.
        testWindowEndTime = testWindowEndTime.plus(stepDuration);
        testWindowEndIndex = Math.max(testWindowEndIndex, testWindowStartIndex);
        millis = testWindowEndTime.toInstant().toEpochMilli();

        // add examples up to the new test window end
        while (testWindowEndIndex < set.size() && set.getExample(testWindowEndIndex).getValue(timestampAttribute) < millis) {
            currentPartition[testWindowEndIndex] = TEST_PARTITION;
            currentTestSetSize++;
            testWindowEndIndex++;
        }

        // The returned set gets its own copy, so later calls that update currentPartition leave
        // earlier returned sets unchanged.
        int[] partitionClone = new int[currentPartition.length];
        System.arraycopy(currentPartition, 0, partitionClone, 0, currentPartition.length);

        // iteration starts at -1, so the first call reports iteration 0.
        iteration++;

        // Three partitions: 0 outside both windows, 1 train, 2 test.
        return new SplittedExampleSet(set, new Partition(partitionClone, 3));
    }

    @Override
    public int getNumberOfWindows() {
        return numberOfWindows;
    }

    @Override
    public int getCurrentTrainSetSize() {
        return currentTrainSetSize;
    }

    @Override
    public int getCurrentTestSetSize() {
        return currentTestSetSize;
    }

    @Override
    public IterationInfo getCurrentInfo() {
        // Window end indices are exclusive. Subtract one to get the last included example.
        int trainWindowEnd = trainWindowEndIndex - 1;
        int testWindowEnd = testWindowEndIndex - 1;
        int effectiveTestWindowEnd = Math.min(testWindowEnd, set.size() - 1);
        // In cumulative mode trainWindowStartTime stays one step before the first data timestamp,
        // so adding the step reports that first timestamp.
        return new TimeWindowIterationInfo(iteration, trainWindowStartIndex, trainWindowEnd, testWindowStartIndex, testWindowEnd,
                cumulativeTraining ? trainWindowStartTime.plus(stepDuration).toInstant().toEpochMilli() : trainWindowStartTime.toInstant().toEpochMilli(),
                trainWindowEndTime.toInstant().toEpochMilli(), testWindowStartTime.toInstant().toEpochMilli(), testWindowEndTime.toInstant().toEpochMilli(),
                currentTrainSetSize, currentTestSetSize, (long) set.getExample(trainWindowStartIndex).getValue(timestampAttribute),
                (long) set.getExample(trainWindowEnd).getValue(timestampAttribute), (long) set.getExample(testWindowStartIndex).getValue(timestampAttribute),
                (long) set.getExample(effectiveTestWindowEnd).getValue(timestampAttribute));
    }
}
