package rallemex.dorvefen.gwt.base.shared.model.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The (localized) validation errors of a definition.
 */
public class GwtValidationResult implements Serializable {
	private static final long serialVersionUID = -1948170129361713406L;

	private List<String> errors = new ArrayList<>();

	protected GwtValidationResult() {
		//serialization purpose
	}

	public GwtValidationResult(List<String> errors) {
		this.errors = errors;
	}

	/**
	 * Valid exactly when there are no errors; the no-arg constructor starts with an empty list, so
	 * it reads as valid.
	 */
	public boolean isValid() {
		return errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}
}
