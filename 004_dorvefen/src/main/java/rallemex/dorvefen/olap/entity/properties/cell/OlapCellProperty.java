/*
 * Describes one cell property: its display name, its XMLA name and type, and whether it is
 * read-only. createValue picks the value class from the XMLA type, and eval reads whatever value
 * the evaluation context holds for this property. Equality is identity, so each instance is a
 * distinct key in the maps that index values by property.
 */
package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapCellProperty {
  private final String            name;
  private final String            xmlaName;
  private final CdXmlaSchemaType xmlaType;
  private final boolean           readOnly;

  public OlapCellProperty(String xmlaName, String name, CdXmlaSchemaType xmlaType) {
    this(xmlaName, name, xmlaType, false);
  }

  public OlapCellProperty(String xmlaName, String name, CdXmlaSchemaType xmlaType, boolean readOnly) {
    this.xmlaName = xmlaName;
    this.xmlaType = xmlaType;
    this.name = name;
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * The base class answers false to this and to the three checks below.
   */
  public boolean isCellOrdinal() {
    return false;
  }

  public boolean isFormattedValue() {
    return false;
  }

  public boolean isFormattedValueEx() {
    return false;
  }

  public boolean isValue() {
    return false;
  }

  public String getName() {
    return name;
  }

  public String getXmlaName() {
    return xmlaName;
  }
  
  public CdXmlaSchemaType getXmlaType() {
    return xmlaType;
  }

  /**
   * Delegates to the value the context holds for this property, and returns null when none is set.
   */
  @Nullable
  public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
    OlapCellPropertyValue value = context.getCellPropertyValue(this);
    return value == null ? null : value.eval(context, cellValue);
  }

  /**
   * Read-only properties throw before the type is checked. String types get a string value, signed
   * integer types a signed value and unsigned types an unsigned one. Any other type throws.
   */
  public OlapCellPropertyValue createValue(String expression, OlapInstr value) {
    if (readOnly) {
      throw new CdProgrammingException("The cell property [" + getName() + "] is read-only.");
    }

    switch (xmlaType) {
      case DBTYPE_WSTR:
        return new OlapStringMdxCellPropertyValue(this, expression, value);
      case DBTYPE_I8:
      case DBTYPE_I4:
      case DBTYPE_I2:
        return new OlapIntegerMdxCellPropertyValue(this, expression, value);
      case DBTYPE_UI8:
      case DBTYPE_UI4:
      case DBTYPE_UI2:
        return new OlapUnsignedIntegerMdxCellPropertyValue(this, expression, value);
      default:
        throw new CdProgrammingException("Inconsistent property [" + name + "] [xmlaType:" + xmlaType + "]");
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------------------------------------
  // Object overrides

  @Override
  public final boolean equals(Object o) {
    // Identity only: two instances with the same name are never equal, so map lookups need the
    // registered instance itself.
    return this == o;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public String toString() {
    return name;
  }
}
