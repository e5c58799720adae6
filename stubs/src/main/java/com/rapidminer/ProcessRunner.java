// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.File;
import java.util.Iterator;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.repository.RepositoryLocation;

/**
 * The host's command line: starts the host, runs the process file or repository process
 * (//Repository/path) named by the argument and prints each result, an example set as a text table.
 */
public class ProcessRunner {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: ProcessRunner <process file or //Repository/path>");
			System.exit(2);
		}
		RapidMiner.init();
		Process process = args[0].startsWith(RepositoryLocation.REPOSITORY_PREFIX) ? new RepositoryProcessLocation(new RepositoryLocation(args[0])).load()
				: new Process(new File(args[0]));
		try {
			IOContainer results = process.run();
			for (int i = 0; i < results.size(); i++) {
				System.out.println("Result " + (i + 1) + ":");
				System.out.println(format(results.getElementAt(i)));
			}
		} catch (com.rapidminer.operator.OperatorException e) {
			System.err.println("Process failed: " + e.getMessage());
			System.exit(1);
		}
	}

	/** An example set as a tab-separated table with a header; anything else by toString(). */
	public static String format(IOObject object) {
		if (!(object instanceof ExampleSet)) {
			return String.valueOf(object);
		}
		ExampleSet set = (ExampleSet) object;
		StringBuilder builder = new StringBuilder();
		Iterator<Attribute> attributes = set.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			builder.append(attributes.next().getName()).append(attributes.hasNext() ? "\t" : "\n");
		}
		for (Example example : set) {
			attributes = set.getAttributes().allAttributes();
			while (attributes.hasNext()) {
				builder.append(example.getValueAsString(attributes.next())).append(attributes.hasNext() ? "\t" : "\n");
			}
		}
		return builder.toString();
	}
}
