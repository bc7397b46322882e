package rallemex.dorvefen.server.scheduler.errors;

import rallemex.dorvefen.contextual.OlapContextualErrorException;
import rallemex.dorvefen.contextual.OlapContextualErrorManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collects the errors found validating a scheduler definition.
 */
public class DorveFenSchedulerDefinitionErrorManager extends OlapContextualErrorManager<DorveFenSchedulerDefinitionErrorCode, DorveFenSchedulerDefinitionError> {

	public static final String NAME = "scheduler definition";

	public DorveFenSchedulerDefinitionErrorManager(boolean stopOnError) {
		super(NAME, stopOnError);
	}

	@Override
	protected OlapContextualErrorException createErrorException(DorveFenSchedulerDefinitionError error) {
		return new OlapContextualErrorException(null, error);
	}

	@Override
	protected DorveFenSchedulerDefinitionError createError(DorveFenSchedulerDefinitionErrorCode errorCode, Serializable... params) {
		return new DorveFenSchedulerDefinitionError(errorCode, params);
	}

	@Override
	protected DorveFenSchedulerDefinitionError createUnexpectedError(RuntimeException exception) {
		// String.valueOf turns a null exception message into the text "null" instead of failing.
		return new DorveFenSchedulerDefinitionError(DorveFenSchedulerDefinitionErrorCode.UNEXPECTED_ERROR, String.valueOf(exception.getMessage()));
	}

	/**
	 * An error already recorded is not added again: the validation catches the exception of
	 * asException() and adds its first error before throwing all of them.
	 */
	@Override
	public void addError(DorveFenSchedulerDefinitionError error) {
		// Compared by identity: an equal but distinct error object is still added.
		if (getErrors().stream().noneMatch(recorded -> recorded == error)) {
			super.addError(error);
		}
	}

	@Override
	public DorveFenSchedulerDefinitionErrorException asException() {
		// Copies the errors, so errors added later do not change the thrown exception.
		return new DorveFenSchedulerDefinitionErrorException(new ArrayList<>(getErrors()));
	}
}
