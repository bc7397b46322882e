package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Name(string, pattern): parses the string with the java.text.SimpleDateFormat pattern (e.g.
 * "dd/MM/yyyy"); empty when the string is empty. Subclasses turn the date into their entity.
 */
public abstract class OlapBaseDateFunction extends OlapScalarEntityFunction {

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    protected OlapBaseDateFunction(String name) {
        super(name, ARGS);
    }

    protected abstract OlapScalarEntity asScalarEntity(Date date);

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapScalarEntity value = args.toValue(context, 0, "string");
        if (value.isMdxNull()) {
            return asEmpty();
        }
        final String text = value.asString();
        final String pattern = args.toValue(context, 1, "string").asString();
        try {
            return asScalarEntity(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException | IllegalArgumentException ex) {
            return args.onFunctionError(context, 0, OlapErrorCode.DATE_PARSING_ERROR, text, pattern, ex.getMessage());
        }
    }
}
