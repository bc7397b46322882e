/*
 * Single-value key for string members whose text matching ignores case: isEquals compares with
 * equalsIgnoreCase, and toUpperCase returns the key itself because the only shown creator already
 * passes an upper-cased string.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

public class OlapSingleValueRegularCaseInsensitiveMemberKey extends OlapSingleValueMemberKey {
   private final OlapBuilderInputType type;
   private final String value;

   OlapSingleValueRegularCaseInsensitiveMemberKey(OlapBuilderInputType type, String value) {
      this.type = type;
      this.value = value;
   }

   @Override
   protected OlapBuilderInputType getType() {
      return type;
   }

   @Override
   public Comparable getValue() {
      return value;
   }

   @Override
   public boolean isEquals(String value) {
      return this.value.equalsIgnoreCase(value);
   }

   @Override
   public OlapMemberKey toUpperCase() {
      return this;
   }
}
