package rallemex.dorvefen.olap.compiler.ast;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.MdxEntity;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxMethodArgExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxMethodCallExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.method.OlapMethodCallArgInstr;

import java.util.List;

/**
 * Compiles one kind of parsed MDX node into an instruction; the helpers turn source positions into
 * instruction locations and identifiers into entity identifiers.
 */
public abstract class MdxEntityCompiler<T extends MdxEntity> {
    /**
     * Callers go through this method; subclasses supply only doCompile.
     */
    public OlapInstr compile(OlapCompilationContext context, T mdx) {
        return doCompile(context, mdx);
    }

    protected abstract OlapInstr doCompile(OlapCompilationContext context, T mdx);

    /**
     * From the start of the first token to the end of the last one.
     */
    public static OlapInstrLocationRange createRange(MdxEntity mdx) {
        CdMdxToken first = mdx.getFirstToken();
        CdMdxToken last = mdx.getLastToken();
        // The text, hash and line number come from the first token and only the end offset from
        // the last. A node spanning several lines is therefore located at the line it starts on.
        return new OlapInstrLocationRange(first.getMdx(), first.getMdxHash(), first.getStartOffset(), last.getEndOffset(), first.getLineNumber());
    }

    /**
     * [A].[B].&amp;[K] gives the name parts A and B then the key part K.
     */
    public static OlapEntityIdentifier createOlapIdentifier(MdxIdentifierExpression mdx) {
        List<CdMdxIdentifierToken> tokens = mdx.getParts();
        // One part per identifier token, in source order. An identifier with no tokens gives an
        // identifier with no parts.
        OlapEntityIdentifierPart[] parts = new OlapEntityIdentifierPart[tokens.size()];
        for (int ii = 0; ii < parts.length; ii++) {
            CdMdxIdentifierToken token = tokens.get(ii);
            parts[ii] = token.isKey()
                    ? new OlapEntityIdentifierSingleValueKeyPart(token.getIdentifier())
                    : new OlapEntityIdentifierNamePart(token.getIdentifier());
        }
        return new OlapEntityIdentifier(parts);
    }

    protected static OlapMethodCallArgInstr[] compileMethodCallArgs(OlapCompilationContext context, MdxMethodCallExpression mdx) {
        List<MdxMethodArgExpression> args = mdx.getArgs();
        OlapMethodCallArgInstr[] instrs = new OlapMethodCallArgInstr[args.size()];
        for (int ii = 0; ii < instrs.length; ii++) {
            MdxMethodArgExpression arg = args.get(ii);
            // Each argument keeps its own range and the index the parser gave it, not the loop
            // position. Its expression is compiled through the context like any other node.
            instrs[ii] = new OlapMethodCallArgInstr(createRange(arg), arg.getIndex(), context.compile(arg.getArg()));
        }
        return instrs;
    }
}
