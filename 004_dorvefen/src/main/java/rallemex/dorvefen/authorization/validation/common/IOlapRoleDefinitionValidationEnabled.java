package rallemex.dorvefen.authorization.validation.common;

import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.validation.OlapValidator;

/**
 * A part of a role definition checked by its own validator (PARENT: its owner).
 */
public interface IOlapRoleDefinitionValidationEnabled<PARENT, CHILD> extends IOlapContextual {

    /**
     * Called by validateChildren with this part's owner as the parent.
     */
    OlapValidator<OlapRoleDefinitionValidationContext, PARENT, CHILD> getValidator();
}
