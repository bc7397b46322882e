/*
 * Single-value key holding any comparable value together with its input type, matched by exact
 * value.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

public class OlapSingleValueRegularMemberKey extends OlapSingleValueMemberKey {
   private final OlapBuilderInputType type;
   private final Comparable value;

   OlapSingleValueRegularMemberKey(OlapBuilderInputType type, Comparable value) {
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
   public OlapMemberKey toUpperCase() {
      // String-typed keys become a case-insensitive key holding the upper-cased text, e.g. abc
      // becomes ABC; other types return this unchanged.
      if (type.isString()) {
         var uc = value.toString().toUpperCase();
         return new OlapSingleValueRegularCaseInsensitiveMemberKey(type, uc);
      }

      return this;
   }
}
