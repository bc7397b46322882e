package rallemex.dorvefen.mdx.parser.ast;

import rallemex.common.mdx.scanner.CdMdxToken;

/**
 * Any node of a parsed MDX text; its span runs from the first to the last token.
 */
public abstract class MdxEntity {
    public abstract CdMdxToken getFirstToken();

    public abstract CdMdxToken getLastToken();

    public String asMdx() {
        CdMdxToken ftoken = getFirstToken();
        CdMdxToken ltoken = getLastToken();
        int begin = ftoken.getLocation().offset();
        // End is exclusive: a last token at offset 10 with lexeme "abc" gives 13.
        int end = ltoken.getLocation().offset() + ltoken.getLexeme().length();
        // Both tokens must come from the same MDX text, since only the first token's text is
        // sliced.
        return ftoken.getMdx().substring(begin, end);
    }
}
