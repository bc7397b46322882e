package rallemex.dorvefen.olap.goodies.writeback;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.OlapWriteBackStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapTransactionStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * MDX transaction statement (BEGIN, COMMIT or ROLLBACK). Executing it never succeeds: it always
 * fails with WRITE_BACK_DEPRECATED, but it still sets up a context and picks a lock mode first.
 */
public class OlapTransactionInstr
	extends OlapWriteBackStatementInstr<OlapTransactionStatementExecutionContext>
{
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
		// Only COMMIT asks for the schema write lock; BEGIN and ROLLBACK run under a read lock.
		return type == Type.COMMIT ? DorveFenSchemaAccessLockMode.WRITE
			: DorveFenSchemaAccessLockMode.READ;
	}

	@Override
	public String typeForError() {
		// Gives e.g. "COMMIT TRANSACTION", using the enum constant name.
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
		// Statement-level properties override the engine defaults for this request only.
		final OlapProperties props = requestContext.getOlapEngineProperties()
			.override(properties);

		return new OlapTransactionStatementExecutionContext(requestContext, props,
			instrExecutionListener, schema);
	}

	@Override
	protected OlapEntity doExecute(
		final OlapTransactionStatementExecutionContext context)
	{
		// Always thrown, whatever the type, so no transaction state is ever changed here.
		throw new OlapEvaluationException(context,
			OlapErrorCode.WRITE_BACK_DEPRECATED);
	}

	@Override
	public String toStringForDebugger() {
		return type + " TRANSACTION";
	}
}
