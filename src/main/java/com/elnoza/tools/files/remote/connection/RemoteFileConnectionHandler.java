package com.elnoza.tools.files.remote.connection;

import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator;
import com.rapidminer.connection.ConnectionHandlerRegistry;
import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.adapter.ConnectionAdapter;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaDataError;
import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.conditions.EqualStringCondition;
import com.rapidminer.parameter.conditions.NonEqualStringCondition;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.repository.RepositoryAccessor;
import com.rapidminer.tools.FunctionWithThrowable;
import com.rapidminer.tools.I18N;
import com.rapidminer.tools.ValidationUtil;
import com.rapidminer.tools.config.Configurable;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ConfigurationManager;
import com.rapidminer.tools.config.ParameterTypeConfigurable;
import com.rapidminer.tools.usagestats.ActionStatisticsCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Connection handler for remote file connections. It reuses the configurator's parameters and adds
 * static helpers that let one operator hold several connections, each told apart by a prefix.
 */
public class RemoteFileConnectionHandler extends ConnectionAdapterHandler<RemoteFileConnectionConfigurable> {

	/**
	 * Suffix of the source parameter; the real key is prefix + this. For example, prefix "target_"
	 * gives "target_connection_source".
	 */
	public static final String STRING = "connection_source";

	/** Connection source value for a connection configured directly in the operator. */
	public static final String PREDEFINED_MODE = "predefined";

	/** Connection source value for a connection taken from the repository. */
	public static final String REPOSITORY_MODE = "repository";
	/**
	 * Predefined comes first, in the order the options are offered.
	 */
	private static final String[] CONNECTION_SOURCE_MODES = new String[] { PREDEFINED_MODE, REPOSITORY_MODE };

	public RemoteFileConnectionHandler() {
		super("toolkit");
	}

	@Override
	public Class<RemoteFileConnectionConfigurable> getConfigurableClass() {
		return RemoteFileConnectionConfigurable.class;
	}

	@Override
	public String getTypeId() {
		return RemoteFileConnectionConfigurable.TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return RemoteFileConnectionConfigurator.I18N_BASE_KEY;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		return new RemoteFileConnectionConfigurator().getParameterTypes(parameterHandler);
	}

	/**
	 * Creates the set of {@link ConnectionAdapter} related parameters. Use this method if the
	 * related {@link Operator} implements the {@link ConnectionSelectionProviderAdvanced}.
	 * This method will create a {@link ParameterTypeStringCategory} parameter
	 * {@value #STRING} with the options {@code predefined} followed by
	 * {@code repository} which represent if the user wants to
	 * configure a connection for each operator the remote filesystem is used in or to resgister a
	 * connection in the repository and access this connection from multiple operators. In that case
	 * a {@link ConnectionInformationSelectorAdvanced} with an additional input port is added
	 * automatically. If the operator is no {@link ConnectionSelectionProviderAdvanced} or no handler
	 * is registered for the type, {@code pConfigurable} is returned as a single item list with
	 * {@link ParameterType#setOptional(boolean)} set to {@code false}.
	 *
	 * @param operator
	 * 		Aka {@code this}, the operator with the {@link ConnectionSelectionProviderAdvanced}
	 * 		interface
	 * @param typeID
	 * 		the type id of the {@link ConnectionAdapter} configurable.
	 * @param pConfigurable
	 * 		the parameter type configurable from the responsible {@link ConnectionAdapterHandler},
	 * 		create this parameter type and add it to the returned list of parameters
	 * @param prefix
	 * 		String for prefix when using two or more RemoteFileConnection,
	 * 		and thus two or more ConnectionInformationSelectorAdvanced (ciAS), to avoid mixing up
	 * 		the parameter "connection_source"
	 * @return a list with our new parameters and {@code pConfigurable}.
	 */
	public static List<ParameterType> getConnectionParametersAdvanced(Operator operator, String typeID,
			ParameterTypeConfigurable pConfigurable, String prefix) {
		ValidationUtil.requireNonNull(pConfigurable, "configurable parameter type");
		// The capacity of 3 is only an initial size; the selector parameters can grow the list.
		List<ParameterType> parameters = new ArrayList<>(3);
		parameters.add(pConfigurable);
		ConnectionAdapterHandler connectionAdapterHandler = getHandler(typeID);
		if (connectionAdapterHandler != null && operator instanceof ConnectionSelectionProviderAdvanced) {
			// New operators default to repository mode. Operators at or below the old
			// compatibility level default to predefined.
			ParameterTypeStringCategory connectionSource = new ParameterTypeStringCategory(prefix + STRING,
					"select where to look for connections", CONNECTION_SOURCE_MODES, REPOSITORY_MODE, false) {

				// predefined mode for operators from before the new connection management
				@Override
				public Object getDefaultValue() {
					if (operator.getCompatibilityLevel().isAtMost(ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT)) {
						return PREDEFINED_MODE;
					}
					return super.getDefaultValue();
				}
			};
			connectionSource.setExpert(false);
			// Placed at index 0 so the source choice comes before the configurable.
			parameters.add(0, connectionSource);
			// The configurable is shown only in predefined mode, and it is optional because
			// repository mode does not use it.
			pConfigurable.registerDependencyCondition(new EqualStringCondition(operator, prefix + STRING, true, PREDEFINED_MODE));
			pConfigurable.setOptional(true);
			ConnectionSelectionProviderAdvanced connectionSelectionProvider = (ConnectionSelectionProviderAdvanced) operator;
			// One selector is kept per prefix. A repeated call for the same prefix reuses it and
			// adds no second port transformation or warning rule.
			ConnectionInformationSelectorAdvanced cis = connectionSelectionProvider.getConnectionSelector(prefix);
			if (cis == null) {
				cis = new ConnectionInformationSelectorAdvanced(operator, connectionAdapterHandler.getType(), prefix);
				connectionSelectionProvider.setConnectionSelector(prefix, cis);
				cis.makeDefaultPortTransformation();
				// Warns that the connection is deprecated when the selector's input is absent or
				// unconnected and the source is predefined or unset.
				operator.getTransformer()
						.addRule(() -> Optional.ofNullable(connectionSelectionProvider.getConnectionSelector(prefix)).filter(
								sel -> sel.getInput() == null || !sel.getInput().isConnected())//keep only selectors without connected input
								.flatMap(FunctionWithThrowable.suppress(sel -> operator.getParameter(prefix + STRING))//receive parameter value
										.andThen(mode -> Optional.of(mode == null ? PREDEFINED_MODE : mode)))//if null change to predefined
								.filter(givenSource -> PREDEFINED_MODE.equals(givenSource))//check value equals predefined
								.map(s -> new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, operator.getPortOwner(), "connection.deprecated"))
								.ifPresent(operator::addError));
			}
			if (cis.getInput() != null) {
				// The source parameter's visibility depends on whether the selector's input port
				// is connected.
				connectionSource.registerDependencyCondition(new PortConnectedCondition(operator, cis::getInput, false, false));
			}
			List<ParameterType> cisTypes = ConnectionInformationSelectorAdvanced.createParameterTypes(cis, prefix);

			NonEqualStringCondition repoModeCondition = new NonEqualStringCondition(operator, prefix + STRING, true, PREDEFINED_MODE);
			// peek is used only to attach the condition, so the selector parameters are hidden in
			// predefined mode.
			cisTypes.stream().peek(p -> p.registerDependencyCondition(repoModeCondition)).forEach(parameters::add);
		} else {
			// Without a handler or a provider operator, the configurable is the only way to choose
			// a connection, so it is required.
			pConfigurable.setOptional(false);
		}
		return parameters;
	}

	/**
	 * Retrieves an adapter from the given operator. Use this method if the related {@link Operator}
	 * implements the {@link ConnectionSelectionProviderAdvanced}, and uses
	 * {@link #getConnectionParametersAdvanced(Operator, String, ParameterTypeConfigurable, String)}
	 * to create Parameters, or at an equivalent composition.
	 *
	 * @param <T>
	 * 		this parameter will be inferred, the cast will be unchecked if an error occurs, thus it
	 * 		is always recommended to store the result into a variable with the casted type, i.e.
	 *        {@code final S adapter = RemoteFileConnectionHandler#getAdapterAdvanced(Operator, String, String, String);}
	 * @param operator
	 * 		Aka {@code this}, the operator with the {@link ConnectionSelectionProviderAdvanced}
	 * 		interface
	 * @param pConfigurableParameterKey
	 * 		the key of the parameter used to {@code pConfigurable} from
	 * 		{@link #getConnectionParametersAdvanced(Operator, String, ParameterTypeConfigurable, String)}
	 * 		.
	 * @param typeID
	 * 		the type id of the {@link Configurable}, as supported by the
	 * 		{@link ConfigurationManager}
	 * @param prefix
	 * 		String for prefix when using two or more RemoteFileConnection,
	 * 		and thus two or more ConnectionInformationSelectorAdvanced (cis), to avoid mixing up
	 * 		the parameter "connection_source"
	 * @return the specific Configurable instance using the available parameter keys your
	 * 		ParameterTYpes uses to configure your ConfigurableType
	 * @throws ConfigurationException
	 * 		if the repository object could not be found or created
	 * @throws UserError
	 * 		if any user set parameters are violated
	 */
	public static <T extends Configurable> T getAdapterAdvanced(Operator operator, String pConfigurableParameterKey, String typeID, String prefix)
			throws ConfigurationException, UserError {
		com.rapidminer.Process process = operator.getProcess();
		// The accessor is null when the operator belongs to no process.
		RepositoryAccessor accessor = process == null ? null : process.getRepositoryAccessor();
		return getAdapterAdvanced(operator, pConfigurableParameterKey, typeID, accessor, prefix);
	}

	public static <T extends Configurable> T getAdapterAdvanced(Operator operator, String pConfigurableParameterKey, String typeID,
			RepositoryAccessor accessor, String prefix) throws UserError, ConfigurationException {
		String connectionSource;
		// An unset source is kept as null, which the check below treats like predefined mode.
		if (ValidationUtil.requireNonNull(operator, "operator").isParameterSet(prefix + STRING)) {
			connectionSource = operator.getParameter(prefix + STRING);
		} else {
			connectionSource = null;
		}

		boolean inputConnected = false;
		ConnectionInformationSelectorAdvanced cis = null;
		if (operator instanceof ConnectionSelectionProviderAdvanced) {
			cis = ((ConnectionSelectionProviderAdvanced) operator).getConnectionSelector(prefix);
			inputConnected = cis != null && cis.getInput() != null && cis.getInput().isConnected();
		}
		// A connected input always uses the new connection path, even if predefined is selected.
		// Without one, the legacy lookup is used when there is no selector, no source value or
		// predefined mode.
		if (!inputConnected && (cis == null || connectionSource == null || PREDEFINED_MODE.equals(connectionSource))) {
			String configurableName = operator.getParameter(pConfigurableParameterKey);
			T oldConnection = (T) ConfigurationManager.getInstance().lookup(typeID, configurableName, accessor);
			ActionStatisticsCollector.INSTANCE.logOldConnection(operator, typeID);
			operator.logWarning(I18N.getErrorMessage("process.error.connection.deprecated"));
			return oldConnection;
		} else {
			cis.passDataThrough();
			ConnectionInformation connection = cis.getConnection();
			// The handler is chosen by the selector's connection type; typeID only appears in the
			// error message.
			ConnectionAdapterHandler<ConnectionAdapter> handler = ConnectionAdapterHandler.getHandler(cis.getConnectionType());
			if (handler == null) {
				throw new UserError(operator, "connection.adapter.no_handler_registered", typeID);
			}
			// Unchecked cast: a type mismatch surfaces only where the caller assigns the result.
			T newConnection = (T) handler.getAdapter(connection, operator);
			ActionStatisticsCollector.INSTANCE.logNewConnection(operator, connection);
			return newConnection;
		}
	}

	/**
	 * Creates a process setup rule for your Operator. Use this method if the related
	 * {@link Operator} implements the {@link ConnectionSelectionProviderAdvanced}.
	 * The purpose of this method is to check for available connection or any kind of inconsistency
	 * between input connected {@link ConnectionInformation connections} and
	 * {@link #getAdapterAdvanced(Operator, String, String, String)} call.
	 *
	 * @param operator
	 * 		aka {@code this} which implements the {@link ConnectionSelectionProviderAdvanced}
	 * @param <O>
	 * 		the type of the operator, used to cast the {@link ConnectionSelectionProviderAdvanced},
	 * 		you may just pass the current operator
	 * @return a meta data rule
	 */
	public static <O extends Operator & ConnectionSelectionProviderAdvanced> MDTransformationRule createProcessSetupRuleAdvance(O operator) {
		// Reports at most one problem per run. It stops at the first missing selector or the first
		// type mismatch, leaving later keys unchecked. A MetaDataError goes on the selector's
		// input port if there is one, and otherwise on the operator.
		return () -> {
			for (String key : operator.getAvailableKeys()) {
				ConnectionInformationSelectorAdvanced selector = operator.getConnectionSelector(key);
				if (selector == null) {
					return;
				}
				ProcessSetupError error = selector.checkConnectionTypeMatch(operator);
				if (error == null) {
					continue;
				} else {
					if (error instanceof MetaDataError) {
						InputPort input = selector.getInput();
						if (input != null) {
							input.addError((MetaDataError) error);
							return;
						}
					}
					operator.addError(error);
					return;
				}
			}
		};
	}

}
