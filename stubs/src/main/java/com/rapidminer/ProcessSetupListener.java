// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.util.EventListener;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

/**
 * Told when operators of a process are added, changed, removed or reordered.
 */
public interface ProcessSetupListener extends EventListener {

	void operatorAdded(Operator operator);

	void operatorChanged(Operator operator);

	void operatorRemoved(Operator operator, int oldIndex, int oldIndexAmongEnabled);

	void executionOrderChanged(ExecutionUnit unit);
}
