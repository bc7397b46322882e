/*
 * An immutable pair of the text to insert and the caption to show; the one-argument constructor
 * uses the text as the caption.
 */
package rallemex.dorvefen.olap.goodies.codecompletion;

public class OlapCodeCompletionSuggestion {
    private final String completion;
    private final String caption;

    public OlapCodeCompletionSuggestion(String completion) {
        this(completion, completion);
    }

    public OlapCodeCompletionSuggestion(String completion, String caption) {
        this.completion = completion;
        this.caption = caption;
    }

    //
    // Getters
    //

    public String getCompletion() {
        return completion;
    }

    public String getCaption() {
        return caption;
    }

    //
    // Object
    //

    @Override
    public String toString() {
        // A suggestion built from "sum" alone prints as "sum : sum".
        return completion + " : " + caption;
    }
}
