/*
 * The extension's start class hooks its features into host registries and keeps no state beyond
 * its two constants. At start-up, initPlugin registers licence handling, six expression functions
 * under the key "toolkit", two repository types, a remote file connection type and three settings.
 * Once the main window exists, initGui adds menu actions, a cell editor and process navigation.
 * getParameterValue reads from the same ParameterService that initPlugin fills with those
 * settings.
 */
package com.rapidminer.extension;

import com.elnoza.gui.MultipleSelectionCellEditor;
import com.elnoza.gui.ProcessNavigationService;
import com.elnoza.gui.actions.MeasureProcessExecutionPerformanceToggleAction;
import com.elnoza.gui.actions.NavigateNextProcessAction;
import com.elnoza.gui.actions.NavigateNextViewAction;
import com.elnoza.gui.actions.NavigatePreviousProcessAction;
import com.elnoza.gui.actions.NavigatePreviousViewAction;
import com.elnoza.gui.actions.ShiftOperatorsAction;
import com.elnoza.gui.connections.RemoteFileConnectionGUIProvider;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.tools.expressions.BitShiftLeft;
import com.elnoza.tools.expressions.BitShiftRightSigned;
import com.elnoza.tools.expressions.BitShiftRightUnsigned;
import com.elnoza.tools.expressions.EncodeFunction;
import com.elnoza.tools.expressions.EncodeURLFunction;
import com.elnoza.tools.expressions.EncodeURLWithEncodingFunction;
import com.elnoza.repository.FileSystemRepository;
import com.elnoza.repository.WebDAVRepository;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator;
import com.elnoza.tools.files.remote.connection.RemoteFileConnectionHandler;
import com.rapidminer.connection.ConnectionHandlerRegistry;
import com.rapidminer.connection.gui.ConnectionGUIRegistry;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.properties.PropertyTable;
import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeDirectory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.I18N;
import com.rapidminer.tools.ParameterService;
import com.rapidminer.tools.config.ConfigurationManager;
import com.rapidminer.tools.expression.ExpressionParserModule;
import com.rapidminer.tools.expression.ExpressionRegistry;
import com.rapidminer.tools.expression.Function;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The start class of the extension: the host calls {@link #initPlugin()} when it starts, and
 * {@link #initGui(MainFrame)} once its main window exists.
 */
public final class PluginInitJackhammerExtension {

	/** The licensed product; its public key resource is not part of the project. */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation("rmx_toolkit",
			PluginInitJackhammerExtension.class.getResourceAsStream("/owc.publicKey"));

	/** The version of this extension. */
	public static final VersionNumber VERSION = new VersionNumber(1, 0, 0);

	private PluginInitJackhammerExtension() {
	}

	/** Reads a setting of the host. */
	public static String getParameterValue(String key) {
		return ParameterService.getParameterValue(key);
	}

	/**
	 * Registers the licence settings, the licensed product, the expression functions, the
	 * repository types "filesystem" (a folder) and "webdav" (a URL with user and password), and the
	 * settings of the cache, and the remote file connection type with its configurator and dialog.
	 */
	public static void initPlugin() {
		LicenseManager.registerParameters(PRODUCT_INFORMATION.getProductName());
		// The version history is an anonymous subclass filled by its instance initializer, so
		// VERSION is recorded before manageProduct receives it.
		LicenseManager.manageProduct(PRODUCT_INFORMATION, VERSION, new VersionHistory() {

			{
				try {
					// put declares ParseException, so it has to be caught here.
					put(VERSION, "2026-12-17");
				} catch (ParseException e) {
					// Rethrowing unchecked ends initPlugin at this point, so the functions,
					// repository types, connection type and settings below are not registered.
					throw new IllegalStateException(e);
				}
			}
		});
		ExpressionRegistry.INSTANCE.register(new ExpressionParserModule() {

			// The list is built once per module, so every call to getFunctions returns the same
			// list.
			private final List<Function> functions = Arrays.asList(new BitShiftLeft(), new BitShiftRightSigned(), new BitShiftRightUnsigned(),
					new EncodeFunction(), new EncodeURLFunction(), new EncodeURLWithEncodingFunction());

			@Override
			public String getKey() {
				return "toolkit";
			}

			@Override
			public List<Function> getFunctions() {
				return functions;
			}
		});
		// Only name and location are used; user and password are ignored, and the location is read
		// as a path on the default file system.
		RepositoryManager.registerRepositoryType("filesystem",
				(name, location, user, password) -> new FileSystemRepository(FileSystems.getDefault(), Paths.get(location), name));
		// The constructor reference takes all four arguments, so a webdav repository keeps the
		// user and password.
		RepositoryManager.registerRepositoryType("webdav", WebDAVRepository::new);
		// The one handler instance is both registered and asked for its type, so the dialog
		// provider below is keyed by the exact type that handler reports.
		RemoteFileConnectionHandler remoteFileConnectionHandler = new RemoteFileConnectionHandler();
		ConnectionHandlerRegistry.getInstance().registerHandler(remoteFileConnectionHandler);
		ConfigurationManager.getInstance().register(new RemoteFileConnectionConfigurator());
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new RemoteFileConnectionGUIProvider(), remoteFileConnectionHandler.getType());
		// Each description comes from the settings bundle; ResourceBundle.getString throws
		// MissingResourceException for an absent key, which would stop the registrations that
		// follow.
		ResourceBundle settings = I18N.getSettingsBundle();
		// All three settings go into the "toolkit" group; the trailing true makes the data
		// directory optional.
		ParameterService.registerParameter(new ParameterTypeDirectory("rmx_toolkit.data_directory",
				settings.getString("rmx_toolkit.data_directory.description"), true), "toolkit");
		// Memory-mapped files are off unless the user turns them on.
		ParameterService.registerParameter(new ParameterTypeBoolean("rmx_toolkit.use_memory_mapped_files",
				settings.getString("rmx_toolkit.use_memory_mapped_files.description"), false), "toolkit");
		// The cache size may range from 1 to Integer.MAX_VALUE and starts at 1024.
		ParameterService.registerParameter(new ParameterTypeInt("rmx_toolkit.maximal_cache_size",
				settings.getString("rmx_toolkit.maximal_cache_size.description"), 1, Integer.MAX_VALUE, 1024), "toolkit");
	}

	/**
	 * Adds the navigation, shift and performance measurement actions to the main window, the editor
	 * of multiple selection parameters, and starts the process navigation.
	 */
	public static void initGui(MainFrame mainframe) {
		// Every action is appended to the Tools menu in this order: two view steps, two process
		// steps, the shift action, then the performance toggle.
		JMenu tools = mainframe.getToolsMenu();
		tools.add(new NavigatePreviousViewAction());
		tools.add(new NavigateNextViewAction());
		tools.add(new NavigatePreviousProcessAction());
		tools.add(new NavigateNextProcessAction());
		tools.add(new ShiftOperatorsAction());
		// Only this toggle is added as the menu item its action builds, not as a plain action.
		tools.add(new MeasureProcessExecutionPerformanceToggleAction().createMenuItem());
		// The mapping is by parameter class, so the property table uses
		// MultipleSelectionCellEditor for every ParameterTypeMultipleSelection it shows.
		PropertyTable.registerPropertyValueCellEditor(ParameterTypeMultipleSelection.class, MultipleSelectionCellEditor.class);
		ProcessNavigationService.register();
	}
}
