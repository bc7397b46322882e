package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxPreProcessorTokenKind;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * A pre-processor directive: #IF, #ELSE, #ENDIF, #FOREACH, #ENDFOREACH.
 */
public class CdMdxPreProcessorToken extends CdMdxToken {
    private static final long serialVersionUID = 1954340447862458915L;

    private final CdMdxPreProcessorTokenKind preProcessorKind;

    /**
     * The kind is always PREPROCESSOR; which directive it is lives in preProcessorKind. The lexeme
     * keeps the '#' and the case as written.
     */
    public CdMdxPreProcessorToken(final CdMdxPreProcessorTokenKind preProcessorKind, final String lexeme, final CdMdxLocation location) {
        super(CdMdxTokenKind.PREPROCESSOR, lexeme, location);
        this.preProcessorKind = preProcessorKind;
    }

    public CdMdxPreProcessorTokenKind getPreProcessorKind() {
        return preProcessorKind;
    }
}
