// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.adapter;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.connection.ConnectionHandlerRegistry;
import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.util.ConnectionInformationSelector;
import com.rapidminer.connection.util.ConnectionSelectionProvider;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.conditions.EqualStringCondition;
import com.rapidminer.parameter.conditions.NonEqualStringCondition;
import com.rapidminer.repository.RepositoryAccessor;
import com.rapidminer.tools.config.AbstractConfigurator;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ConfigurationManager;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

/**
 * The handler of one connection type: makes its adapters from stored connections, and gives
 * operators the parameters and the selector that choose a connection, either one configured by
 * name ("predefined") or a stored one ("repository", from the connection port or an entry).
 */
public abstract class ConnectionAdapterHandler<T extends ConnectionAdapter> extends AbstractConfigurator<T> {

	public static final String PARAMETER_CONNECTION_SOURCE = "connection_source";
	public static final String PREDEFINED = "predefined";
	public static final String REPOSITORY = "repository";

	private final String namespace;

	public ConnectionAdapterHandler(String namespace) {
		this.namespace = namespace;
	}

	/** The connection type, "namespace:id". */
	public String getType() {
		return namespace + ":" + getTypeId();
	}

	/** The adapter holding the connection's values. */
	public T getAdapter(ConnectionInformation connection, Operator operator) throws ConfigurationException {
		return create(connection.getConfiguration().getName(), connection.getConfiguration().getValues());
	}

	/** The handler of the type, or of the type id without namespace; null if none. */
	@SuppressWarnings("unchecked")
	public static <T extends ConnectionAdapter> ConnectionAdapterHandler<T> getHandler(String type) {
		return (ConnectionAdapterHandler<T>) ConnectionHandlerRegistry.getInstance().getHandler(type);
	}

	/**
	 * The configurable parameter, and for a {@link ConnectionSelectionProvider} also the source
	 * choice and the selector's parameters; the selector and its ports are made once.
	 */
	public static List<ParameterType> getConnectionParameters(Operator operator, String typeId, ParameterTypeConfigurable configurable) {
		List<ParameterType> types = new ArrayList<>();
		types.add(configurable);
		ConnectionAdapterHandler<?> handler = getHandler(typeId);
		if (handler == null || !(operator instanceof ConnectionSelectionProvider)) {
			configurable.setOptional(false);
			return types;
		}
		types.add(0, new ParameterTypeStringCategory(PARAMETER_CONNECTION_SOURCE, "Where to look for the connection.", new String[] { PREDEFINED, REPOSITORY },
				REPOSITORY, false));
		configurable.registerDependencyCondition(new EqualStringCondition(operator, PARAMETER_CONNECTION_SOURCE, true, PREDEFINED));
		configurable.setOptional(true);
		ConnectionSelectionProvider provider = (ConnectionSelectionProvider) operator;
		if (provider.getConnectionSelector() == null) {
			ConnectionInformationSelector selector = new ConnectionInformationSelector(operator.getInputPorts().createPort("connection"),
					operator.getOutputPorts().createPort("connection"), operator, handler.getType());
			provider.setConnectionSelector(selector);
			selector.makeDefaultPortTransformation();
		}
		for (ParameterType type : ConnectionInformationSelector.createParameterTypes(provider.getConnectionSelector())) {
			type.registerDependencyCondition(new NonEqualStringCondition(operator, PARAMETER_CONNECTION_SOURCE, false, PREDEFINED));
			types.add(type);
		}
		return types;
	}

	/**
	 * The adapter of the operator's connection: the stored one when the connection port is
	 * connected or the source is the repository, else the configurable the parameter names.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ConnectionAdapter> T getAdapter(Operator operator, String configurableKey, String typeId, RepositoryAccessor accessor)
			throws ConfigurationException, UserError {
		ConnectionInformationSelector selector = operator instanceof ConnectionSelectionProvider
				? ((ConnectionSelectionProvider) operator).getConnectionSelector() : null;
		if (selector != null && (selector.getInput().isConnected() || REPOSITORY.equals(operator.getParameter(PARAMETER_CONNECTION_SOURCE)))) {
			selector.passDataThrough();
			ConnectionInformation connection = selector.getConnection();
			ConnectionAdapterHandler<T> handler = getHandler(typeId);
			if (handler == null || !handler.getType().equals(connection.getConfiguration().getType())) {
				throw new UserError(operator, "connection.mismatched_type", connection.getConfiguration().getType(), typeId);
			}
			return handler.getAdapter(connection, operator);
		}
		return (T) ConfigurationManager.getInstance().lookup(typeId, operator.getParameter(configurableKey), accessor);
	}

	/** A setup rule reporting a connection of another type at the operator's connection port. */
	public static <O extends Operator & ConnectionSelectionProvider> MDTransformationRule createProcessSetupRule(O operator) {
		return () -> {
			ConnectionInformationSelector selector = operator.getConnectionSelector();
			ProcessSetupError error = selector == null ? null : selector.checkConnectionTypeMatch(operator);
			if (error != null) {
				operator.addError(error);
			}
		};
	}
}
