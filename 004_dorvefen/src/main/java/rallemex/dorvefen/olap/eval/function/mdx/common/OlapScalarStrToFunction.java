/*
 * Runs a string argument as an MDX expression and returns a scalar entity. evalForCluster reads
 * argument 0 as an MDX string and returns an expected-expression error if it is empty after
 * trimming. A supplied argument 1 is checked as the CONSTRAINED option and switches constrained
 * execution on. The string is then executed through the arguments object using a callback from the
 * subclass. onStrToFunctionConversionError turns a wrong result kind into a type-mismatch error
 * naming the subclass's target type.
 */
package rallemex.dorvefen.olap.eval.function.mdx.common;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

public abstract class OlapScalarStrToFunction extends OlapScalarEntityFunction {

	/**
	 * Built with (1, 2); position 0 is read as a value holding the string and position 1 as an
	 * option, with other positions left to the base class.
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


	public OlapScalarStrToFunction(String name) {
		super(name, ARGS);
	}


	protected abstract String getTargetTypeName();

	@Override
	public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {

		String expr = args.toMdxStringExpression(context, 0);

		// Whitespace-only input such as " " counts as blank here and never reaches execution.
		if (expr.trim().isEmpty()) {
			return onFunctionError(
					args.getErrorContext(context, 0),
					OlapErrorCode.MDX_EXPRESSION_EXPECTED
			);
		}

		boolean constrained = false;

		// The option's value is not kept; any present argument 1 that passes the CONSTRAINED check
		// sets constrained to true.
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
	 * Generic return type lets callbacks return this from any typed context; the mismatch names
	 * getTargetTypeName() and the entity's friendly type name.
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

	protected abstract IGFStrToFunctionCallback<OlapScalarEntity> createStrToCallback(GFFunctionArgs args,
																					  int argNb);

}
