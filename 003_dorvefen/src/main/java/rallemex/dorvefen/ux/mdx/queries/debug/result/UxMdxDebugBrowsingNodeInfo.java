/*
 * Holds one name and value pair from MDX debug browsing output, with an optional field kind that
 * the two-argument constructor leaves null.
 */
package rallemex.dorvefen.ux.mdx.queries.debug.result;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.ux.UxFieldKind;
import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

public class UxMdxDebugBrowsingNodeInfo implements UxSerializable {
   private final String name;
   private final String value;
   private final @Nullable UxFieldKind meta;

   public UxMdxDebugBrowsingNodeInfo(String name, String value) {
      this(name, value, null);
   }

   public UxMdxDebugBrowsingNodeInfo(String name, String value, @Nullable UxFieldKind meta) {
      this.name = name;
      this.value = value;
      this.meta = meta;
   }

   /**
    * Required only when the value is non-empty according to CdStringUtils.isNotEmpty; name and
    * meta play no part.
    */
   public boolean isRequiredInUX() {
      return CdStringUtils.isNotEmpty(value);
   }
}
