package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.validation.OlapValidator;

/**
 * A definition checked by its own validator; errors are reported against it (its visual id).
 */
public interface IOlapBuilderValidationEnabled extends IOlapContextual {

    OlapValidator<OlapBuilderValidationContext, ?, ?> getValidator();

    /**
     * Redeclared here, so definitions that do not extend IOlapBuilderNamedDef still expose a name.
     */
    String getName();

    /**
     * The kind of this definition in the messages about the tables it uses.
     */
    default OlapBuilderUsedByTag getUsedByTag() {
        // Derived from this object by OlapBuilderUsedByTag.of.
        return OlapBuilderUsedByTag.of(this);
    }
}
