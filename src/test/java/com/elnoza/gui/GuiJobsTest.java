/*
 * Drives the plug-in's desktop features through the host's real main window, which start()
 * launches once and keeps in the static frame for every test. The helpers share one path: store()
 * writes process files into a Test folder and mounts it, open() or the navigation service loads a
 * process, perform() or click() triggers a plug-in action, and shown(), run() or the dialogs'
 * widgets are read back for the assertions. Swing work goes through the event dispatch thread.
 * Where an action opens a modal dialog, invokeLater is used and window() polls for the dialog. The
 * frame, its navigation history and the Test folder persist between tests, and each test stores
 * its processes under its own names.
 */
package com.elnoza.gui;

import com.elnoza.ProcessTests;
import com.elnoza.gui.actions.MeasureProcessExecutionPerformanceToggleAction;
import com.elnoza.gui.actions.NavigateNextProcessAction;
import com.elnoza.gui.actions.NavigateNextViewAction;
import com.elnoza.gui.actions.NavigatePreviousProcessAction;
import com.elnoza.gui.actions.NavigatePreviousViewAction;
import com.elnoza.gui.actions.ShiftOperatorsAction;
import com.elnoza.gui.dialog.MultipleSelectionPropertyDialog;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.elnoza.license.LicenseGenerator;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.license.gui.wizards.LicenseKeyActivationDialog;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.OperatorTests;
import com.elnoza.operator.process.ProcessControlTest;
import com.elnoza.repository.RepositoryTests;
import com.rapidminer.Process;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.gui.properties.PropertyTable;
import com.rapidminer.gui.properties.celleditors.value.ConfigurationWizardValueCellEditor;
import com.rapidminer.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.tools.ParameterService;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in's GUI jobs in the stand-in's main window, started as the desktop program starts
 * them. They need a display (e.g. xvfb-run).
 */
public class GuiJobsTest {

	/**
	 * The one main window shared by all tests; set once in start() and read by every helper.
	 */
	private static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		// Skips the whole class when no display is present, so the GUI is never launched headless.
		Assume.assumeFalse("needs a display, e.g. xvfb-run", GraphicsEnvironment.isHeadless());
		// Points the user home at a fresh temporary folder before launch, so the settings file,
		// the licence key written later and the Test repository folder all land there.
		System.setProperty(ParameterService.PROPERTY_USER_HOME, Files.createTempDirectory("gui").toString());
		// Launches the desktop program as its own main method would; the main frame is only read
		// after this returns.
		RapidMinerGUI.main(new String[0]);
		frame = RapidMinerGUI.getMainFrame();
	}

	/**
	 * The rendering model of the process panel holds the displayed chain, operator positions, the
	 * selection and annotations, and navigation and shifting change it.
	 */
	private static ProcessRendererModel model() {
		return frame.getProcessPanel().getProcessRenderer().getModel();
	}

	/** Performs the plug-in's action of the class from the Tools menu. */
	private static void perform(Class<?> actionClass) throws Exception {
		// Runs on the event dispatch thread and waits, so the action has finished before the
		// caller asserts. Each Tools menu item whose action is an instance of the class is
		// performed, with a null event.
		SwingUtilities.invokeAndWait(() -> {
			for (Component item : frame.getToolsMenu().getMenuComponents()) {
				Action action = ((JMenuItem) item).getAction();
				if (actionClass.isInstance(action)) {
					action.actionPerformed(null);
				}
			}
		});
	}

	private static void open(Process process) throws Exception {
		// Setting the opened process happens on the dispatch thread, and invokeAndWait makes sure
		// it is done before the test goes on.
		SwingUtilities.invokeAndWait(() -> frame.setOpenedProcess(process));
	}

	/** Waits until a window of the class is shown. */
	private static <T extends Window> T window(Class<T> type) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so a window has about ten seconds to appear before
		// the AssertionError.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** The components of the class in the container, in the order they are laid out. */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		// Searches depth-first. A matching component is added but not searched further, and other
		// containers are searched recursively, so the list keeps layout order; for example, the
		// first JTextField is the topmost field.
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	private static void click(Container container, String text) {
		// Clicks the first button whose text equals the given text exactly; if there is none,
		// get() throws NoSuchElementException.
		find(container, JButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get().doClick();
	}

	private static void store(String name, String innerXml) throws Exception {
		// The folder lies beside the settings file, that is, inside the temporary user home set in
		// start().
		File folder = new File(ParameterService.getSettingsFile().getParentFile(), "repositories/Test");
		File file = new File(folder, name + ".rmp");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<process version=\"9.10\"><operator class=\"process\" name=\"Process\"><process>" + innerXml
				+ "</process></operator></process>");
		// Mounts the folder as the filesystem repository Test, so the file opens as //Test/name.
		RepositoryTests.mount("Test", "filesystem", folder.getPath());
	}

	/** Stores a process with a Loop under each name, then opens each in turn and shows its Loop. */
	private static void openLoops(String... names) throws Exception {
		for (String name : names) {
			// Each process holds only an empty Loop chain, so its root and its Loop are two
			// distinct views.
			store(name, "<operator class=\"toolkit:loop\" name=\"Loop\"><process></process></operator>");
		}
		// Each process is opened and then has its Loop shown, in the order the names are given,
		// all in one dispatch-thread task.
		SwingUtilities.invokeAndWait(() -> {
			for (String name : names) {
				ProcessNavigationService.open("//Test/" + name);
				model().setDisplayedChainAndFire((OperatorChain) frame.getProcess().getOperator("Loop"));
			}
		});
	}

	private static String shown() {
		// Joins the location and the chain name with a space, as in //Test/a Loop. An unsaved
		// process has no location and string concatenation prints null, as in null Process.
		return frame.getProcess().getRepositoryLocation() + " " + model().getDisplayedChain().getName();
	}

	@Test
	public void navigationStepsThroughProcessesAndViews() throws Exception {
		// a has a Loop to step into; b is empty, so only its root Process can be shown.
		store("a", "<operator class=\"toolkit:loop\" name=\"Loop\"><process></process></operator>");
		store("b", "");
		open(new Process());
		// This visits a at its root, a at its Loop, then b at its root; the view steps below walk
		// back through exactly these.
		SwingUtilities.invokeAndWait(() -> {
			ProcessNavigationService.open("//Test/a");
			model().setDisplayedChainAndFire((OperatorChain) frame.getProcess().getOperator("Loop"));
			ProcessNavigationService.open("//Test/b");
		});
		// Going to the previous process returns to a with the chain it last showed, its Loop, not
		// its root.
		perform(NavigatePreviousProcessAction.class);
		Assert.assertEquals("//Test/a Loop", shown());
		perform(NavigateNextProcessAction.class);
		Assert.assertEquals("//Test/b Process", shown());
		// View steps move one view at a time across processes: back from b's root lands on a's
		// Loop, back again on a's root, and forward returns to a's Loop.
		perform(NavigatePreviousViewAction.class);
		Assert.assertEquals("//Test/a Loop", shown());
		perform(NavigatePreviousViewAction.class);
		Assert.assertEquals("//Test/a Process", shown());
		perform(NavigateNextViewAction.class);
		Assert.assertEquals("//Test/a Loop", shown());
	}

	@Test
	public void nextProcessShowsTheChainLastShownInIt() throws Exception {
		// Both processes end with their Loop shown, and stepping between the processes restores
		// that Loop each time rather than the root.
		openLoops("c", "d");
		perform(NavigatePreviousProcessAction.class);
		Assert.assertEquals("//Test/c Loop", shown());
		perform(NavigateNextProcessAction.class);
		Assert.assertEquals("//Test/d Loop", shown());
	}

	@Test
	public void forwardShowsTheChainOfAnotherProcess() throws Exception {
		openLoops("e", "f");
		// Back one view from f's Loop shows f's root, and the previous process then shows e at its
		// Loop. A forward view step then shows f's Loop, the next view in history, even though the
		// current process is e.
		perform(NavigatePreviousViewAction.class);
		perform(NavigatePreviousProcessAction.class);
		Assert.assertEquals("//Test/e Loop", shown());
		perform(NavigateNextViewAction.class);
		Assert.assertEquals("//Test/f Loop", shown());
	}

	@Test
	public void backStepsInAnUnsavedProcess() throws Exception {
		// Built in memory and never stored, so getRepositoryLocation is null.
		Process process = ProcessTests.process("<operator class=\"toolkit:loop\" name=\"Loop\"><process></process></operator>");
		open(process);
		SwingUtilities.invokeAndWait(() -> model().setDisplayedChainAndFire((OperatorChain) process.getOperator("Loop")));
		// Back from the Loop returns to the root of the same unsaved process.
		perform(NavigatePreviousViewAction.class);
		Assert.assertEquals("null Process", shown());
	}

	@Test
	public void shiftMovesWhatIsRightOfTheSelection() throws Exception {
		Process process = ProcessTests.process("<operator class=\"toolkit:sort\" name=\"A\"/><operator class=\"toolkit:sort\" name=\"B\"/>"
				+ "<operator class=\"toolkit:sort\" name=\"C\"/>");
		// The annotation starts at x = 300, right of B's start at 180, so it moves with C: 300 +
		// 135 = 435.
		WorkflowAnnotation note = new WorkflowAnnotation("note", new Rectangle2D.Double(300, 150, 100, 40));
		open(process);
		SwingUtilities.invokeAndWait(() -> {
			// The annotation is added to the root subprocess's annotations through the model, so
			// the shift action sees it alongside the operators.
			model().getProcessAnnotations(process.getRootOperator().getSubprocess(0)).addAnnotation(note);
			model().setSelectedOperators(List.of(process.getOperator("B")));
		});
		perform(ShiftOperatorsAction.class);
		// operators stand at x = 45, 180, 315 and are 90 wide, so B's width plus 45 is 135
		Assert.assertEquals(45, model().getOperatorRect(process.getOperator("A")).getX(), 0);
		// Only B is selected. A, left of it, stays put, and B itself keeps its x.
		Assert.assertEquals(180, model().getOperatorRect(process.getOperator("B")).getX(), 0);
		// C moves by 135, from 315 to 450.
		Assert.assertEquals(450, model().getOperatorRect(process.getOperator("C")).getX(), 0);
		Assert.assertEquals(435, note.getLocation().getX(), 0);
	}

	/** Runs the shown process and returns the results shown since. */
	private static List<IOObject> run() throws Exception {
		// Counts the results already shown, so only those of this run are returned.
		int before = frame.getResultDisplay().getResults().size();
		// runProcess only starts the run; the loop below polls every 20 ms until the frame reports
		// the stopped state.
		SwingUtilities.invokeAndWait(frame::runProcess);
		while (frame.getProcessState() != MainFrame.PROCESS_STATE_STOPPED) {
			Thread.sleep(20);
		}
		// This empty task queues behind any result display work still pending on the dispatch
		// thread, so those results are in the list once it returns.
		SwingUtilities.invokeAndWait(() -> {
		});
		List<IOObject> results = frame.getResultDisplay().getResults();
		// Returns the new results, from index before to the end; for example, 3 results before and
		// 5 after returns the last 2.
		return results.subList(before, results.size());
	}

	@Test
	public void measurementShowsCountsAfterEachRunWhileOn() throws Exception {
		// Empty's example set passes through Order to the process result, so a plain run yields
		// exactly one result.
		open(ProcessTests.process("<operator class=\"toolkit:generate_empty_dataset\" name=\"Empty\"/><operator class=\"toolkit:determine_order\" name=\"Order\"/>"
				+ "<connect from_op=\"Empty\" from_port=\"example set output\" to_op=\"Order\" to_port=\"through 1\"/>"
				+ "<connect from_op=\"Order\" from_port=\"through 1\" to_port=\"result 1\"/>"));
		// Turning measurement on makes the next run add a report to the results; the second
		// perform turns it off again.
		perform(MeasureProcessExecutionPerformanceToggleAction.class);
		List<IOObject> measured = run();
		perform(MeasureProcessExecutionPerformanceToggleAction.class);
		// With measurement off, only the process's own result appears.
		Assert.assertEquals(1, run().size());
		// The report is the first of the measured run's new results.
		ExampleSet report = (ExampleSet) measured.get(0);
		Assert.assertTrue(report.getSource().startsWith("Process Execution Performance Data"));
		// The report has one row per operator that ran, the root Process included, and each ran
		// once.
		Assert.assertEquals(List.of("Empty", "Order", "Process"), ProcessTests.column(report, "OperatorName"));
		Assert.assertEquals(List.of("1", "1", "1"), ProcessTests.column(report, "Executions"));
	}

	@Test
	public void licenceParameterOpensTheDialogThatRefusesEveryKey() throws Exception {
		Process process = ProcessTests.process("<operator class=\"toolkit:generate_data_from_macros\" name=\"Macros\"/>");
		open(process);
		SwingUtilities.invokeAndWait(() -> model().setSelectedOperators(List.of(process.getOperator("Macros"))));
		PropertyTable table = frame.getPropertyTable();
		int row = 0;
		// Scans the property table's first column for the configure_operator parameter, whose
		// value cell opens the licence dialog.
		while (!table.getValueAt(row, 0).equals("configure_operator")) {
			row++;
		}
		int licenceRow = row;
		// Uses invokeLater, not invokeAndWait, because activating the editor opens a modal dialog
		// whose loop would block the wait; window() polls for the dialog from the test thread.
		SwingUtilities.invokeLater(() -> {
			table.editCellAt(licenceRow, 1);
			((PropertyValueCellEditor) table.getCellEditor()).activate();
		});
		LicenseKeyActivationDialog dialog = window(LicenseKeyActivationDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// In layout order, the first field takes the email and the second the key.
			find(dialog, JTextField.class).get(0).setText("me@company.example");
			find(dialog, JTextField.class).get(1).setText("some key");
		});
		// The status label is read right after the fields are set, and for an arbitrary key it
		// reports the licence as invalid.
		Assert.assertEquals("License invalid.", find(dialog, JLabel.class).get(0).getText());
		SwingUtilities.invokeAndWait(() -> click(dialog, "OK"));
		Assert.assertFalse(dialog.isShowing());
		// OK closes the dialog and writes the entered key into the settings file under the
		// product's license_key parameter, even though the key is invalid.
		Assert.assertTrue(Files.readString(ParameterService.getSettingsFile().toPath()).contains("rmx_toolkit.license_key=some key"));
		// The stored key does not make the product's licence valid.
		Assert.assertFalse(LicenseManager.isLicenseValid("rmx_toolkit"));
	}

	@Test
	public void licenceDialogTellsWhenTheKeyDoesNotFitTheEmail() throws Exception {
		// A key pair made here signs a licence for gui_product. Its public half is registered with
		// the manager below, so the dialog can check the key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		LocalDate today = LocalDate.now();
		// The email argument is a pattern with an escaped dot, matched against the address typed
		// into the dialog.
		LicenseGenerator.generateLicense("gui_product", "me@here\\.example", today, today.plusYears(1), today.plusYears(1),
				new ByteArrayInputStream(keys.getPrivate().getEncoded()), key);
		ProductInformation product = new ProductInformation("gui_product", new ByteArrayInputStream(keys.getPublic().getEncoded()));
		LicenseManager.manageProduct(product, new VersionNumber(1, 0), new VersionHistory());
		List<String> labels = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is built directly and never shown; it is read on the dispatch thread, and
			// its status label follows the field contents.
			LicenseKeyActivationDialog dialog = new LicenseKeyActivationDialog(null, "activate_license", product);
			List<JTextField> fields = find(dialog, JTextField.class);
			fields.get(1).setText(key.toString(StandardCharsets.UTF_8));
			// The key stays the same and only the email changes, so the two labels differ by the
			// email alone: the first address matches the pattern and the second does not.
			for (String email : new String[] { "me@here.example", "someone@else.example" }) {
				fields.get(0).setText(email);
				labels.add(find(dialog, JLabel.class).get(0).getText());
			}
			dialog.dispose();
		});
		// The label text is the assertion message, so a failure shows what the dialog said.
		Assert.assertTrue(labels.get(0), labels.get(0).startsWith("License is valid until"));
		Assert.assertFalse(labels.get(1), labels.get(1).startsWith("License is valid"));
	}

	@Test
	public void multipleSelectionIsStoredJoinedAndReadBack() throws Exception {
		// Offers a, b and c as the choices.
		ParameterTypeMultipleSelection type = new ParameterTypeMultipleSelection("columns", "The columns.", () -> List.of("a", "b", "c"));
		// The operator already holds b|c, a selection stored with its choices joined by |.
		Operator operator = OperatorTests.operator("toolkit:sort", "columns", "b|c");
		MultipleSelectionCellEditor editor = new MultipleSelectionCellEditor(type);
		editor.setOperator(operator);
		// Uses invokeLater because activate blocks in a modal dialog; window() polls for that
		// dialog.
		SwingUtilities.invokeLater(editor::activate);
		MultipleSelectionPropertyDialog dialog = window(MultipleSelectionPropertyDialog.class);
		List<Boolean> ticked = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The checkbox states are recorded before any click, with b and c ticked from the
			// stored value. Clicking the first box then ticks a, and OK closes the dialog.
			List<JCheckBox> boxes = find(dialog, JCheckBox.class);
			ticked.addAll(boxes.stream().map(JCheckBox::isSelected).collect(Collectors.toList()));
			boxes.get(0).doClick();
			click(dialog, "OK");
		});
		// the editor reads the dialog once its modal loop has ended
		SwingUtilities.invokeAndWait(() -> {
		});
		Assert.assertEquals(List.of(false, true, true), ticked);
		// The editor's value joins all three choices in offered order, giving a|b|c.
		Assert.assertEquals("a|b|c", editor.getCellEditorValue());
	}

	@Test
	public void treeResultsShowAsATreeWithDescriptionsAsTooltips() throws Exception {
		// Builds a two-node tree: the root with one child, leaf, whose description is the text a
		// leaf.
		TreeGraphObject tree = new TreeGraphObject("root", null);
		TreeGraphObject.Node leaf = tree.createNode("leaf", null);
		leaf.setDescription("a leaf");
		tree.addRelation(tree.getRoot(), leaf);
		frame.getResultDisplay().showResult(tree);
		List<String> shown = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTree view = find((Container) frame.getResultDisplay().getSelectedComponent(), JTree.class).get(0);
			// Renders the leaf as the view would (unselected, collapsed, a leaf, row 1) to read
			// its tooltip, which carries the node's description.
			JComponent cell = (JComponent) view.getCellRenderer().getTreeCellRendererComponent(view, leaf, false, false, true, 1, false);
			// The model's first child of the root prints as its name, so the entry reads leaf
			// followed by the tooltip.
			shown.add(view.getModel().getChild(tree.getRoot(), 0) + " " + cell.getToolTipText());
		});
		Assert.assertEquals(List.of("leaf a leaf"), shown);
	}

	/** Clicks the button of the configuration parameter of the operator. */
	private static void click(Operator operator, String key) throws Exception {
		// Activates the editor of the configuration parameter's button on the dispatch thread and
		// waits, so its action has run before the caller asserts. The parameter must be of a
		// configuration type, or the cast throws.
		SwingUtilities.invokeAndWait(() -> new ConfigurationWizardValueCellEditor((ParameterTypeConfiguration) operator.getParameterType(key)).activate());
	}

	@Test
	public void executeProcessButtonsCopyMacrosStoreInputsOpenAndDebugTheLinkedProcess() throws Exception {
		// Stores the inner process first, then edits its file to carry two context macros, key=age
		// and mode=test, ahead of the root operator.
		store("inner", ProcessControlTest.SORT_BY_KEY);
		File inner = new File(ParameterService.getSettingsFile().getParentFile(), "repositories/Test/inner.rmp");
		Files.writeString(inner.toPath(), Files.readString(inner.toPath()).replace("<operator class=\"process\"",
				"<context><macros><macro><key>key</key><value>age</value></macro><macro><key>mode</key><value>test</value></macro></macros></context>"
						+ "<operator class=\"process\""));
		// The outer Execute operator links //Test/inner and sets its own macro key to name.
		Process outer = ProcessTests.process("<operator class=\"toolkit:execute_process\" name=\"Execute\"><parameter key=\"process_location\" value=\"//Test/inner\"/>"
				+ "<list key=\"macros\"><parameter key=\"key\" value=\"name\"/></list></operator>");
		open(outer);
		Operator execute = outer.getOperator("Execute");
		// Feeds the input port an example set of two rows, bob then ann.
		execute.getInputPorts().getPortByName("input 1").receive(ProcessTests.data("name:polynominal,age:integer", "bob,20", "ann,40"));
		((LicensedOperator) execute).doWork(true);
		click(execute, "copy_macros");
		// Copying keeps the outer value name for key and adds mode from the inner context, written
		// as key:value pairs separated by semicolons.
		Assert.assertEquals("key:name;mode:test", execute.getParameters().getParameterOrNull("macros"));
		click(execute, "create_process_specifications");
		// The input specification is stored beside the inner process as inner specifications/input
		// 1, with its rows in their given order.
		Assert.assertEquals(List.of("bob", "ann"), ProcessTests.column((ExampleSet) ((IOObjectEntry) RepositoryTests.entry("//Test/inner specifications/input 1"))
				.retrieveData(null), "name"));
		click(execute, "open_process");
		// open_process makes the inner process the shown one, at its root.
		Assert.assertEquals("//Test/inner Process", shown());
		click(execute, "debug_process");
		// After debug_process, running the shown process returns the rows with ann before bob,
		// while the input held bob first.
		Assert.assertEquals(List.of("ann", "bob"), ProcessTests.column((ExampleSet) run().get(0), "name"));
	}
}
