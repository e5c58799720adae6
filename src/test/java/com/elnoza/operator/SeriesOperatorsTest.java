/*
 * Each test builds one operator named Op with op, wiring the process inputs to its ports in order.
 * Most of these operators sit behind a licence check, which stops the run at Op with a UserError.
 * work then calls doWork(true) on Op, whose inputs were already delivered by that aborted run, and
 * reads the result straight from Op's output port. Only the moving average and audio tests run the
 * process through to its results. The shared series has timestamps 0, 1000, 2000, 3500 and 4000
 * with temp doubling from 1 to 16.
 */
package com.elnoza.operator;

import static com.elnoza.ProcessTests.column;
import static com.elnoza.ProcessTests.data;
import static com.elnoza.ProcessTests.process;

import com.elnoza.tools.aggregation.function.Aggregations;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Assert;
import org.junit.Test;

/**
 * Aggregate Windows, Aggregate Time Windows, Resample Series, Resample Multiple Series and Moving
 * Average (time based).
 */
public class SeriesOperatorsTest {

	/**
	 * There is a 1500 gap between times 2000 and 3500, so no point falls at 3000.
	 */
	private static ExampleSet series() throws Exception {
		return data("time:integer,temp:real,state:polynominal", "0,1,a", "1000,2,b", "2000,4,b", "3500,8,a", "4000,16,c");
	}

	/** The operator Op of the key, with the process inputs connected to the given ports in order. */
	private static String op(String key, String parameters, String... ports) {
		// Op is the fixed name that work and the tests use to find the operator.
		StringBuilder xml = new StringBuilder("<operator class=\"toolkit:" + key + "\" name=\"Op\">" + parameters + "</operator>");
		for (int i = 0; i < ports.length; i++) {
			// Process input i+1 is connected to ports[i].
			xml.append("<connect from_port=\"input " + (i + 1) + "\" to_op=\"Op\" to_port=\"" + ports[i] + "\"/>");
		}
		return xml.toString();
	}

	/** Runs the process, which the licence check stops at Op, then lets Op work behind the check. */
	private static ExampleSet work(Process process, String outputPort, ExampleSet... inputs) throws Exception {
		// The first run has to fail at the licence check. Otherwise the test stops here.
		try {
			process.run(new IOContainer(inputs));
			Assert.fail("ran without a licence");
		} catch (UserError e) {
			Assert.assertEquals("toolkit.license_exceeded_functionality", e.getErrorIdentifier());
		}
		((LicensedOperator) process.getOperator("Op")).doWork(true);
		return (ExampleSet) process.getOperator("Op").getOutputPorts().getPortByName(outputPort).getRawData();
	}

	/**
	 * Each tupel has the form attribute.start.end.function. The output column name shows start as
	 * inclusive and end as exclusive: temp.-2.0.Sum becomes temp_Sum-2InTo+0Ex.
	 */
	private static String windows(String... tupels) {
		StringBuilder xml = new StringBuilder("<enumeration key=\"aggregation_attributes\">");
		for (String tupel : tupels) {
			xml.append("<parameter key=\"c\" value=\"" + tupel + "\"/>");
		}
		return xml.append("</enumeration>").toString();
	}

	@Test
	public void aggregatesRowWindowsWithEveryFunction() throws Exception {
		StringBuilder tupels = new StringBuilder();
		// Gives every available aggregation a window from -2 to 0: numeric functions on temp, the
		// others on state.
		for (String name : Aggregations.getAvailableAggregations()) {
			tupels.append(Aggregations.aggregationSupportsNumericalValues(name) ? "temp" : "state").append(".-2.0.").append(name).append(",");
		}
		Process process = process(op("aggregate_windows", windows(tupels.toString().split(",")), "example set input", "window definition"));
		// The window definition table adds one more window, a Mode of state over -3 to 0.
		ExampleSet definition = data("Attribute:polynominal,RelativeStart:integer,RelativeEnd:integer,Aggregation:polynominal", "state,-3,0,Mode");
		ExampleSet result = work(process, "example set output", series(), definition);
		// The column count is one per listed aggregation plus two.
		Assert.assertEquals(Aggregations.getAvailableAggregations().length + 2, result.getAttributes().size());
		// Row 0 has no earlier rows, so it is missing. Row 1 sums {1}, row 2 sums {1,2}=3, row 3
		// sums {2,4}=6 and row 4 sums {4,8}=12.
		Assert.assertEquals(Arrays.asList("?", "1", "3", "6", "12"), column(result, "temp_Sum-2InTo+0Ex"));
		// The same windows averaged give 1, 1.5, 3 and 6.
		Assert.assertEquals(Arrays.asList("?", "1", "1.5", "3", "6"), column(result, "temp_Average-2InTo+0Ex"));
		// Over -3 to 0, row 2 sees {a,b} and reports a, while rows 3 and 4 see two b's and one a.
		Assert.assertEquals(Arrays.asList("?", "a", "a", "b", "b"), column(result, "state_Mode-3InTo+0Ex"));
	}

	@Test
	public void keptAttributesPairWithTheirWindowsAtLargerSteps() throws Exception {
		// Step 2 keeps every other row. The window runs from -2 inclusive to +1 exclusive, so it
		// covers the row itself.
		String parameters = "<parameter key=\"keep_other_attributes\" value=\"true\"/><parameter key=\"window_step_size\" value=\"2\"/>"
				+ windows("temp.-2.1.Sum");
		ExampleSet result = work(process(op("aggregate_windows", parameters, "example set input")), "example set output", series());
		// Rows 1, 3 and 5 (counting from 1) are kept.
		Assert.assertEquals(Arrays.asList("1", "3", "5"), column(result, "ExampleIndex"));
		Assert.assertEquals(Arrays.asList("1", "4", "16"), column(result, "temp"));
		// At 0-based row 0 only {1} exists. Row 2 sums rows 0 to 2: 1+2+4=7. Row 4 sums rows 2 to
		// 4: 4+8+16=28.
		Assert.assertEquals(Arrays.asList("1", "7", "28"), column(result, "temp_Sum-2InTo+1Ex"));
	}

	@Test
	public void largerStepsOnlyThinTheWindowsOfStepOne() throws Exception {
		String parameters = "<parameter key=\"keep_other_attributes\" value=\"true\"/><parameter key=\"window_step_size\" value=\"2\"/>"
				+ windows("v.0.2.Sum", "v.-2.0.Sum");
		// Row 3 is missing, to show how the sums skip it.
		ExampleSet data = data("v:real", "4", "8", "6", "?", "10", "2");
		ExampleSet result = work(process(op("aggregate_windows", parameters, "example set input")), "example set output", data);
		// Each kept row sums itself and the next row: 4+8=12, 6+?=6 and 10+2=12. The missing value
		// is skipped, not propagated.
		Assert.assertEquals(Arrays.asList("12", "6", "12"), column(result, "v_Sum+0InTo+2Ex"));
		// Each kept row sums the two rows before it: none, then 4+8=12, then 6+?=6. These match
		// what step 1 gives on the same rows.
		Assert.assertEquals(Arrays.asList("?", "12", "6"), column(result, "v_Sum-2InTo+0Ex"));
	}

	@Test
	public void unknownAggregationsAreNamed() throws Exception {
		// Both window operators have to reject the unknown function Mean with the same identifier.
		for (String key : new String[] { "aggregate_windows", "aggregate_time_windows" }) {
			String parameters = "<parameter key=\"timestamp_attribute\" value=\"time\"/>" + windows("temp.-2.0.Mean");
			try {
				work(process(op(key, parameters, "example set input")), "example set output", series());
				Assert.fail();
			} catch (UserError e) {
				Assert.assertEquals("toolkit.aggregation_not_found", e.getErrorIdentifier());
			}
		}
	}

	@Test
	public void aggregatesTimeWindows() throws Exception {
		// Windows run from two seconds before to the window end, evaluated in UTC.
		String parameters = "<parameter key=\"timestamp_attribute\" value=\"time\"/><parameter key=\"timezone\" value=\"UTC\"/>"
				+ windows("temp.-2.0.Sum", "state.-2.0.Latest");
		ExampleSet result = work(process(op("aggregate_time_windows", parameters, "example set input")), "example set output", series());
		// Results sit on a one-second grid from 0 to 5000, which gives six rows from five inputs.
		// For example, at 3000 the window [1000,3000) holds 2+4=6, and at 5000 the window
		// [3000,5000) holds 8+16=24.
		Assert.assertEquals(Arrays.asList("?", "1", "3", "6", "12", "24"), column(result, "temp_Sum-2sInTo+0sEx"));
		// Latest is the state of the last point before each grid time. At 4000 that is a (time
		// 3500) and at 5000 it is c.
		Assert.assertEquals(Arrays.asList("?", "a", "b", "b", "a", "c"), column(result, "state_Latest-2sInTo+0sEx"));
	}

	@Test
	public void resamplesSeries() throws Exception {
		String parameters = "<parameter key=\"time_index_attribute\" value=\"time\"/><parameter key=\"sample_distance\" value=\"1000\"/>";
		// This operator spells its ports "exampleset input" and "exampleSet output".
		ExampleSet result = work(process(op("resample_series", parameters, "exampleset input")), "exampleSet output", series());
		// The grid runs every 1000 from the first time to the last and fills 3000, where the input
		// has no point.
		Assert.assertEquals(Arrays.asList("0", "1000", "2000", "3000", "4000"), column(result, "time"));
		// The grid point 3000 takes a value between 4 at time 2000 and 8 at time 3500.
		Assert.assertEquals(Arrays.asList("1", "2", "4", "6.666666666666666", "16"), column(result, "temp"));
	}

	@Test
	public void resamplesMultipleSeriesInSpans() throws Exception {
		// Distances of 1500 or more split the combined times into spans, each resampled on its
		// own.
		String parameters = "<parameter key=\"time_index_attribute\" value=\"time\"/><parameter key=\"sample_distance\" value=\"1000\"/>"
				+ "<parameter key=\"divide_by_gaps\" value=\"true\"/><parameter key=\"gap_distance\" value=\"1500\"/>";
		// The second series starts at 500 and leaves a long gap before 6000.
		ExampleSet second = data("time:integer,temp:real", "500,10", "1500,20", "6000,30");
		Process process = process(op("resample_multiple_series", parameters, "example sets 1", "example sets 2"));
		ExampleSet result = work(process, "exampleSet output", series(), second);
		// The merged times have gaps 2000→3500 and 4000→6000. Span 2 starts at 3500, and its first
		// grid point is 4000, which is why 3000 is absent.
		Assert.assertEquals(Arrays.asList("0", "1000", "2000", "4000", "6000"), column(result, "time"));
		Assert.assertEquals(Arrays.asList("1", "1", "1", "2", "3"), column(result, "SpanIndex"));
		// The second set's temp clashes with the first, so it gets the _2 suffix. It has no value
		// at 0, before its first point at 500.
		Assert.assertEquals(Arrays.asList("?", "10", "20", "20", "30"), column(result, "temp_2"));
	}

	@Test
	public void linearResamplingLeavesPointsOutsideASeriesMissing() throws Exception {
		String parameters = "<parameter key=\"time_index_attribute\" value=\"t\"/><parameter key=\"sample_distance\" value=\"1000\"/>"
				+ "<parameter key=\"interpolation_method\" value=\"Linear Interpolation\"/>";
		// The first series skips 3000 and 4000, which linear interpolation fills with 30 and 40.
		ExampleSet first = data("t:integer,a:real", "0,0", "1000,10", "2000,20", "5000,50", "6000,60");
		ExampleSet second = data("t:integer,a:real,b:real", "500,5,1", "1500,15,2", "5500,55,6");
		ExampleSet result = work(process(op("resample_multiple_series", parameters, "example sets 1", "example sets 2")), "exampleSet output", first, second);
		Assert.assertEquals(Arrays.asList("0", "10", "20", "30", "40", "50", "60"), column(result, "a"));
		// The second series covers only 500 to 5500, so grid points 0 and 6000 stay missing. At
		// 2000 the value is 15 + 40·(500/4000) = 20.
		Assert.assertEquals(Arrays.asList("?", "10", "20", "30", "40", "50", "?"), column(result, "a_2"));
	}

	@Test
	public void aLinearSeriesOfOneExampleHasItsValueAtItsIndexOnly() throws Exception {
		String parameters = "<parameter key=\"time_index_attribute\" value=\"t\"/><parameter key=\"sample_distance\" value=\"1000\"/>"
				+ "<parameter key=\"interpolation_method\" value=\"Linear Interpolation\"/>";
		ExampleSet first = data("t:integer,a:real", "0,0", "1000,10", "2000,20");
		// b exists only in the second set, so it keeps its name without a suffix.
		ExampleSet result = work(process(op("resample_multiple_series", parameters, "example sets 1", "example sets 2")), "exampleSet output", first, data("t:integer,b:real", "1000,5"));
		// One point cannot be interpolated between, so it fills its own grid point only.
		Assert.assertEquals(Arrays.asList("?", "5", "?"), column(result, "b"));
	}

	@Test
	public void spansAfterAGapStartAtTheFirstGridPointOfNegativeIndices() throws Exception {
		String parameters = "<parameter key=\"time_index_attribute\" value=\"time\"/><parameter key=\"sample_distance\" value=\"1000\"/>"
				+ "<parameter key=\"divide_by_gaps\" value=\"true\"/><parameter key=\"gap_distance\" value=\"1500\"/>";
		// The gaps 6500 and 1500 both reach the 1500 threshold, so each point forms its own span.
		ExampleSet data = data("time:integer,temp:real", "-9000,1", "-2500,2", "-1000,3");
		ExampleSet result = work(process(op("resample_multiple_series", parameters, "example sets 1")), "exampleSet output", data);
		// The span starting at -2500 begins at -2000, the first grid point not before it, not at
		// -3000.
		Assert.assertEquals(Arrays.asList("-9000", "-2000", "-1000"), column(result, "time"));
	}

	@Test
	public void averagesOverCenteredTimeWindows() throws Exception {
		// The 2000-long window is centred on each timestamp, reaching 1000 to each side with both
		// ends included.
		String parameters = "<parameter key=\"timestamp_attribute\" value=\"time\"/><parameter key=\"window_length\" value=\"2000\"/>"
				+ "<parameter key=\"window_position\" value=\"Centered around Now\"/>";
		Process process = process(op("moving_average_timebased", parameters, "example set input")
				+ "<connect from_op=\"Op\" from_port=\"example set output\" to_port=\"result 1\"/>");
		// The timestamps are not in order. The expected averages show the output ordered by time.
		ExampleSet result = (ExampleSet) process.run(new IOContainer(data("time:integer,temp:real", "2000,4", "0,1", "1000,2"))).getElementAt(0);
		// At 0 the window holds {1,2}=1.5. At 1000 it holds {1,2,4}=2.333…. At 2000 it holds
		// {2,4}=3.
		Assert.assertEquals(Arrays.asList("1.5", "2.3333333333333335", "3"), column(result, "moving_average(temp)"));
		// The timestamp attribute gets no moving average of its own.
		Assert.assertNull(result.getAttributes().get("moving_average(time)"));
	}

	/** Plays a generated tenth of a second of a wave on the sound card, which in tests is ALSA's null device (pom.xml). */
	@Test
	public void playAudioPlaysAWavePassingTheSetThroughAndRefusesBytesOfNoAudioFormat() throws Exception {
		// The example set enters on "through 1" and the audio bytes on "file object". Only the
		// pass-through is wired to the results.
		Process process = process(op("play_audio", "", "through 1", "file object") + "<connect from_op=\"Op\" from_port=\"through 1\" to_port=\"result 1\"/>");
		try {
			// These bytes match no audio file format, so playing fails.
			process.run(new IOContainer(series(), new BufferedFileObject("no audio".getBytes())));
			Assert.fail();
		} catch (UserError e) {
			// This identifier has no "toolkit." prefix, unlike the operator errors above.
			Assert.assertEquals("unsupported_audio_format", e.getErrorIdentifier());
		}
		OutputPort through = process.getOperator("Op").getOutputPorts().getPortByName("through 1");
		// After the failed run the port still carries example set metadata but holds no data.
		Assert.assertTrue(through.getMetaData() instanceof ExampleSetMetaData);
		Assert.assertNull(through.getRawData());

		// 800 samples at 8000 per second give the stated length. 100·sin keeps each sample within
		// a signed byte.
		byte[] samples = new byte[800];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (byte) (100 * Math.sin(i / 3.0));
		}
		ByteArrayOutputStream wave = new ByteArrayOutputStream();
		// The samples are wrapped as 8-bit, mono, signed, little-endian PCM and written as a WAVE
		// file into memory.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 8, 1, true, false), samples.length),
				AudioFileFormat.Type.WAVE, wave);
		ExampleSet set = series();
		// A successful run hands on the very same set instance, not a copy.
		Assert.assertSame(set, process.run(new IOContainer(set, new BufferedFileObject(wave.toByteArray()))).getElementAt(0));
	}
}
