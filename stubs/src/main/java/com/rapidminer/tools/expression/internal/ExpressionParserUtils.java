// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression.internal;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.tools.expression.ExampleResolver;
import com.rapidminer.tools.expression.Expression;
import com.rapidminer.tools.expression.ExpressionException;
import com.rapidminer.tools.expression.ExpressionParser;
import com.rapidminer.tools.expression.ExpressionRegistry;
import com.rapidminer.tools.expression.ExpressionType;

/**
 * Builds parsers that know the functions of every registered module, and adds attributes computed
 * by expressions.
 */
public class ExpressionParserUtils {

	/** A parser of all registered functions; attributes come from the resolver, macros from the operator's process. */
	public static ExpressionParser createAllModulesParser(Operator operator, ExampleResolver resolver) {
		return new ExpressionParser(ExpressionRegistry.INSTANCE.getAllFunctions(), resolver, operator);
	}

	/**
	 * Adds a regular attribute holding the expression's value for each example, in place of an
	 * attribute of that name; the expression may still read the replaced one.
	 */
	public static void addAttribute(ExampleSet exampleSet, String name, String expression, ExpressionParser parser, ExampleResolver resolver,
			Operator operator) throws ExpressionException, ProcessStoppedException {
		Expression parsed = parser.parse(expression);
		Attribute attribute = AttributeFactory.createAttribute(name, parsed.getExpressionType().getAttributeType());
		exampleSet.getExampleTable().addAttribute(attribute);
		for (Example example : exampleSet) {
			operator.checkForStop();
			resolver.bind(example);
			if (parsed.getExpressionType() == ExpressionType.STRING) {
				example.setValue(attribute, parsed.evaluateNominal());
			} else {
				example.setValue(attribute, parsed.evaluateNumerical());
			}
		}
		Attribute old = exampleSet.getAttributes().get(name);
		if (old != null) {
			exampleSet.getAttributes().remove(old);
		}
		exampleSet.getAttributes().addRegular(attribute);
	}

	public static UserError convertToUserError(Operator operator, String expression, ExpressionException e) {
		return new UserError(operator, e, "expression_evaluation_failed", expression, e.getMessage());
	}

	/** The metadata of an attribute of that name holding values of the type. */
	public static AttributeMetaData generateAttributeMetaData(ExampleSetMetaData metaData, String name, ExpressionType type) {
		return new AttributeMetaData(name, type.getAttributeType());
	}
}
