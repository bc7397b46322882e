package rallemex.dorvefen.authentication.validation.common;

import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.validation.OlapValidator;

/**
 * A users definition element that can be validated.
 */
public interface IOlapUserDefinitionValidationEnabled extends IOlapContextual {

	/**
	 * Bound to the users definition context, so its errors use the users error codes.
	 */
	OlapValidator<OlapUserDefinitionValidationContext, ?, ?> getValidator();
}
