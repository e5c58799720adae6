/*
 * Tests the toolkit's local file operators on temporary files made by the test: a gzip round trip,
 * reading MAT files in both byte orders, writing and reading objects, hashing into a macro,
 * encryption and decryption, and reading CSV in batches. Most tests go through work, which gives
 * one input, runs the operator licensed and returns one output's raw data. The tests also check
 * the errors for an unknown hash method, a wrong password and runs without a licence.
 */
package com.elnoza.operator.io;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.operator.OperatorTests.operator;
import static com.elnoza.ProcessTests.process;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.objects.DiscretizationModel;
import com.elnoza.objects.DiscretizationModel.RangeNameSchema;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.rapidminer.Process;
import com.rapidminer.ProcessRunner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.SimpleFileObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The local file operators behind the licence check, on files made here.
 */
public class FileOperatorsTest {

	/** Hands the input to the licensed operator, runs it and returns what it delivers at the output. */
	private static IOObject work(Operator operator, String in, IOObject input, String out) throws OperatorException {
		give(operator, in, input);
		((LicensedOperator) operator).doWork(true);
		// Returns the raw object, which callers cast to the type they expect.
		return operator.getOutputPorts().getPortByName(out).getRawData();
	}

	private static String text(IOObject file) throws Exception {
		// Reads the whole stream and turns the bytes into text with the platform's default
		// charset.
		return new String(((FileObject) file).openStream().readAllBytes());
	}

	private static File file(String suffix, byte[] content) throws Exception {
		// Each call makes a new temporary file, deleted when the JVM exits, and writes the given
		// bytes into it.
		File file = Files.createTempFile("files", suffix).toFile();
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void gzipRoundTripGivesTheSameBytes() throws Exception {
		IOObject packed = work(operator("toolkit:write_gzip_file"), "file object in", new SimpleFileObject(file(".txt", "a;b\n1;2\n".getBytes())),
				"gzip file object out");
		// Every gzip stream starts with the byte 0x1f, so the packed object is gzip data.
		Assert.assertEquals(0x1f, ((FileObject) packed).openStream().read());
		Assert.assertEquals("a;b\n1;2\n", text(work(operator("toolkit:read_gzip_file"), "gzip file object in", packed, "file object out")));
	}

	@Test
	public void matLabFileGivesEveryRowOfTheMatrix() throws Exception {
		// The size is exact: five ints (20 bytes), two single bytes and three doubles (24 bytes)
		// add up to 46. The three doubles are expected to become the rows of m_1.
		ByteBuffer content = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(3).putInt(1).putInt(0).putInt(2).put((byte) 'm')
				.put((byte) 0).putDouble(1.5).putDouble(2).putDouble(3);
		Operator read = operator("toolkit:read_mat_lab_file", "file", file(".mat", content.array()).getPath());
		// Runs through plain Operator.doWork rather than the licensed entry point.
		read.doWork();
		Assert.assertEquals("1.5,2,3", values(read, "output", "m_1"));
	}

	@Test
	public void matLabFileInBigEndianGivesEveryRowOfTheMatrix() throws Exception {
		// The same values are written big-endian, with a different leading int, and the reader is
		// expected to give the same three rows.
		ByteBuffer content = ByteBuffer.allocate(46).order(ByteOrder.BIG_ENDIAN).putInt(1000).putInt(3).putInt(1).putInt(0).putInt(2).put((byte) 'm')
				.put((byte) 0).putDouble(1.5).putDouble(2).putDouble(3);
		Operator read = operator("toolkit:read_mat_lab_file", "file", file(".mat", content.array()).getPath());
		read.doWork();
		Assert.assertEquals("1.5,2,3", values(read, "output", "m_1"));
	}

	/** Writes the object with Write Object and reads it back with Read Object, which is returned. */
	private static Operator roundTrip(IOObject object) throws Exception {
		Operator read = operator("toolkit:read_object");
		// The file object that Write Object delivers becomes Read Object's input.
		work(read, "file object in", work(operator("toolkit:write_object"), "object in", object, "file object out"), "object out");
		return read;
	}

	@Test
	public void exampleSetsAndModelsSurviveWritingAndReading() throws Exception {
		ExampleSet set = exampleSet("age;city$", "25;Rome", "45;Oslo");
		Assert.assertEquals("Rome,Oslo", values(roundTrip(set), "object out", "city"));
		// Bins age with the limits 20, 30, 40 and 50 and the NUMBER schema.
		DiscretizationModel model = new DiscretizationModel(set, new double[][] { { 20, 30, 40, 50 } }, RangeNameSchema.NUMBER,
				NumberFormat.getInstance(), true, new String[] { "age" }, "");
		DiscretizationModel read = (DiscretizationModel) roundTrip(model).getOutputPorts().getPortByName("object out").getRawData();
		// After the round trip the model still bins 25 into 1 and 45 into 3; the formatted text
		// has the age header and one line per row.
		Assert.assertEquals("age\n1\n3\n", ProcessRunner.format(read.apply(exampleSet("age", "25", "45"))));
	}

	@Test
	public void hashOfTheFileGoesIntoTheMacro() throws Exception {
		// The operator runs inside a process, so the macro handler that receives h exists.
		Process process = process("<operator class=\"toolkit:extract_hash\" name=\"Hash\"><parameter key=\"macro\" value=\"h\"/></operator>");
		work(process.getOperator("Hash"), "file object", new SimpleFileObject(file(".txt", "abc".getBytes())), "through 1");
		// The expected value is the fixed encoded hash of the three bytes abc, with hash_method
		// left unset.
		Assert.assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", process.getMacroHandler().getMacro("h"));
	}

	@Test
	public void anUnknownHashMethodIsNamedInTheError() throws Exception {
		try {
			work(operator("toolkit:extract_hash", "macro", "h", "hash_method", "SHA-0"), "file object", new BufferedFileObject(new byte[1]), "through 1");
			Assert.fail();
		} catch (OperatorException e) {
			// The error message names the hash method that was asked for.
			Assert.assertEquals("The hash method SHA-0 is not available.", e.getMessage());
		}
	}

	@Test
	public void encryptionRoundTripNeedsThePasswordAndALicence() throws Exception {
		IOObject encrypted = work(operator("toolkit:encrypt_file_object", "password", "pw"), "file object", new BufferedFileObject("data".getBytes()),
				"encrypted file object");
		// Decrypting with the same password gives back the original bytes.
		Assert.assertEquals("data", text(work(operator("toolkit:decrypt_file_object", "password", "pw"), "encrypted file object", encrypted,
				"decrypted file object")));
		try {
			work(operator("toolkit:decrypt_file_object", "password", "wrong"), "encrypted file object", encrypted, "decrypted file object");
			Assert.fail();
		} catch (OperatorException e) {
			// A wrong password makes decryption fail with a message that starts with "Error during
			// decryption".
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Error during decryption"));
		}
		for (String key : new String[] { "toolkit:encrypt_file_object", "toolkit:decrypt_file_object" }) {
			try {
				((LicensedOperator) operator(key, "password", "pw")).doWork(false);
				Assert.fail();
			} catch (UserError e) {
				Assert.assertEquals("toolkit.license_exceeded_functionality", e.getErrorIdentifier());
			}
		}
	}

	/** Read CSV Batchwise over five rows in batches of two, each batch delivered as it is read. */
	private static ParallelLoopingOperatorChain batches(boolean parallel) throws Exception {
		// A batch size of 2 over five rows gives batches of 2, 2 and 1. The subprocess passes each
		// batch set to output 1, where the batches are collected, and column 0 is declared as an
		// integer attribute named v.
		Process process = process("<operator class=\"toolkit:read_csv_batchwise\" name=\"Batches\"><parameter key=\"batch_size\" value=\"2\"/>"
				+ "<parameter key=\"enable_parallel_execution\" value=\"" + parallel + "\"/><list key=\"data_set_meta_data_information\">"
				+ "<parameter key=\"0\" value=\"v.true.integer.attribute\"/></list><process><connect from_port=\"batch set\" to_port=\"output 1\"/>"
				+ "</process></operator><connect from_op=\"Batches\" from_port=\"output 1\" to_port=\"result 1\"/>");
		Operator batches = process.getOperator("Batches");
		// A semicolon-separated file with the header v;w and five data rows.
		give(batches, "file", new SimpleFileObject(file(".csv", "v;w\n1;a\n2;b\n3;c\n4;d\n5;e\n".getBytes())));
		return (ParallelLoopingOperatorChain) batches;
	}

	private static String batchValues(ParallelLoopingOperatorChain batches) {
		StringBuilder text = new StringBuilder();
		for (IOObject batch : ((IOObjectCollection<?>) batches.getOutputPorts().getPortByName("output 1").getRawData()).getObjects()) {
			// Removes each batch's header line, joins its rows with spaces and ends each batch
			// with a bar.
			text.append(ProcessRunner.format(batch).replace("v\tw\n", "").replace('\n', ' ')).append('|');
		}
		return text.toString();
	}

	@Test
	public void csvBatchesGiveEveryRowOnce() throws Exception {
		ParallelLoopingOperatorChain batches = batches(false);
		batches.doWork(true);
		// Run sequentially, the batches keep their file order: two rows, two rows, then one.
		Assert.assertEquals("1\ta 2\tb |3\tc 4\td |5\te |", batchValues(batches));
	}

	@Test
	public void parallelBatchesNeedALicence() throws Exception {
		ParallelLoopingOperatorChain batches = batches(true);
		batches.doWork(true);
		// Parallel batches can arrive in any order, so the rows are split apart and sorted before
		// comparing.
		String[] rows = batchValues(batches).split("[ |]+");
		Arrays.sort(rows);
		Assert.assertEquals("[1\ta, 2\tb, 3\tc, 4\td, 5\te]", Arrays.toString(rows));
		try {
			// A new chain with parallel execution on, run without a licence, is refused with the
			// parallel-execution identifier.
			batches(true).doWork(false);
			Assert.fail();
		} catch (UserError e) {
			Assert.assertEquals("toolkit.license_exceeded_parallel_execution", e.getErrorIdentifier());
		}
	}
}
