package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Calculated member defined in the schema script (CREATE MEMBER); its caption may be localized by
 * the schema.
 */
public class OlapSchemaCalculatedMember extends OlapCalculatedMember {
  private static final long serialVersionUID = 1L;

  public OlapSchemaCalculatedMember(String name, OlapLevel anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    super(name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  public OlapSchemaCalculatedMember(String name, OlapMember anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    super(name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  @Override
  @Nullable
  protected String doGetCaption(Locale locale) {
    String caption = getDimension().getSchema().getLocalization().getSchemaCalculatedMemberCaption(locale, this);
    // A null or empty localized caption counts as missing and falls back to the parent class
    // caption, so a blank translation never hides the member's own caption.
    return caption != null && !caption.isEmpty() ? caption : super.doGetCaption(locale);
  }
}
