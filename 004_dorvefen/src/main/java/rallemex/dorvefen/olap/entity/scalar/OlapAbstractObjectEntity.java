package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;

import org.jetbrains.annotations.Nullable;

/**
 * Scalar values holding a Java object (arrays, matrices ...): shown as their string form.
 */
public abstract class OlapAbstractObjectEntity extends OlapAbstractScalarEntity {
  private static final long serialVersionUID = 1L;

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.OBJECT;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    // Reported as a wide string, since XMLA and JSON get only the string form.
    return CdXmlaSchemaType.DBTYPE_WSTR;
  }

  @Override
  public String asXmlaString() {
    return asString();
  }

  @Override
  public JsonWriter write(JsonWriter writer) {
    return writer.writeString(asString());
  }

  @Override
  public OlapScalarEntity asConstant() {
    // Returned as is, because this class adds no state that aggregation updates.
    return this;
  }
}
