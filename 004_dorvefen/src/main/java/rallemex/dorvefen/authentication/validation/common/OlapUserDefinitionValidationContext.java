package rallemex.dorvefen.authentication.validation.common;

import rallemex.dorvefen.authentication.errors.OlapUserDefinitionError;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorManager;
import rallemex.dorvefen.validation.OlapValidatorContext;

/**
 * Validation context of the users definitions.
 */
public class OlapUserDefinitionValidationContext extends OlapValidatorContext<OlapUserDefinitionErrorCode, OlapUserDefinitionError, OlapUserDefinitionErrorManager> {

	/**
	 * Errors found during validation go to the given manager.
	 */
	public OlapUserDefinitionValidationContext(OlapUserDefinitionErrorManager errorManager) {
		super(errorManager);
	}
}
