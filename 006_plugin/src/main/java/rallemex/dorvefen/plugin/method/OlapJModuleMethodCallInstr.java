/*
 * Compiler instruction for a call to a method or field of the Java module, whose module name is
 * "J". The constructor makes this call the parent of each argument instruction. accept visits this
 * call and then its arguments, but only when the visitor asks to descend. doPrepare prepares every
 * argument and wraps them in a generic prepared method instruction with a Java module helper. The
 * nested Factory builds these calls for the compiler and also turns native function bodies into
 * OlapJModuleNativeFunctionInstr.
 */
package rallemex.dorvefen.plugin.method;

import rallemex.common.classes.CdClassRepository;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericMethodPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.method.OlapJavaModuleMethodHelper;
import rallemex.dorvefen.olap.eval.method.OlapMethodCallArgInstr;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstr;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

public class OlapJModuleMethodCallInstr extends OlapModuleMethodCallInstr
{
	/**
	 * Read only in doPrepare, to carry over whether the call targets a field rather than a method.
	 */
	private final OlapJavaModuleMethodHelper helper;
	private final OlapMethodCallArgInstr[] instArgs;

	// CONSTRUCTORS

	public OlapJModuleMethodCallInstr(
			OlapInstrLocationRange range,
			CdClassRepository classRepository,
			String methodName,
			boolean isField,
			OlapMethodCallArgInstr[] args
	)
	{
		super(range, classRepository, methodName);

		this.instArgs = args;
		for (int idx = 0; idx < args.length; idx++)
		{
			// Done once at construction, so each argument is linked to this call before any visit
			// or prepare.
			args[idx].setParent(this);
		}

		this.helper = new OlapJavaModuleMethodHelper(this, isField);
	}

	@Override
	public String getModuleName()
	{
		return "J";
	}

	// PUBLIC

	@Override
	public void accept(OlapInstrVisitor v)
	{
		// Arguments are visited in declaration order, and only when visit returns true.
		if (v.visit(this))
		{
			for (int i = 0; i < this.instArgs.length; i++)
			{
				this.instArgs[i].accept(v);
			}
		}
	}

	@Override
	public String typeForError()
	{
		return "J FUNCTION CALL";
	}

	// PROTECTED

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context)
	{
		OlapPreparedInstr[] args = new OlapPreparedInstr[this.instArgs.length];
		for (int i = 0; i < args.length; i++)
		{
			// Arguments are prepared in order, so index i of the prepared array matches argument
			// i.
			args[i] = this.instArgs[i].prepare(context);
		}
		boolean isField = this.helper.isField();
		// A new helper is built for each preparation; it keeps only the field flag of the helper
		// made in the constructor.
		OlapJavaModuleMethodHelper methodHelper = new OlapJavaModuleMethodHelper(this, isField);
		return new OlapGenericMethodPreparedInstr(this, methodHelper, null, args);
	}

	// PUBLIC CLASSES

	public static class Factory extends OlapModuleMethodCallInstrFactory<OlapJModuleMethodCallInstr>
	{
		@Override
		public boolean isJava()
		{
			return true;
		}

		@Override
		public String getModuleName()
		{
			return "J";
		}

		@Override
		public OlapJModuleMethodCallInstr create(
				OlapCompilationContext context,
				OlapInstrLocationRange range,
				String methodName,
				boolean isField,
				OlapMethodCallArgInstr[] args
		)
		{
			return new OlapJModuleMethodCallInstr(range, context.getClassRepository(), methodName, isField, args);
		}

		@Override
		public OlapInstr createNativeFunction(
				OlapCompilationContext context,
				OlapInstrLocationRange range,
				MdxFunctionNativeBodyExpression mdx,
				String source
		)
		{
			// Keeps both the parsed native body and its source text in the new instruction.
			return new OlapJModuleNativeFunctionInstr(range, mdx, source);
		}
	}
}
