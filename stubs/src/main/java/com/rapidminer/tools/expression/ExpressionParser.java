// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rapidminer.Process;
import com.rapidminer.example.Attribute;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.internal.SimpleExpressionEvaluator;
import com.rapidminer.tools.expression.internal.UnknownResolverVariableException;

/**
 * A plain expression parser: number and "text" literals, attributes (name or [name]), %{macro},
 * + - * / with parentheses and calls of the functions it knows.
 */
public class ExpressionParser {

	/**
	 * The host's ExpressionParser is an interface obtained from ExpressionParserBuilder. This stub
	 * is a concrete class, built directly from a function list, a resolver and an operator.
	 */
	private final Map<String, Function> functions = new HashMap<>();
	private final ExampleResolver resolver;
	private final Operator operator;

	/** Attributes come from the resolver (none when null), macros from the operator's process. */
	public ExpressionParser(List<Function> functions, ExampleResolver resolver, Operator operator) {
		functions.forEach(function -> this.functions.put(function.getFunctionName(), function));
		this.resolver = resolver;
		this.operator = operator;
	}

	public Expression parse(String expression) throws ExpressionException {
		try {
			Parse parse = new Parse(expression);
			ExpressionEvaluator evaluator = parse.sum();
			parse.skipSpaces();
			if (parse.position < expression.length()) {
				throw parse.syntaxError();
			}
			return new Expression(evaluator);
		} catch (ExpressionParsingException e) {
			throw new ExpressionException(e);
		}
	}

	/** The parse of one expression, by recursive descent. */
	private class Parse {

		private final String text;
		private int position;

		Parse(String text) {
			this.text = text;
		}

		void skipSpaces() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
		}

		boolean accept(char c) {
			skipSpaces();
			if (position < text.length() && text.charAt(position) == c) {
				position++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!accept(c)) {
				throw syntaxError();
			}
		}

		ExpressionParsingException syntaxError() {
			return new ExpressionParsingException("expression_parser.syntax_error", text, position + 1);
		}

		/**
		 * This grammar has only + - * / and parentheses. The host's parser also has ^, %,
		 * comparisons and logical operators; here any of them stops the parse, so parse reports a
		 * syntax error at that character.
		 */
		ExpressionEvaluator sum() {
			ExpressionEvaluator result = product();
			while (true) {
				if (accept('+')) {
					result = arithmetic('+', result, product());
				} else if (accept('-')) {
					result = arithmetic('-', result, product());
				} else {
					return result;
				}
			}
		}

		ExpressionEvaluator product() {
			ExpressionEvaluator result = unary();
			while (true) {
				if (accept('*')) {
					result = arithmetic('*', result, unary());
				} else if (accept('/')) {
					result = arithmetic('/', result, unary());
				} else {
					return result;
				}
			}
		}

		ExpressionEvaluator unary() {
			if (accept('-')) {
				return arithmetic('-', new SimpleExpressionEvaluator(ExpressionType.INTEGER, () -> 0d, true), unary());
			}
			return primary();
		}

		ExpressionEvaluator primary() {
			skipSpaces();
			int start = position;
			if (accept('(')) {
				ExpressionEvaluator result = sum();
				expect(')');
				return result;
			} else if (accept('"')) {
				StringBuilder value = new StringBuilder();
				while (position < text.length() && text.charAt(position) != '"') {
					char c = text.charAt(position++);
					value.append(c == '\\' && position < text.length() ? text.charAt(position++) : c);
				}
				expect('"');
				String constant = value.toString();
				return new SimpleExpressionEvaluator(() -> constant, ExpressionType.STRING, true);
			} else if (accept('[')) {
				int end = text.indexOf(']', position);
				if (end < 0) {
					throw syntaxError();
				}
				position = end + 1;
				return attribute(text.substring(start + 1, end));
			} else if (text.startsWith("%{", position)) {
				int end = text.indexOf('}', position);
				if (end < 0) {
					throw syntaxError();
				}
				position = end + 1;
				return macro(text.substring(start + 2, end));
			}
			while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_' || text.charAt(position) == '.')) {
				position++;
			}
			String token = text.substring(start, position);
			if (token.isEmpty()) {
				throw syntaxError();
			}
			if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
				try {
					double value = Double.parseDouble(token);
					return new SimpleExpressionEvaluator(token.contains(".") ? ExpressionType.DOUBLE : ExpressionType.INTEGER, () -> value, true);
				} catch (NumberFormatException e) {
					position = start;
					throw syntaxError();
				}
			}
			if (accept('(')) {
				List<ExpressionEvaluator> arguments = new ArrayList<>();
				if (!accept(')')) {
					do {
						arguments.add(sum());
					} while (accept(','));
					expect(')');
				}
				Function function = functions.get(token);
				if (function == null) {
					throw new ExpressionParsingException("expression_parser.unknown_function", token);
				}
				return function.compute(arguments.toArray(new ExpressionEvaluator[0]));
			}
			// Words such as true, false, pi or e become attribute lookups here and fail when no
			// attribute has that name. The host's parser knows them as constants.
			return attribute(token);
		}
	}

	private ExpressionEvaluator attribute(String name) {
		Attribute attribute = resolver == null ? null : resolver.getAttribute(name);
		if (attribute == null) {
			throw new UnknownResolverVariableException("expression_parser.unknown_variable", name);
		}
		if (attribute.isNominal()) {
			return new SimpleExpressionEvaluator(() -> {
				double value = resolver.getExample().getValue(attribute);
				return Double.isNaN(value) ? null : attribute.getMapping().mapIndex((int) value);
			}, ExpressionType.STRING, false);
		}
		ExpressionType type = attribute.getValueType() == Ontology.INTEGER ? ExpressionType.INTEGER : ExpressionType.DOUBLE;
		return new SimpleExpressionEvaluator(type, () -> resolver.getExample().getValue(attribute), false);
	}

	private ExpressionEvaluator macro(String name) {
		Process process = operator == null ? null : operator.getProcess();
		String value = process == null ? null : process.getMacroHandler().getMacro(name, operator);
		if (value == null) {
			throw new UnknownResolverVariableException("expression_parser.unknown_variable", "%{" + name + "}");
		}
		return new SimpleExpressionEvaluator(() -> value, ExpressionType.STRING, true);
	}

	/** Numbers only; integers stay integers except when divided. */
	private static ExpressionEvaluator arithmetic(char operation, ExpressionEvaluator left, ExpressionEvaluator right) {
		// + with a text operand throws here. The host's parser joins texts with +, so "a" + "b"
		// gives "ab".
		if (left.getType() == ExpressionType.STRING || right.getType() == ExpressionType.STRING) {
			throw new FunctionInputException("expression_parser.function_wrong_type", String.valueOf(operation), "numerical");
		}
		DoubleCallable a = left.getDoubleFunction();
		DoubleCallable b = right.getDoubleFunction();
		ExpressionType type = operation != '/' && left.getType() == ExpressionType.INTEGER && right.getType() == ExpressionType.INTEGER
				? ExpressionType.INTEGER : ExpressionType.DOUBLE;
		return new SimpleExpressionEvaluator(type, () -> {
			switch (operation) {
				case '+':
					return a.call() + b.call();
				case '-':
					return a.call() - b.call();
				case '*':
					return a.call() * b.call();
				default:
					return a.call() / b.call();
			}
		}, left.isConstant() && right.isConstant());
	}
}
