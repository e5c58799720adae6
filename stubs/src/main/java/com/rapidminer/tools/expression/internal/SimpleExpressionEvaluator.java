// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal;

import java.util.concurrent.Callable;

import com.rapidminer.tools.expression.DoubleCallable;
import com.rapidminer.tools.expression.ExpressionEvaluator;
import com.rapidminer.tools.expression.ExpressionType;

/**
 * An evaluator made of a function that computes a text or a number.
 */
public class SimpleExpressionEvaluator implements ExpressionEvaluator {

	private final ExpressionType type;
	private final DoubleCallable doubleFunction;
	private final Callable<String> stringFunction;
	private final boolean constant;

	/** Computes a text. */
	public SimpleExpressionEvaluator(Callable<String> stringFunction, ExpressionType type, boolean isConstant) {
		this.type = type;
		this.doubleFunction = null;
		this.stringFunction = stringFunction;
		this.constant = isConstant;
	}

	/** Computes a number. */
	public SimpleExpressionEvaluator(ExpressionType type, DoubleCallable doubleFunction, boolean isConstant) {
		this.type = type;
		this.doubleFunction = doubleFunction;
		this.stringFunction = null;
		this.constant = isConstant;
	}

	@Override
	public ExpressionType getType() {
		return type;
	}

	@Override
	public boolean isConstant() {
		return constant;
	}

	@Override
	public DoubleCallable getDoubleFunction() {
		return doubleFunction;
	}

	@Override
	public Callable<String> getStringFunction() {
		return stringFunction;
	}
}
