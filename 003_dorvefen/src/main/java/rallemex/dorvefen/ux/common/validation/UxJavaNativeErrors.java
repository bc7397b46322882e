package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.List;

/**
 * The compilation errors of a Java native function together with its generated source code.
 */
@SuppressWarnings("unused")
public class UxJavaNativeErrors implements UxSerializable {

    private final String sourceCode;
    private final List<UxJavaNativeError> errors;

    /**
     * Kept together with the errors because their positions refer to this source code.
     */
    public UxJavaNativeErrors(String sourceCode, List<UxJavaNativeError> errors) {
        this.sourceCode = sourceCode;
        this.errors = errors;
    }
}
