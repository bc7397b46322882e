/*
 * Exposes the schema's last data update time as a date-time scalar. Evaluation takes no arguments:
 * it gets the schema through the function arguments, reads the last-data-updated Date from the
 * schema's information and wraps it as a Joda LocalDateTime entity.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;

import java.util.Date;

import org.joda.time.LocalDateTime;

public class OlapSchemaUpdateTimeFunction extends OlapScalarEntityFunction {

    public static final String NAME = "SchemaUpdateTime";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

    public OlapSchemaUpdateTimeFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        OlapSchema schema = args.getSchema(context);
        OlapSchemaInformation schemaInformation = schema.getInformation();
        Date timestamp = schemaInformation.getLastDataUpdatedTime();
        // Joda turns the Date instant into a local date-time in the JVM's default time zone, so
        // the same schema can show different wall-clock values on servers set to different zones.
        LocalDateTime localDateTime = new LocalDateTime(timestamp);
        return new OlapDateTimeEntity(localDateTime);
    }
}
