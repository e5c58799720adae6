// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.flow.processrendering.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.rapidminer.Process;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.rapidminer.gui.processeditor.ExtendedProcessEditor;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;

/**
 * What the process panel shows: the open process, its displayed chain, the selected operators,
 * where each operator is drawn and the notes of each subprocess. It tells the process editors and
 * the view about changes.
 */
public class ProcessRendererModel {

	private Process process;
	private OperatorChain displayedChain;
	private List<Operator> selectedOperators = new ArrayList<>();
	private final Map<Operator, Rectangle2D> operatorRects = new HashMap<>();
	private final Map<ExecutionUnit, WorkflowAnnotations> annotations = new HashMap<>();
	private final List<ExtendedProcessEditor> processEditors = new CopyOnWriteArrayList<>();
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

	public Process getProcess() {
		return process;
	}

	/** Shows the process with its root displayed and nothing selected. */
	public void setProcess(Process process) {
		this.process = process;
		displayedChain = process.getRootOperator();
		selectedOperators = new ArrayList<>();
		operatorRects.clear();
		annotations.clear();
		processEditors.forEach(editor -> editor.processChanged(process));
		fireChanged();
	}

	public OperatorChain getDisplayedChain() {
		return displayedChain;
	}

	/** Displays the chain's subprocesses with nothing selected. */
	public void setDisplayedChainAndFire(OperatorChain chain) {
		displayedChain = chain;
		selectedOperators = new ArrayList<>();
		processEditors.forEach(editor -> editor.processViewChanged(process));
		fireChanged();
	}

	public List<Operator> getSelectedOperators() {
		return Collections.unmodifiableList(selectedOperators);
	}

	public void setSelectedOperators(List<Operator> operators) {
		selectedOperators = new ArrayList<>(operators);
		processEditors.forEach(editor -> editor.setSelection(getSelectedOperators()));
		fireChanged();
	}

	/** Where the operator is drawn in its subprocess; until it is moved, in a row by its order. */
	public Rectangle2D getOperatorRect(Operator operator) {
		return operatorRects.computeIfAbsent(operator,
				key -> new Rectangle2D.Double(45 + 135 * key.getExecutionUnit().getOperators().indexOf(key), 30, 90, 68));
	}

	public void setOperatorRect(Operator operator, Rectangle2D rect) {
		operatorRects.put(operator, rect);
	}

	/** Tells the editors and the view that the operators were moved. */
	public void fireOperatorsMoved(Collection<Operator> operators) {
		processEditors.forEach(editor -> editor.processUpdated(process));
		fireChanged();
	}

	/** The notes of the subprocess. */
	public WorkflowAnnotations getProcessAnnotations(ExecutionUnit unit) {
		return annotations.computeIfAbsent(unit, key -> new WorkflowAnnotations());
	}

	public void addProcessEditor(ExtendedProcessEditor editor) {
		processEditors.add(editor);
	}

	public void removeProcessEditor(ExtendedProcessEditor editor) {
		processEditors.remove(editor);
	}

	/** Runs the listener after each change, e.g. to repaint a view. */
	public void addChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	private void fireChanged() {
		changeListeners.forEach(Runnable::run);
	}
}
