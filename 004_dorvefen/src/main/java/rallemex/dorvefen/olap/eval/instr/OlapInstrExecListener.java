package rallemex.dorvefen.olap.eval.instr;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultCellValue;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultSi;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

import org.jetbrains.annotations.Nullable;

/**
 * Follows the evaluation of a statement step by step (used by the MDX debugger). Every begin call
 * is matched by its end call or by its OnError call.
 */
public interface OlapInstrExecListener {
    /**
     * Closed only by endQuery, which receives the statistics; the query as a whole has no OnError
     * variant.
     */
    void beginQuery();

    void endQuery(OlapMdxStatementEvalStatistics stats);

    /**
     * Closed by endWith, or by endWithOnError when the WITH section throws.
     */
    void beginWith();

    void endWith();

    void endWithOnError(RuntimeException ex);

    /**
     * Closed by endAxes, or by endAxesOnError when axis evaluation throws.
     */
    void beginAxes();

    void endAxes();

    void endAxesOnError(RuntimeException ex);

    /**
     * beginCellsEval, beginCellProperties, beginFunctionBodyEvaluation and beginFactSetIteration
     * have no OnError counterpart; only their plain end call closes them.
     */
    void beginCellsEval();

    void endCellsEval();

    void beginCellValueEval(OlapTuple tuple, OlapEvalResultSi Si, OlapTuple[] cellTuples);

    void endCellValueEval(OlapEvalResultSi Si, OlapEvalResultCellValue cellValue);

    void beginCellProperties();

    void endCellProperties();

    /**
     * Si here is an int array, unlike the OlapEvalResultSi passed as cellValueSi.
     */
    void createCell(int[] Si, int ordinal, OlapResCell cell, OlapEvalResultSi cellValueSi, OlapEvalResultCellValue cellValue);

    /**
     * An instruction is reported twice: once while prepared, where endInstrPrepare receives the
     * prepared instruction, and once while executed.
     */
    void beginInstrPrepare(OlapInstr instr);

    void endInstrPrepare(OlapInstr instr, OlapPreparedInstr pInstr);

    void endInstrPrepareOnError(OlapInstr instr, RuntimeException ex);

    void beginInstrExecute(OlapInstr instr);

    void endInstrExecute(OlapInstr instr, OlapEntity entity);

    void endInstrExecuteOnError(OlapInstr instr, RuntimeException ex);

    void beginPreparedInstrExecute(OlapPreparedInstr instr);

    void endPreparedInstrExecute(OlapPreparedInstr instr, OlapEntity entity);

    void endPreparedInstrExecuteOnError(OlapPreparedInstr instr, RuntimeException ex);

    /**
     * Closed by endNodeExecute or endNodeExecuteOnError with the same node.
     */
    void beginNodeExecute(boolean onDemand, GFNode node);

    void endNodeExecute(GFNode node, OlapEntity entity);

    void endNodeExecuteOnError(GFNode node, RuntimeException ex);

    void beginFunctionArgEvaluation(String name, OlapFunctionArgumentType type);

    void endFunctionArgEvaluation(OlapEntity value);

    void endFunctionArgEvaluationOnError(RuntimeException ex);

    void beginFunctionBodyEvaluation();

    void endFunctionBodyEvaluation();

    void beginFactTupleAggregation(GFFactsEvalTuple tuple);

    void endFactTupleAggregation(GFFactsEvalTuple tuple, OlapScalarEntity value);

    void endFactTupleAggregationOnError(GFFactsEvalTuple tuple, RuntimeException ex);

    void beginFactSetIteration();

    void endFactSetIteration();

    void beginFactSetTupleIteration(IOlapMembers tuple);

    /**
     * value may be null.
     */
    void endFactSetTupleIteration(IOlapMembers tuple, @Nullable OlapEntity value);

    void beginFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple);

    void endFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple, OlapScalarEntity value);

    void onCachedTupleValue();

    void onDefaultMember(OlapMember member);

    void onFastCrossjoinNonEmptyBehavior(String nonEmptyBehavior);

    void onStoppedListening();

    void assertExecution(OlapScriptInstr instr);
}
