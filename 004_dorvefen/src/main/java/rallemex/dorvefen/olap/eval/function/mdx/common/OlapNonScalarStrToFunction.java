/*
 * Evaluates a function whose first argument is a string holding an MDX expression and whose result
 * is a non-scalar entity. evalForCluster converts argument 0 to that string and reports an
 * expected-expression error when it is blank. It treats a present argument 1 as the CONSTRAINED
 * option, then executes the string through the arguments object with a callback built by the
 * subclass. Subclasses name the target type, which onStrToFunctionConversionError reports against
 * the entity's friendly type name.
 */
package rallemex.dorvefen.olap.eval.function.mdx.common;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

public abstract class OlapNonScalarStrToFunction extends OlapNonScalarEntityFunction {

	/**
	 * Built with (1, 2); position 1 is an option, position 0 a value, and any other position uses
	 * the default type.
	 */
	public static final OlapFunctionArgs ARGS =
			new OlapFunctionArgs(1, 2) {
				@Override
				public boolean isOption(int pos) {
					return pos == 1;
				}

				@Override
				public OlapFunctionArgumentType getType(int pos) {
					switch (pos) {
						case 0: // string type
							return OlapFunctionArgumentType.VALUE;
						default:
							return super.getType(pos);
					}
				}
			};


	public OlapNonScalarStrToFunction(String name) {
		super(name, ARGS);
	}


	protected abstract String getTargetTypeName();

	@Override
	public OlapNonScalarEntity evalForCluster(
			GFContext context,
			GFFunctionArgs args) {

		String expr = args.toMdxStringExpression(context, 0);

		// Blank means whitespace only; for example, "  " trims to an empty string and is rejected
		// before execution.
		if (expr.trim().isEmpty()) {
			return onFunctionError(
					args.getErrorContext(context, 0),
					OlapErrorCode.MDX_EXPRESSION_EXPECTED
			);
		}

		boolean constrained = false;

		// Only the presence of argument 1 decides the flag; toOption checks it against CONSTRAINED
		// and its return value is unused.
		if (!args.isMissingArg(1)) {
			args.toOption(context, 1, OlapOption.CONSTRAINED);
			constrained = true;
		}

		var entity = args.executeStrToMdxExpression(
				context,
				constrained,
				this,
				0,
				expr,
				"str-to-?",
				createStrToCallback(args, 0)
		);

		return entity;
	}

	/**
	 * Builds the mismatch error from the subclass's target type name and the offending entity's
	 * friendly type name.
	 */
	protected <T> T onStrToFunctionConversionError(
			GFContext context, GFFunctionArgs args, int argNb, OlapEntity entity) {
		return args.onFunctionArgTypeMismatchError(
				context,
				argNb,
				getTargetTypeName(),
				entity.getFriendlyTypeName()
		);
	}

	protected abstract IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(GFFunctionArgs args,
																						 int argNb);

}
