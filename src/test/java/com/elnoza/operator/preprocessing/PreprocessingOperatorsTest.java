/*
 * Checks the toolkit's preprocessing operators one at a time on example sets built from compact
 * column strings. data parses each "name:type:values" column into a table. run sets parameters
 * from key-value pairs, delivers the set to the operator's example set input, calls doWork and
 * reads the example set output. values renders one column as comma-joined strings for comparison.
 * Tests that need connected ports or a subprocess take the operator from a process parsed by
 * process instead of creating it by key.
 */
package com.elnoza.operator.preprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elnoza.operator.LicensedOperatorChain;
import com.rapidminer.Process;
import com.rapidminer.ProcessRunner;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.OperatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The preprocessing operators, each run on a small example set.
 */
public class PreprocessingOperatorsTest {

	@BeforeClass
	public static void init() {
		// Runs once before all tests, so operator creation by key and process parsing find
		// RapidMiner initialized.
		RapidMiner.init();
	}

	@Test
	public void declareValidValuesTakesBoundsFromParametersConfigurationSetAndEnumeration() throws Exception {
		// V's configuration port is wired to Cfg only inside the process; the configuration set
		// itself is delivered directly below. The min parameter is 0, and the enumeration entry
		// gives hum a minimum of 10 and leaves the maximum empty.
		Operator valid = process("<operator class='read_csv' name='Cfg'/><operator class='toolkit:declare_valid_values' name='V'>"
				+ "<parameter key='min' value='0'/><parameter key='validation_attribute_name' value='att'/>"
				+ "<parameter key='min_attribute_name' value='lo'/><parameter key='max_attribute_name' value='hi'/>"
				+ "<enumeration key='custom_validation_configuration'><parameter key='t' value='hum.10.'/></enumeration></operator>"
				+ "<connect from_op='Cfg' from_port='output' to_op='V' to_port='valid_values_configuration_set'/>").getOperator("V");
		// The configuration row names temp, with no lower bound and an upper bound of 40.
		valid.getInputPorts().getPortByName("valid_values_configuration_set").receive(data("att:polynominal:temp", "lo:real:?", "hi:real:40"));
		ExampleSet result = run(valid, data("temp:real:-1,30,50", "hum:integer:5,20,?"));
		// With lo missing, the min parameter 0 applies, so -1 and 50 fall outside 0 to 40 and
		// become missing, while 30 stays.
		assertEquals("?,30,?", values(result, "temp"));
		// From the entry, 5 is below 10 and becomes missing, 20 stays, and the missing value stays
		// missing.
		assertEquals("?,20,?", values(result, "hum"));
	}

	@Test
	public void declareValidValuesRefusesAnEntryWithMinAboveMax() {
		UserError e = assertThrows(UserError.class,
				() -> run("toolkit:declare_valid_values", data("hum:integer:5,20"), "custom_validation_configuration", "hum.30.10"));
		assertEquals("toolkit.min_max.wrong_input", e.getErrorIdentifier());
	}

	@Test
	public void generateHashDigestsTheSelectedValuesInNameOrder() throws Exception {
		ExampleSet result = run("toolkit:generate_hash", data("n:real:1", "a:polynominal:x"), "hash_method", "MD5", "attribute_name", "h");
		// The expected digest is fixed, so changing which values are hashed, their order or the
		// encoding breaks this check. Per the test name, the values are taken in attribute name
		// order, a before n.
		assertEquals("xxzZUdWtyESYuXM+F3mr7Q==", values(result, "h"));
	}

	@Test
	public void generateHashNamesAnUnavailableMethod() {
		OperatorException e = assertThrows(OperatorException.class,
				() -> run("toolkit:generate_hash", data("a:polynominal:x"), "hash_method", "MD4", "attribute_name", "h"));
		// MD4 is expected to be unavailable, and the message must name the method that was
		// requested.
		assertEquals("The hash method MD4 is not available.", e.getMessage());
	}

	@Test
	public void generateConcatenationJoinsInTheGivenOrder() throws Exception {
		ExampleSet result = run("toolkit:generate_concatenation", data("a:polynominal:x", "b:real:2.25"), "attribute_name", "c", "concat_attributes",
				"b|a", "separator", "-", "prefix", "<", "postfix", ">");
		// The order follows concat_attributes, b before a, not the column order. The real value
		// 2.25 appears as 2.2 in the joined text, with "-" between values inside the "<" prefix
		// and ">" postfix.
		assertEquals("<2.2-x>", values(result, "c"));
	}

	@Test
	public void generateConcatenationOffersTheSelectorOnce() throws Exception {
		// Counts the parameter types keyed attribute_filter_type; exactly one may exist.
		assertEquals(1, OperatorService.createOperator("toolkit:generate_concatenation").getParameterTypes().stream()
				.filter(type -> type.getKey().equals("attribute_filter_type")).count());
	}

	@Test
	public void createFeaturesNamesAttributesByConstructionAndDropsDuplicates() throws Exception {
		Operator features = process("<operator class='toolkit:create_features' name='F'><process>"
				+ "<connect from_port='input 1' to_port='output 1'/></process></operator>").getOperator("F");
		// r is the only attribute without a construction.
		ExampleSet input = data("p:real:1", "q:real:1", "r:real:2");
		input.getAttributes().get("p").setConstruction("p*q");
		// p and q share the construction p*q, which makes them duplicates.
		input.getAttributes().get("q").setConstruction("p*q");
		features.getInputPorts().getPortByName("input 1").receive(input);
		((LicensedOperatorChain) features).doWork(true);
		// The output keeps one column named by its construction, p*q, and r under its own name.
		// The subprocess only passes input 1 to output 1, so F itself does the naming and
		// dropping.
		assertEquals("p*q\tr\n1\t2\n", ProcessRunner.format(features.getOutputPorts().getPortByName("output 1").getRawData()));
	}

	@Test
	public void makeNamesGreatAgainFormsGroupAndSpecifier() throws Exception {
		ExampleSet result = run("toolkit:make_names_great_again", data("sensor_temp_c:real:1", "room name:real:2"), "group", "true", "specifier", "true");
		// With group and specifier set, sensor_temp_c becomes Sensor::Temp_C, and the
		// space-separated "room name" becomes RoomName.
		assertEquals("Sensor::Temp_C\tRoomName\n1\t2\n", ProcessRunner.format(result));
		// With default parameters, a_b and "a b" are expected to convert to the same name, which
		// is refused.
		UserError e = assertThrows(UserError.class, () -> run("toolkit:make_names_great_again", data("a_b:real:1", "a b:real:2")));
		assertEquals("toolkit.duplicate_name", e.getErrorIdentifier());
	}

	@Test
	public void nominalToPolynominalKeepsTheLabel() throws Exception {
		ExampleSet input = data("y:binominal:yes", "v:real:1");
		input.getAttributes().setSpecialAttribute(input.getAttributes().get("y"), "label");
		// The label must come back as polynominal and keep its value yes.
		ExampleSet result = run("toolkit:nominal_to_polynominal", input, "include_special_attributes", "true");
		assertEquals(Ontology.POLYNOMINAL, result.getAttributes().getLabel().getValueType());
		assertEquals("yes", values(result, "y"));
	}

	@Test
	public void nominalToDateParsesInTheTimeZoneAndKeepsTheOriginal() throws Exception {
		// The value contains a colon, which survives because data splits each column at most
		// twice.
		ExampleSet result = run("toolkit:nominal_to_date", data("when:polynominal:2024-03-01 08:00"), "date_type", "date_time", "date_format",
				"yyyy-MM-dd HH:mm", "time_zone", "UTC", "keep_old_attributes", "true");
		Attribute when = result.getAttributes().get("when");
		assertEquals(Ontology.DATE_TIME, when.getValueType());
		// The expected milliseconds are the parsed wall time read in UTC; another time_zone would
		// shift them by its offset.
		assertEquals(1709280000000d, result.iterator().next().getValue(when), 0);
		// keep_old_attributes keeps the original text under the name with _nominal appended.
		assertEquals("2024-03-01 08:00", values(result, "when_nominal"));
		// The text does not match the format, so parsing fails with the user error identified as
		// 931.
		UserError e = assertThrows(UserError.class, () -> run("toolkit:nominal_to_date", data("when:polynominal:1 March"), "date_format", "yyyy-MM-dd"));
		assertEquals("931", e.getErrorIdentifier());
	}

	@Test
	public void nominalToDateKeepsTheTimeOfDayInTheSelectedTimeZone() throws Exception {
		ExampleSet result = run("toolkit:nominal_to_date", data("when:polynominal:01:30"), "date_type", "time", "date_format", "HH:mm", "time_zone",
				"Asia/Tokyo");
		// Tokyo is nine hours ahead of UTC, so 01:30 there is 1.5 h − 9 h = −7.5 h from the epoch,
		// which is −27,000,000 ms. Only the time of day counts.
		assertEquals(-27000000d, result.iterator().next().getValue(result.getAttributes().get("when")), 0);
	}

	private static Process process(String operators) throws Exception {
		// Wraps the given operators in a root process, so tests can fetch them by name with their
		// ports connected as in a real process.
		return new Process("<process version='9.10'><operator class='process' name='Process'><process>" + operators + "</process></operator></process>");
	}

	/** An example set of columns "name:type:value,value,..." with "?" for a missing value. */
	private static ExampleSet data(String... columns) {
		List<Attribute> attributes = new ArrayList<>();
		for (String column : columns) {
			// Splitting at most twice lets values contain colons, as times like 08:00 do. The type
			// name is looked up among the ontology's value type names.
			String[] parts = column.split(":", 3);
			attributes.add(AttributeFactory.createAttribute(parts[0], Ontology.ATTRIBUTE_VALUE_TYPE.mapName(parts[1])));
		}
		GrowingExampleTable table = ExampleSets.createTableFrom(attributes);
		// The row count comes from the first column. A later column with fewer values fails with
		// an index error, and values may not contain commas.
		for (int row = 0; row < columns[0].split(":", 3)[2].split(",").length; row++) {
			double[] values = new double[columns.length];
			for (int i = 0; i < columns.length; i++) {
				String cell = columns[i].split(":", 3)[2].split(",")[row];
				Attribute attribute = attributes.get(i);
				// "?" becomes NaN, the missing value. Nominal cells become their index in the
				// attribute's mapping, and others are parsed as doubles; for example,
				// hum:integer:5,20,? gives 5, 20 and NaN.
				values[i] = cell.equals("?") ? Double.NaN : attribute.isNominal() ? attribute.getMapping().mapString(cell) : Double.parseDouble(cell);
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		return table.createExampleSet();
	}

	private static ExampleSet run(String key, ExampleSet input, String... parameters) throws Exception {
		return run(OperatorService.createOperator(key), input, parameters);
	}

	private static ExampleSet run(Operator operator, ExampleSet input, String... parameters) throws OperatorException {
		// Parameters come in key-value pairs; an odd count fails with an index error on the
		// missing value.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		// Operators run this way must have ports named "example set input" and "example set
		// output".
		operator.getInputPorts().getPortByName("example set input").receive(input);
		operator.doWork();
		// getDataOrNull gives null when the operator delivered nothing to the port.
		return operator.getOutputPorts().getPortByName("example set output").getDataOrNull(ExampleSet.class);
	}

	private static String values(ExampleSet set, String name) {
		StringJoiner joiner = new StringJoiner(",");
		for (Example example : set) {
			// getValueAsString shows a missing value as "?", which the expected strings depend on.
			joiner.add(example.getValueAsString(set.getAttributes().get(name)));
		}
		return joiner.toString();
	}
}
