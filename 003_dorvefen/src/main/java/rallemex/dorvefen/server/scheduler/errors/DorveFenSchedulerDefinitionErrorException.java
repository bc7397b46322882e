package rallemex.dorvefen.server.scheduler.errors;

import rallemex.dorvefen.contextual.OlapContextualBigException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The errors of a scheduler definition (one or all the errors found validating it).
 */
public class DorveFenSchedulerDefinitionErrorException extends OlapContextualBigException {
	private static final long serialVersionUID = 6104419829633440016L;

	private final List<DorveFenSchedulerDefinitionError> schedulerErrors;

	public DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode code, Serializable... params) {
		// Wraps the single error, so getError() has one to return.
		this(Collections.singletonList(new DorveFenSchedulerDefinitionError(code, params)));
	}

	public DorveFenSchedulerDefinitionErrorException(List<DorveFenSchedulerDefinitionError> errors) {
		super(DorveFenSchedulerDefinitionErrorManager.NAME, errors);
		// The list is kept as given. The manager passes its own copy.
		this.schedulerErrors = errors;
	}

	/**
	 * The first error.
	 */
	public DorveFenSchedulerDefinitionError getError() {
		// Throws IndexOutOfBoundsException when the exception was built from an empty list.
		return schedulerErrors.get(0);
	}
}
