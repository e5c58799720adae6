// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.operator.ProcessSetupError.Severity;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterHandler;

/**
 * Demands an example set that holds the attributes whose names parameters give.
 */
public class AttributeSetPrecondition extends ExampleSetPrecondition {

	/** Gives the attribute names to look for. */
	public interface AttributeNameProvider {

		String[] getRequiredAttributeNames();
	}

	private final AttributeNameProvider[] providers;

	public AttributeSetPrecondition(InputPort inputPort, AttributeNameProvider... providers) {
		super(inputPort);
		this.providers = providers;
	}

	@Override
	public void makeAdditionalChecks(ExampleSetMetaData metaData) {
		for (AttributeNameProvider provider : providers) {
			for (String name : provider.getRequiredAttributeNames()) {
				if (name != null && !name.isEmpty() && metaData.containsAttributeName(name) == MetaDataInfo.NO) {
					getInputPort().addError(new SimpleMetaDataError(Severity.ERROR, getInputPort(), "missing_attribute", name));
				}
			}
		}
	}

	/** The values of the parameters, where set. */
	public static AttributeNameProvider getAttributesByParameter(ParameterHandler handler, String... parameterKeys) {
		return () -> {
			List<String> names = new ArrayList<>();
			for (String key : parameterKeys) {
				try {
					if (handler.isParameterSet(key)) {
						names.add(handler.getParameterAsString(key));
					}
				} catch (UndefinedParameterError e) {
					// not set
				}
			}
			return names.toArray(new String[0]);
		};
	}

	/** The given column of each entry of a list parameter. */
	public static AttributeNameProvider getAttributesByParameterListEntry(ParameterHandler handler, String parameterListKey, int entry) {
		return () -> {
			List<String> names = new ArrayList<>();
			try {
				for (String[] pair : handler.getParameterList(parameterListKey)) {
					names.add(pair[entry]);
				}
			} catch (UndefinedParameterError e) {
				// not set
			}
			return names.toArray(new String[0]);
		};
	}
}
