package rallemex.dorvefen.olap.compiler.ast.writeback;

import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxUpdateCubeStatementExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.goodies.writeback.OlapUpdateCubeInstr;
import rallemex.dorvefen.olap.goodies.writeback.OlapWriteBackMethodType;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles an UPDATE CUBE statement: the cube name, then each tuple with its value, its allocation
 * (the keyword of the same name) and its optional weight.
 */
public class MdxUpdateCubeStatementCompiler extends MdxEntityCompiler<MdxUpdateCubeStatementExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxUpdateCubeStatementExpression mdx) {
        final MdxIdentifierExpression cube = mdx.getCubeName();
        // The cube keeps its range and the parsed identifier alongside the resolved one.
        final OlapIdentifierInstr cubeName = new OlapIdentifierInstr(createRange(cube), cube, createOlapIdentifier(cube));
        final List<OlapUpdateCubeInstr.TV> tupleValues = new ArrayList<>();
        for (MdxUpdateCubeStatementExpression.TV tupleValue : mdx.getTupleValues()) {
            // The token kind's name must equal an OlapWriteBackMethodType constant, or valueOf
            // throws IllegalArgumentException. The weight is null when the statement has none.
            tupleValues.add(new OlapUpdateCubeInstr.TV(
                    context.compile(tupleValue.getTuple()),
                    context.compile(tupleValue.getValue()),
                    OlapWriteBackMethodType.valueOf(tupleValue.getTokenkind().name()),
                    tupleValue.getWeight() != null ? context.compile(tupleValue.getWeight()) : null));
        }
        return new OlapUpdateCubeInstr(createRange(mdx), cubeName, tupleValues);
    }
}
