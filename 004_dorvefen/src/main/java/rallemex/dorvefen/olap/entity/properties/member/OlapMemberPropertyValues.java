package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The caption and the requested property values of a member of a result axis.
 */
public class OlapMemberPropertyValues {
  private final OlapMember member;
  private final String caption;
  private final List<OlapResScopedDimensionProperty> properties;
  private final List<OlapScalarEntity> values;

  public OlapMemberPropertyValues(OlapMember member, String caption, List<OlapResScopedDimensionProperty> properties, List<OlapScalarEntity> values) {
    this.member = member;
    this.caption = caption;
    this.properties = properties;
    this.values = values;
  }

  /**
   * Evaluates the caption and the requested properties (those scoping the member) of the member.
   */
  public static OlapMemberPropertyValues evaluate(OlapMemberPropertyEvalContext context, @Nullable List<OlapResScopedDimensionProperty> requested, OlapMember member) {
    // The caption is always computed, even when no property is requested.
    String caption = member.getCaption(context.getLocale(), context.getNameContext());
    if (requested == null || requested.isEmpty()) {
      // Shared immutable empty lists: callers must not add to them.
      return new OlapMemberPropertyValues(member, caption, Collections.emptyList(), Collections.emptyList());
    }
    List<OlapResScopedDimensionProperty> properties = new ArrayList<>();
    List<OlapScalarEntity> values = new ArrayList<>();
    for (OlapResScopedDimensionProperty property : requested) {
      // A null scope covers every member. Properties not scoping this member are left out of both
      // lists, so indexes are per member, not per request.
      if (property.getScope() == null || property.getScope().isScoping(member)) {
        OlapScalarEntity value = property.eval(context, member);
        properties.add(property);
        // Null is stored as the empty value, so the lists stay parallel and hold no null.
        values.add(value == null ? OlapEmptyEntity.INSTANCE : value);
      }
    }
    return new OlapMemberPropertyValues(member, caption, properties, values);
  }

  public OlapMember getMember() {
    return member;
  }

  public String getCaption() {
    return caption;
  }

  public List<OlapResScopedDimensionProperty> getProperties() {
    return properties;
  }

  public List<OlapScalarEntity> getValues() {
    return values;
  }
}
