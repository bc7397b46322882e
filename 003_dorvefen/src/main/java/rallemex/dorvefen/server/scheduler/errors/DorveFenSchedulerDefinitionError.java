package rallemex.dorvefen.server.scheduler.errors;

import rallemex.dorvefen.contextual.OlapContextualError;

import java.io.Serializable;

/**
 * An error of a scheduler definition (alerts, schema loads).
 */
public class DorveFenSchedulerDefinitionError extends OlapContextualError {
	/**
	 * Fixed, so serialized errors stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -1702212403391373853L;

	public DorveFenSchedulerDefinitionError(DorveFenSchedulerDefinitionErrorCode code, Serializable... params) {
		super(code, params);
	}
}
