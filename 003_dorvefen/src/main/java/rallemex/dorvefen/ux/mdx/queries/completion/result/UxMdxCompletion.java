package rallemex.dorvefen.ux.mdx.queries.completion.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

/**
 * The code completion suggestions at the cursor position.
 */
@SuppressWarnings("unused")
public class UxMdxCompletion extends UxActionResult {

    private final List<UxMdxSuggestion> suggestions;

    /**
     * The list is kept as given, in its order, without a copy.
     */
    public UxMdxCompletion(List<UxMdxSuggestion> suggestions) {
        this.suggestions = suggestions;
    }
}
