package rallemex.dorvefen.mdx.parser.ast.expression.annotation;

import rallemex.common.mdx.scanner.CdMdxToken;

/**
 * Annotation written in front of a statement, e.g. a property override for this statement only.
 */
public abstract class MdxAnnotation {
    private final CdMdxToken token;
    private final MdxAnnotationType type;

    /**
     * Subclasses fix the type; the token gives the annotation's text.
     */
    protected MdxAnnotation(CdMdxToken token, MdxAnnotationType type) {
        this.token = token;
        this.type = type;
    }

    public CdMdxToken getToken() {
        return token;
    }

    public MdxAnnotationType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints the annotation as written, i.e. the lexeme of its token.
        return token.getLexeme();
    }
}
