package rallemex.dorvefen.ux.mdx.queries.completion.result;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * Holds the completion text apart from its caption, so the two can differ.
 */
@SuppressWarnings("unused")
public class UxMdxSuggestion implements UxSerializable {

    private final String completion;
    private final String caption;

    public UxMdxSuggestion(String completion, String caption) {
        this.completion = completion;
        this.caption = caption;
    }
}
