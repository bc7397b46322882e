package rallemex.dorvefen.contextual;

import rallemex.common.babylon.CdLoggingBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * All the errors collected by an error manager, reported at once.
 */
public class OlapContextualBigException extends RuntimeException {
    private static final long serialVersionUID = -2958367016950396398L;

    private final List<OlapContextualError> errors;

    /**
     * One line per error, e.g. "load : 2 error(s)" then the two full messages.
     */
    public OlapContextualBigException(final String name, final List<? extends OlapContextualError> errors) {
        super(name + " : " + errors.size() + " error(s)\n" + errors.stream()
                .map(error -> error.asFullMessage(CdLoggingBabylonService.INSTANCE))
                .collect(Collectors.joining("\n")));
        // Copied so later additions to the manager's list do not change this exception; the getter
        // returns this copy, which can still be modified.
        this.errors = new ArrayList<>(errors);
    }

    public List<OlapContextualError> getErrors() {
        return errors;
    }
}
