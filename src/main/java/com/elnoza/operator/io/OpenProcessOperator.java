/*
 * Turns a repository entry into a process object on the "process" output. doWork resolves the
 * location from the "process" parameter, checks that the entry found there is a process entry, and
 * delivers a ProcessObject holding the entry's location and its XML. It then forwards whatever
 * arrived on the "through" inputs. The constructor's transformer rules let the output and the
 * pass-through ports show metadata before the process runs.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ProcessObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.util.List;

/**
 * An operator that opens a process from the repository as {@link ProcessObject}.
 *
 */
public class OpenProcessOperator extends LicensedOperator {

	/** The parameter name for &quot;The processs which should be opened.&quot; */
	private static final String PARAMETER_PROCESS = "process";

	private OutputPort processOutputPort = getOutputPorts().createPort("process");
	/**
	 * The extender is started during field initialization, so its port pairs exist before the
	 * constructor registers the pass-through rule.
	 */
	private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();


	/**
	 * OpenProcessOperator constructor.
	 * 
	 * @param description
	 *            the description of the operator, used by RapidMiner
	 */
	public OpenProcessOperator(OperatorDescription description) {
		super(description);

		// This declares a ProcessObject on the output at metadata time, although nothing is
		// delivered until doWork runs.
		this.getTransformer().addGenerationRule(processOutputPort, ProcessObject.class);
		this.getTransformer().addRule(throughExtender.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		RepositoryLocation location = RepositoryLocation.getRepositoryLocation(getParameterAsString(PARAMETER_PROCESS), this);
		try {
			Entry entry = location.locateEntry();
			// A missing entry and an entry of any other type, such as a data entry, both fall into
			// the error branch.
			if (entry != null && entry instanceof ProcessEntry) {
				ProcessEntry processEntry = (ProcessEntry) entry;
				processOutputPort.deliver(new ProcessObject(entry.getLocation(), processEntry.retrieveXML()));
				// Through data is forwarded only after the process object is delivered, so a
				// failed lookup forwards nothing.
				throughExtender.passDataThrough();
			} else {
				throw new UserError(this, "toolkit.no_process", getParameterAsString(PARAMETER_PROCESS));
			}
		} catch (RepositoryException e) {
			// Repository access failures are wrapped with their message; the UserError from the
			// else branch is not caught here.
			throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_PROCESS, "This is the process that will be loaded as file object for further processing.", true, false, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
