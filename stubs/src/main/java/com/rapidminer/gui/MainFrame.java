// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.flow.ProcessPanel;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.gui.processeditor.ExtendedProcessEditor;
import com.rapidminer.gui.processeditor.results.ResultDisplay;
import com.rapidminer.gui.properties.PropertyTable;
import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.RepositoryLocation;

/**
 * The host's main window: the process panel, the parameters of the selected operator, the results,
 * and menus to open processes from files or repositories and run them; the plug-ins add their
 * actions to the Tools menu.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public static final int PROCESS_STATE_STOPPED = 0;
	public static final int PROCESS_STATE_PAUSED = 1;
	public static final int PROCESS_STATE_RUNNING = 2;

	private final ProcessPanel processPanel = new ProcessPanel();
	private final PropertyTable propertyTable = new PropertyTable();
	private final ResultDisplay resultDisplay = new ResultDisplay();
	private final JMenu toolsMenu = new JMenu("Tools");
	private volatile Process runningProcess;
	private boolean changed;

	public MainFrame() {
		super("Process editor");
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new ResourceAction("open") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(new File("examples"));
				if (chooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION && close(true)) {
					try {
						setOpenedProcess(new Process(chooser.getSelectedFile()));
					} catch (Exception ex) {
						SwingTools.showSimpleErrorMessage("while_loading", ex, chooser.getSelectedFile(), ex.getMessage());
					}
				}
			}
		});
		fileMenu.add(new ResourceAction("open_location") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				String location = JOptionPane.showInputDialog(MainFrame.this, "Repository location, e.g. //Local Repository/processes/name");
				if (location != null && close(true)) {
					try {
						setOpenedProcess(new RepositoryProcessLocation(new RepositoryLocation(location)).load(null));
					} catch (Exception ex) {
						SwingTools.showSimpleErrorMessage("while_loading", ex, location, ex.getMessage());
					}
				}
			}
		});
		JMenu processMenu = new JMenu("Process");
		processMenu.add(new ResourceAction("run") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				runProcess();
			}
		});
		processMenu.add(new ResourceAction("stop") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				stopProcess();
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(processMenu);
		menuBar.add(toolsMenu);
		setJMenuBar(menuBar);
		JSplitPane editors = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, processPanel, new JScrollPane(propertyTable));
		editors.setResizeWeight(0.7);
		JSplitPane content = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editors, resultDisplay);
		content.setResizeWeight(0.6);
		getContentPane().add(content);
		setSize(1200, 800);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		propertyTable.addPropertyChangeListener("parameter", e -> changed = true);
		addExtendedProcessEditor(new ExtendedProcessEditor() {

			@Override
			public void processChanged(Process process) {
				changed = false;
				setTitle("Process editor - " + (process.getProcessLocation() == null ? "new process" : process.getProcessLocation().getShortName()));
				propertyTable.setOperator(null);
			}

			@Override
			public void setSelection(List<Operator> selection) {
				propertyTable.setOperator(selection.isEmpty() ? null : selection.get(0));
			}

			@Override
			public void processUpdated(Process process) {
				changed = true;
			}

			@Override
			public void processViewChanged(Process process) {
				propertyTable.setOperator(null);
			}
		});
		setOpenedProcess(new Process());
	}

	public ProcessPanel getProcessPanel() {
		return processPanel;
	}

	public PropertyTable getPropertyTable() {
		return propertyTable;
	}

	public ResultDisplay getResultDisplay() {
		return resultDisplay;
	}

	/** The menu that the plug-ins add their actions to. */
	public JMenu getToolsMenu() {
		return toolsMenu;
	}

	private ProcessRendererModel getModel() {
		return processPanel.getProcessRenderer().getModel();
	}

	public Process getProcess() {
		return getModel().getProcess();
	}

	/** Shows the process in the editor. */
	public void setOpenedProcess(Process process) {
		getModel().setProcess(process);
	}

	public void addExtendedProcessEditor(ExtendedProcessEditor editor) {
		getModel().addProcessEditor(editor);
	}

	public void removeExtendedProcessEditor(ExtendedProcessEditor editor) {
		getModel().removeProcessEditor(editor);
	}

	/**
	 * Whether the shown process may be left; with askForConfirmation, changes that were not saved are
	 * only given up when the user agrees.
	 */
	public boolean close(boolean askForConfirmation) {
		// With unsaved changes this stub only asks whether to discard them and never saves; the
		// host's frame asks whether to save the process first.
		if (changed && askForConfirmation && SwingTools.showConfirmDialog("discard_changes", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}
		changed = false;
		return true;
	}

	/** {@link #PROCESS_STATE_RUNNING} while a process runs, else {@link #PROCESS_STATE_STOPPED}. */
	public int getProcessState() {
		// This stub never reports PROCESS_STATE_PAUSED and only sees processes started by
		// runProcess; the host's frame reports the state of the open process, paused included.
		return runningProcess != null ? PROCESS_STATE_RUNNING : PROCESS_STATE_STOPPED;
	}

	/** Runs the shown process in the background and shows its results; does nothing while one runs. */
	public synchronized void runProcess() {
		if (runningProcess != null) {
			return;
		}
		Process process = getProcess();
		runningProcess = process;
		new Thread(() -> {
			try {
				for (IOObject result : process.run().asList()) {
					resultDisplay.showResult(result);
				}
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> SwingTools.showSimpleErrorMessage("process_failed", e, e.getMessage()));
			} finally {
				runningProcess = null;
			}
		}, "Process " + process.getRootOperator().getName()).start();
	}

	/** Asks the running process to stop at its next operator. */
	public void stopProcess() {
		Process process = runningProcess;
		if (process != null) {
			process.stop();
		}
	}
}
