package rallemex.dorvefen.gwt.base.shared.model.validation;

import java.io.Serializable;
import java.util.List;

/**
 * The source code of a Java native function and its compilation errors.
 */
public class GwtJavaNativeErrors implements Serializable {
	private static final long serialVersionUID = 1436672018330457235L;

	private String sourceCode;
	private List<GwtJavaNativeError> errors;

	protected GwtJavaNativeErrors() {
		//serialization purpose
	}

	/**
	 * The errors list is stored as passed, not copied; its positions refer to sourceCode, so the
	 * two belong together.
	 */
	public GwtJavaNativeErrors(String sourceCode, List<GwtJavaNativeError> errors) {
		this.sourceCode = sourceCode;
		this.errors = errors;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public List<GwtJavaNativeError> getErrors() {
		return errors;
	}
}
