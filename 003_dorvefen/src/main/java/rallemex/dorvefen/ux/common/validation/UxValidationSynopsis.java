package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * Title and summary shown above a list of validation messages.
 */
@SuppressWarnings("unused")
public class UxValidationSynopsis implements UxSerializable {

    private final String title;
    private final String text;

    /**
     * Neither title nor text is marked nullable.
     */
    public UxValidationSynopsis(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
