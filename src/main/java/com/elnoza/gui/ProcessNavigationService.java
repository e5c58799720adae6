/*
 * Keeps back and forward navigation histories for the process editor, much like a browser.
 * Registered as a process editor, it records an entry each time a different process is opened or a
 * different operator chain is displayed. It keeps one history across chains and processes and a
 * second that holds only process switches. The restore methods move a cursor through a history,
 * reopen the process from its repository location if it is not the one shown, and switch to the
 * recorded chain. The isMakingChange flag keeps those restores from being recorded as new
 * navigation.
 */
package com.elnoza.gui;

import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.gui.processeditor.ExtendedProcessEditor;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryLocation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ProcessNavigationService implements ExtendedProcessEditor {

	/**
	 * Built during class initialisation, and that construction reads the main frame's renderer
	 * model, so the GUI must exist before this class is first used.
	 */
	public static ProcessNavigationService service = new ProcessNavigationService();

	/**
	 * The location is null for an unsaved process, which is why the process object itself is kept
	 * as well, for isShown to compare.
	 */
	private static class Position {
		RepositoryLocation location;
		String chainName;
		com.rapidminer.Process process;

		public Position(com.rapidminer.Process process, OperatorChain chain) {
			this.location = process.getRepositoryLocation();
			this.chainName = chain.getName();
			this.process = process;
		}
	}

	/**
	 * The intra history gets entries for chain changes as well as process changes; the inter
	 * history gets one entry per process switch, whose chainName is then kept up to date.
	 */
	private ArrayList<Position> intraProcessHistory = new ArrayList<>();
	private ArrayList<Position> interProcessHistory = new ArrayList<>();
	private ProcessRendererModel model = RapidMinerGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();

	/**
	 * A cursor of -1 means not navigating, so the current view is the last entry; otherwise it is
	 * the index of the entry restored most recently.
	 */
	private int intraProcessPosition = -1;
	private int interProcessPosition = -1;
	private boolean isMakingChange = false;

	@Override
	public void processChanged(com.rapidminer.Process process) {
		if (!isMakingChange) {
			// Records an entry only when the last one belongs to another location or to an unsaved
			// process. If the user had stepped back, the forward entries are dropped first:
			// history [A, B, C] with the cursor at 0, then opening D, gives [A, D].
			if (intraProcessHistory.isEmpty() || intraProcessHistory.get(intraProcessHistory.size() - 1).location == null || !intraProcessHistory
					.get(intraProcessHistory.size() - 1).location.equals(model.getProcess().getRepositoryLocation())) {
				if (intraProcessPosition > -1 && intraProcessPosition + 1 < intraProcessHistory.size()) {
					intraProcessHistory.removeAll(intraProcessHistory.subList(intraProcessPosition + 1, intraProcessHistory.size()));
				}
				intraProcessHistory.add(new Position(process, model.getDisplayedChain()));
			}
			intraProcessPosition = -1;
			if (interProcessHistory.isEmpty() || interProcessHistory.get(interProcessHistory.size() - 1).location == null || !interProcessHistory
					.get(interProcessHistory.size() - 1).location.equals(model.getProcess().getRepositoryLocation())) {
				if (interProcessPosition > -1 && interProcessPosition + 1 < interProcessHistory.size()) {
					interProcessHistory.removeAll(interProcessHistory.subList(interProcessPosition + 1, interProcessHistory.size()));
				}
				interProcessHistory.add(new Position(process, model.getDisplayedChain()));
			}
			interProcessPosition = -1;
		}
	}

	@Override
	public void processUpdated(com.rapidminer.Process process) {

	}

	@Override
	public void processViewChanged(com.rapidminer.Process process) {
		if (!isMakingChange) {
			// Adds an intra entry only when the displayed chain's name differs from the last
			// entry's name, so redrawing the same chain adds nothing.
			if (intraProcessHistory.isEmpty() || !intraProcessHistory.get(intraProcessHistory.size() - 1).chainName
					.equals(model.getDisplayedChain().getName())) {
				if (intraProcessPosition > -1 && intraProcessPosition + 1 < intraProcessHistory.size()) {
					intraProcessHistory.removeAll(intraProcessHistory.subList(intraProcessPosition + 1, intraProcessHistory.size()));
				}
				intraProcessHistory.add(new Position(process, model.getDisplayedChain()));
			}
			intraProcessPosition = -1;
			// The inter history adds no entry here; it records the chain now displayed on the
			// current entry, so returning to that process later restores this chain.
			if (!interProcessHistory.isEmpty()) {
				if (interProcessPosition >= 0 && interProcessPosition < interProcessHistory.size()) {
					interProcessHistory.get(interProcessPosition).chainName = model.getDisplayedChain().getName();
				} else {
					interProcessHistory.get(interProcessHistory.size() - 1).chainName = model.getDisplayedChain().getName();
				}
			}
		}
	}

	@Override
	public void setSelection(List<Operator> selection) {

	}

	public void restorePrevious() {
		// Going back needs at least two entries. The first step back from the end starts the
		// cursor at the last index, so with 3 entries the cursor moves from 2 to 1.
		if (intraProcessHistory.size() > 1) {
			if (intraProcessPosition == -1) {
				intraProcessPosition = intraProcessHistory.size() - 1;
			}
			if (intraProcessPosition > 0) {
				intraProcessPosition--;
				isMakingChange = true;
				Position previous = intraProcessHistory.get(intraProcessPosition);
				// A different process is opened; the same process only switches the displayed chain.
				if (!isShown(previous)) {
					// If reopening fails, the cursor step is undone so that the history still
					// matches what is shown.
					if (!open(previous)) {
						// could not open, rollback
						intraProcessPosition++;
					} else {
						if (!previous.chainName.equals(model.getDisplayedChain().getName())) {
							// The chain is looked up by name in the process that is now shown.
							model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(previous.chainName));
						}
					}
				} else {
					if (!previous.chainName.equals(model.getDisplayedChain().getName())) {
						model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(previous.chainName));
					}
				}
				isMakingChange = false;
			}
		}
	}

	public void restorePreviousProcess() {
		if (interProcessHistory.size() > 1) {
			if (interProcessPosition == -1) {
				interProcessPosition = interProcessHistory.size() - 1;
			}
			if (interProcessPosition > 0) {
				interProcessPosition--;
				isMakingChange = true;
				Position previous = interProcessHistory.get(interProcessPosition);
				// When the target process is already shown, only the cursor moves and the
				// displayed chain is left unchanged.
				if (!isShown(previous)) {
					if (!open(previous)) {
						// could not open, rollback
						interProcessPosition++;
					} else {
						if (!previous.chainName.equals(model.getDisplayedChain().getName())) {
							model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(previous.chainName));
						}
					}
				}
				isMakingChange = false;
			}
		}
	}

	public void restoreNext() {
		if (intraProcessHistory.size() > 1) {
			// Forward works only after a back step has set the cursor; at -1 there is nothing
			// ahead.
			if (intraProcessPosition + 1 < intraProcessHistory.size() && intraProcessPosition >= 0) {
				intraProcessPosition++;
				isMakingChange = true;
				Position next = intraProcessHistory.get(intraProcessPosition);
				if (!isShown(next)) {
					if (!open(next)) {
						// could not open, rollback
						intraProcessPosition--;
					} else if (!next.chainName.equals(model.getDisplayedChain().getName())) {
						model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(next.chainName));
					}
				} else {
					if (!next.chainName.equals(model.getDisplayedChain().getName())) {
						model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(next.chainName));
					}
				}
				isMakingChange = false;
			}
		}
	}

	public void restoreNextProcess() {
		if (interProcessHistory.size() > 1) {
			if (interProcessPosition + 1 < interProcessHistory.size() && interProcessPosition >= 0) {
				interProcessPosition++;
				isMakingChange = true;
				Position next = interProcessHistory.get(interProcessPosition);
				if (!isShown(next)) {
					if (!open(next)) {
						// could not open, rollback
						interProcessPosition--;
					} else if (!next.chainName.equals(model.getDisplayedChain().getName())) {
						model.setDisplayedChainAndFire((OperatorChain) model.getProcess().getOperator(next.chainName));
					}
				}
				isMakingChange = false;
			}
		}
	}

	/**
	 * Whether the entry belongs to the process shown. Saved processes are told by their absolute
	 * locations; an unsaved one, which has no location, by the process itself.
	 */
	private boolean isShown(Position position) {
		RepositoryLocation shown = model.getProcess().getRepositoryLocation();
		if (position.location == null || shown == null) {
			return position.process == model.getProcess();
		}
		return position.location.getAbsoluteLocation().equals(shown.getAbsoluteLocation());
	}

	/**
	 * Opens the entry's process. An unsaved process cannot be opened again, so false is returned.
	 */
	private boolean open(Position position) {
		return position.location != null && open(position.location.getAbsoluteLocation());
	}

	public static void register() {
		// Nothing is recorded until this has been called once to attach the service to the
		// renderer model.
		service.model.addProcessEditor(service);
	}

	public static boolean open(String locationString) {
		// The method returns true only when the entry is a process that loaded and was set as the
		// opened process; a declined close or a declined stop also gives false.
		if (RapidMinerGUI.getMainFrame().close(true)) {
			// ask before stopping a running or paused process
			if (RapidMinerGUI.getMainFrame().getProcessState() == MainFrame.PROCESS_STATE_RUNNING
					|| RapidMinerGUI.getMainFrame().getProcessState() == MainFrame.PROCESS_STATE_PAUSED) {
				if (SwingTools.showConfirmDialog("close_running_process", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			// Any run is stopped before the new process replaces the current one.
			RapidMinerGUI.getMainFrame().stopProcess();
			try {
				RepositoryLocation location = new RepositoryLocation(locationString);
				Entry entry = location.locateEntry();
				// Entries that are not processes are not opened. Load errors are shown here. In both
				// cases the method returns false.
				if (entry instanceof ProcessEntry) {
					RepositoryProcessLocation processLocation = new RepositoryProcessLocation(location);
					com.rapidminer.Process process = processLocation.load(null);
					// Attaching the repository location makes the process report that location,
					// which is what isShown and later history entries compare.
					process.setProcessLocation(processLocation);
					RapidMinerGUI.getMainFrame().setOpenedProcess(process);
				} else {
					return false;
				}

			} catch (Exception e) {
				SwingTools.showSimpleErrorMessage("while_loading", e, locationString, e.getMessage());
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

}
