package com.elnoza.operator.annotation;

import com.elnoza.operator.LicensedOperator;
import com.rapidminer.ProcessSetupListener;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.UserError;

import java.util.Collection;
import java.util.Collections;

/**
 * Base class for operators that annotate processes.
 *
 *
 */
public abstract class AnnotationOperator extends LicensedOperator {

	public AnnotationOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public final void doWork(boolean licensed) throws OperatorException {
		// Annotation operators may only sit directly in the root process. Anywhere else, the run
		// fails before any work is done.
		if (getParent() instanceof ProcessRootOperator) {
			// annotation operators have to be placed before all other operators of the root process
			Collection<Operator> inProcess = getExecutionUnit().getEnabledOperators();
			// Enabled operators are walked in execution order up to this one. Any non-annotation
			// operator found earlier fails the run, so annotations must form a leading block.
			for (Operator operator : inProcess) {
				// only other annotation operators are allowed before this one
				if (operator == this) {
					break;
				}
				if (!(operator instanceof AnnotationOperator)) {
					throw new UserError(this, "annotations_must_be_first_operators");
				}
			}
			prepareWork(licensed);
		} else {
			throw new UserError(this, "annotations_only_allowed_in_root");
		}
	}

	/**
	 * Convenience method for annotation operators to prepare some work like querying some metadata.
	 * 
	 * @throws OperatorException
	 */
	protected void prepareWork(boolean licensed) throws OperatorException {}

	@Override
	protected void registerOperator(final com.rapidminer.Process process) {
		super.registerOperator(process);
		// The order is restored at registration and again after every add or order change. This
		// keeps the check in doWork from failing after edits.
		bringThisToFront(process);
		process.addProcessSetupListener(new ProcessSetupListener() {

			@Override
			public void operatorRemoved(Operator operator, int oldIndex, int oldIndexAmongEnabled) {}

			@Override
			public void operatorChanged(Operator operator) {}

			@Override
			public void operatorAdded(Operator operator) {
				bringThisToFront(process);
			}

			@Override
			public void executionOrderChanged(ExecutionUnit unit) {
				bringThisToFront(process);
			}

		});
	}

	private void bringThisToFront(com.rapidminer.Process process) {
		// lastOperator stays the last annotation operator of the leading block, or null if the
		// first operator is not an annotation. This is moved to follow it only when a
		// non-annotation operator comes first.
		Collection<Operator> inProcess = process.getRootOperator().getSubprocess(0).getEnabledOperators();
		Operator lastOperator = null;
		for (Operator operator : inProcess) {
			// only other annotation operators are allowed before this one
			if (operator == this) {
				break;
			}
			if (!(operator instanceof AnnotationOperator)) {
				process.getRootOperator().getSubprocess(0).bringToFront(Collections.singleton(this), lastOperator);
				break;
			}
			lastOperator = operator;
		}
	}

	/**
	 * Returns all process annotations this operator is capable of analyzing/supporting.
	 * 
	 */
	public abstract ProcessAnnotation[] getAnnotations();

	/**
	 * Returns if the operator is capable of analyzing/supporting the given process annotation .
	 */
	public boolean isAnnotating(ProcessAnnotation annotation) {
		for (ProcessAnnotation supportedAnnotation : getAnnotations()) {
			// This matches when a supported annotation has the same class as the given one or is a
			// subclass of it. Passing a plain ProcessAnnotation instance matches every supported
			// annotation.
			if (annotation.getClass().isAssignableFrom(supportedAnnotation.getClass())) {
				return true;
			}
		}
		return false;
	}

}
