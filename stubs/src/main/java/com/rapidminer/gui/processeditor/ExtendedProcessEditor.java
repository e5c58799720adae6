// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.processeditor;

import java.util.List;

import com.rapidminer.Process;
import com.rapidminer.operator.Operator;

/**
 * Told when the main window shows another process, when the shown process changes, when another of
 * its chains is displayed, and when the selection changes.
 */
public interface ExtendedProcessEditor {

	void processChanged(Process process);

	void setSelection(List<Operator> selection);

	void processUpdated(Process process);

	void processViewChanged(Process process);
}
