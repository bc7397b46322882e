/*
 * Implements the single-part member key: every multi-part view (types, values, identifier, unique
 * name) is built from the one value and type that subclasses supply through getValue and getType.
 * Scalar conversion goes through the type's toScalarEntity, and the string form of that scalar
 * drives text equality, MDX unique names and identifiers. Ordering, equality and hashing work on
 * the raw value instead.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSingleValueMemberKey extends OlapMemberKey<OlapSingleValueMemberKey> {
   OlapSingleValueMemberKey() {
   }

   @Override
   public OlapBuilderInputType[] getTypes() {
      return new OlapBuilderInputType[]{getType()};
   }

   @Override
   public int getPartCount() {
      return 1;
   }

   @Override
   public Comparable[] getValues() {
      return new Comparable[]{getValue()};
   }

   protected abstract OlapBuilderInputType getType();

   @Override
   public abstract Comparable getValue();

   @Override
   public OlapScalarEntity asScalarEntity() {
      var type = getType();
      var value = getValue();
      return type.toScalarEntity(value);
   }

   /**
    * Only position 0 exists. For example, pos 1 gives the empty entity while pos 0 gives the same
    * scalar as asScalarEntity(); a negative position also falls through to the value.
    */
   @Override
   public OlapScalarEntity asScalarEntity(int pos) {
      if (pos > 0)
         return OlapEmptyEntity.INSTANCE;
      return asScalarEntity();
   }

   @Override
   public Object asJavaNativeValue() {
      return getValue();
   }

   @Override
   public boolean isEquals(String value) {
      var thisValue = asScalarEntity().asString();
      return thisValue.equals(value);
   }

   @Override
   public boolean isEquals(String[] values) {
      return false;
   }

   /**
    * Appends the key segment of an MDX unique name; a value whose scalar string escapes to 2021
    * yields .&[2021].
    */
   @Override
   public void appendUniqueName(StringBuilder sb) {
      sb.append(".&[").append(CdMdxUtils.escape(asScalarEntity().asString())).append("]");
   }

   @Override
   public OlapEntityIdentifier asIdentifier() {
      var svalue = CdMdxUtils.escape(asScalarEntity().asString());
      OlapEntityIdentifierKeyPart part = new OlapEntityIdentifierSingleValueKeyPart(svalue);
      return new OlapEntityIdentifier(part);
   }

   /**
    * The no-value singleton always sorts after a single-value key; otherwise ordering is the
    * natural order of the two raw values, so both must be mutually comparable.
    */
   @Override
   public int compareTo(OlapMemberKey o) {
      if (o == OlapNoValueMemberKey.INSTANCE)
         return -1;
      var value = getValue();
      var thatValue = o.getValue();
      return value.compareTo(thatValue);
   }

   @Override
   public JsonWriter write(JsonWriter writer) {
      var entity = asScalarEntity();
      entity.write(writer);
      return writer;
   }

   @Override
   public @Nullable Object toTidyTableValue() {
      OlapScalarEntity<?> entity = asScalarEntity();
      return entity.toTidyTableValue();
   }

   @Override
   public boolean equals(@Nullable Object o) {
      if (this == o) {
         return true;
      }
      if (o == null) {
         return false;
      }
      // Any single-value subclass qualifies, so a case-insensitive key and a regular key holding
      // the same string are equal, and the comparison is case-sensitive on the raw value.
      if (!(o instanceof OlapSingleValueMemberKey)) {
         return false;
      }
      var that = (OlapSingleValueMemberKey) o;
      var value = getValue();
      var thatValue = that.getValue();
      return value != null ? value.equals(thatValue) : thatValue == null;
   }

   @Override
   public int hashCode() {
      var value = getValue();
      return value != null ? value.hashCode() : 0;
   }

   @Override
   public String asStringForDrillthrough() {
      var value = getValue();
      return value.toString();
   }

   @Override
   public String toString() {
      var value = getValue();
      return value.toString();
   }

   @Override
   public boolean isSingleValue() {
      return true;
   }
}
