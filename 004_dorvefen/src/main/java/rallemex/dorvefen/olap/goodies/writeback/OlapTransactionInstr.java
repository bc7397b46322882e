/*
 * Runs the MDX BEGIN, COMMIT and ROLLBACK TRANSACTION statements against the session's pending
 * write-backs for one schema. Outside prepare mode, every type removes the session's write-backs
 * for the schema. Only COMMIT passes them on to OlapWriteBackCommiter, so BEGIN and ROLLBACK both
 * discard them. Each type then returns an empty statement result named after the schema. The
 * ROLLBACK result reports itself in scripts as a rollback.
 */
package rallemex.dorvefen.olap.goodies.writeback;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.result.OlapResBeginTransactionBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResCommitTransactionBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.OlapWriteBackStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapTransactionStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * MDX transaction statement (BEGIN, COMMIT or ROLLBACK) of the write-backs (UPDATE CUBE) of the
 * session on the schema: BEGIN starts with none, COMMIT writes them in the facts, ROLLBACK drops
 * them.
 */
public class OlapTransactionInstr
	extends OlapWriteBackStatementInstr<OlapTransactionStatementExecutionContext>
{
	/**
	 * The three statement kinds. The type decides the lock mode, whether the removed write-backs
	 * are committed, and which result is returned.
	 */
	public static enum Type {
		BEGIN, COMMIT, ROLLBACK;
	}

	private final Type type;

	public OlapTransactionInstr(final OlapInstrLocationRange range,
		final Type type)
	{
		super(range);

		this.type = type;
	}

	@Override
	public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
		// COMMIT replaces fact columns, so it alone asks for a write lock. BEGIN and ROLLBACK only
		// clear session state and read the schema.
		return type == Type.COMMIT ? DorveFenSchemaAccessLockMode.WRITE
			: DorveFenSchemaAccessLockMode.READ;
	}

	@Override
	public String typeForError() {
		// Gives, for example, "COMMIT TRANSACTION" for messages, built from the enum constant's
		// name.
		return type.name() + " TRANSACTION";
	}

	@Override
	public void accept(final OlapInstrVisitor v) {
		v.visit(this);
	}

	@Override
	protected OlapTransactionStatementExecutionContext doSetupExecutionContext(
		final OlapEngineRequestContext requestContext,
		final @Nullable List<OlapProperty> properties,
		final @Nullable OlapInstrExecListener instrExecutionListener,
		final OlapSchema schema)
	{
		// Statement properties, when given, are laid over the engine properties for this context.
		final OlapProperties props = requestContext.getOlapEngineProperties()
			.override(properties);

		return new OlapTransactionStatementExecutionContext(requestContext, props,
			instrExecutionListener, schema);
	}

	@Override
	protected OlapEntity doExecute(
		final OlapTransactionStatementExecutionContext context)
	{
		final OlapSchema schema = context.getSchema();

		// Nothing is changed when the statement is only checked.
		if (!context.isPrepareExecutionMode()) {
			// The write-backs are removed before committing, so a COMMIT that throws also leaves
			// the session without them.
			final Map<OlapMeasureMember, OlapWriteBack> writeBacks = context.getSessionContext()
				.removeWriteBacks(schema);

			if (type == Type.COMMIT) {
				new OlapWriteBackCommiter(writeBacks).commit(context);
			}
		}

		switch (type) {
			case BEGIN:
				return new OlapResBeginTransactionBlankStatementDataSet(schema.getName(), "?");
			case COMMIT:
				return new OlapResCommitTransactionBlankStatementDataSet(schema.getName(), "?");
			default:
				// ROLLBACK has no result class of its own, so an anonymous blank result supplies
				// its script label.
				return new OlapResBlankStatementDataSet(schema.getName(), "?") {
					@Override
					public OlapResScriptInfo asScriptResultInfo(final CdBabylonService babylon) {
						return new OlapResScriptInfo("rollback transaction", "");
					}
				};
		}
	}

	@Override
	public String toStringForDebugger() {
		return type + " TRANSACTION";
	}
}
