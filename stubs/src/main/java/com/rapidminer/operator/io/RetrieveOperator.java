// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.io;

import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/**
 * The host's retrieve operator, in its plainest form: delivers the object stored at a repository
 * location.
 */
public class RetrieveOperator extends Operator {

	public static final String PARAMETER_REPOSITORY_ENTRY = "repository_entry";

	private final OutputPort output = getOutputPorts().createPort("output");

	public RetrieveOperator(OperatorDescription description) {
		super(description);
		// This stub announces only a generic IOObject at the output before the run, whereas the
		// host's retrieve operator delivers the metadata stored with the repository entry.
		getTransformer().addGenerationRule(output, IOObject.class);
	}

	@Override
	public void doWork() throws OperatorException {
		RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_ENTRY);
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof IOObjectEntry)) {
				throw new UserError(this, "no_repository_object", location);
			}
			output.deliver(((IOObjectEntry) entry).retrieveData(null));
		} catch (RepositoryException e) {
			throw new UserError(this, e, "repository_access_failed", location, e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_ENTRY, "The repository entry to retrieve.", false));
		return types;
	}
}
