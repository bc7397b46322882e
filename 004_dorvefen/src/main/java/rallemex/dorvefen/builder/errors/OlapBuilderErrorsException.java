package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.contextual.OlapContextualError;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Several builder errors reported at once (e.g. all the errors of a set of views).
 */
public class OlapBuilderErrorsException extends RuntimeException {
    private static final long serialVersionUID = -6510923434580128573L;

    private final List<OlapContextualError> errors;

    public OlapBuilderErrorsException(List<? extends OlapContextualError> errors) {
        // The message lists each error on its own line; an empty list gives an empty message.
        super(errors.stream().map(Object::toString).collect(Collectors.joining("\n")));
        // Copied, so later changes to the caller's list do not show here.
        this.errors = new ArrayList<>(errors);
    }

    public List<OlapContextualError> getErrors() {
        return errors;
    }
}
