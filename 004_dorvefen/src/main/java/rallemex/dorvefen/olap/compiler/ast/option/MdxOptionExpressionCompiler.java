/*
 * Compiles a parsed MDX option keyword into an evaluation instruction. The option token's kind is
 * read from the expression and its source range is captured with createRange. A switch then maps
 * each of the 22 supported token kinds to the OlapOption constant of the same name, wrapped in an
 * OlapOptionInstr. Any other kind stops compilation with a CdProgrammingException rather than an
 * OlapCompilationException.
 */
package rallemex.dorvefen.olap.compiler.ast.option;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.dorvefen.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.option.OlapOptionInstr;

public class MdxOptionExpressionCompiler extends MdxEntityCompiler<MdxOptionExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxOptionExpression mdx) {
        // The option is chosen purely from the token kind; the token's lexeme plays no part.
        CdMdxToken t = mdx.getOption();
        CdMdxTokenKind option = t.getKind();

        // The range built from the whole option expression goes into every instruction this method
        // returns.
        OlapInstrLocationRange range = createRange(mdx);

        return switch (option) {
            case ADD_TO_RESULT -> new OlapOptionInstr(range, OlapOption.ADD_TO_RESULT);
            case AFTER -> new OlapOptionInstr(range, OlapOption.AFTER);
            case ALL -> new OlapOptionInstr(range, OlapOption.ALL);
            case ASC -> new OlapOptionInstr(range, OlapOption.ASC);
            case BASC -> new OlapOptionInstr(range, OlapOption.BASC);
            case BDESC -> new OlapOptionInstr(range, OlapOption.BDESC);
            case BEFORE -> new OlapOptionInstr(range, OlapOption.BEFORE);
            case BEFORE_AND_AFTER -> new OlapOptionInstr(range, OlapOption.BEFORE_AND_AFTER);
            case CASE_SENSITIVE -> new OlapOptionInstr(range, OlapOption.CASE_SENSITIVE);
            case CASE_INSENSITIVE -> new OlapOptionInstr(range, OlapOption.CASE_INSENSITIVE);
            case CONSTRAINED -> new OlapOptionInstr(range, OlapOption.CONSTRAINED);
            case DESC -> new OlapOptionInstr(range, OlapOption.DESC);
            case EXCLUDEEMPTY -> new OlapOptionInstr(range, OlapOption.EXCLUDEEMPTY);
            case INCLUDEEMPTY -> new OlapOptionInstr(range, OlapOption.INCLUDEEMPTY);
            case LEAVES -> new OlapOptionInstr(range, OlapOption.LEAVES);
            case POST -> new OlapOptionInstr(range, OlapOption.POST);
            case RECURSIVE -> new OlapOptionInstr(range, OlapOption.RECURSIVE);
            case SELF -> new OlapOptionInstr(range, OlapOption.SELF);
            case SELF_AND_AFTER -> new OlapOptionInstr(range, OlapOption.SELF_AND_AFTER);
            case SELF_AND_BEFORE -> new OlapOptionInstr(range, OlapOption.SELF_AND_BEFORE);
            case SELF_BEFORE_AFTER -> new OlapOptionInstr(range, OlapOption.SELF_BEFORE_AFTER);
            case TYPED -> new OlapOptionInstr(range, OlapOption.TYPED);
            // A new option kind needs its own case here and a matching OlapOption constant;
            // otherwise it falls into this default and compilation fails with the token kind in
            // the message.
            default -> throw new CdProgrammingException("Unexpected MDX option '" + option + "'");
        };
    }
}
