// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.tools.I18N;

/**
 * An error the user can mend. Its message is looked up by its code or key, as
 * error.KEY.short in the error bundles, and formatted with the arguments.
 */
public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private final String errorIdentifier;
	private transient Operator operator;

	public UserError(Operator operator, int code, Object... arguments) {
		this(operator, null, String.valueOf(code), arguments);
	}

	public UserError(Operator operator, String errorKey, Object... arguments) {
		this(operator, null, errorKey, arguments);
	}

	public UserError(Operator operator, Throwable cause, int code, Object... arguments) {
		this(operator, cause, String.valueOf(code), arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorKey, Object... arguments) {
		super(I18N.getErrorMessage("error." + errorKey + ".short", arguments), cause);
		this.errorIdentifier = errorKey;
		this.operator = operator;
	}

	public String getErrorIdentifier() {
		return errorIdentifier;
	}

	public int getCode() {
		try {
			return Integer.parseInt(errorIdentifier);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
