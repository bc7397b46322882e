/*
 * Returns the refresh end time recorded in the schema information as a date-time value, taking no
 * arguments. The schema comes from the call arguments, and its refresh end Date is converted to a
 * Joda LocalDateTime before being wrapped. Joda reads the instant in the default time zone and
 * treats a null instant as the current time.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;

import java.util.Date;

import org.joda.time.LocalDateTime;

public class OlapSchemaRefreshTimeFunction extends OlapScalarEntityFunction {

  public static final String NAME = "SchemaRefreshTime";
  /**
   * Takes exactly zero arguments, so every position keeps the base typing.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapSchemaRefreshTimeFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapSchema schema = args.getSchema(context);
    OlapSchemaInformation schemaInformation = schema.getInformation();
    Date timestamp = schemaInformation.getRefreshTimeEnd_();
    // The conversion uses the JVM default time zone, so the same stored instant can show different
    // local times on differently configured machines.
    LocalDateTime localDateTime = new LocalDateTime(timestamp);
    return new OlapDateTimeEntity(localDateTime);
  }

}
