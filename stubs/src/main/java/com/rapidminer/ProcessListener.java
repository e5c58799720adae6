// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import com.rapidminer.operator.Operator;

/**
 * Told when a process run starts and ends, and when each operator starts and finishes its work.
 */
public interface ProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator op);

	void processFinishedOperator(Process process, Operator op);

	void processEnded(Process process);
}
