package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Names depend on the name context; captions depend on the locale as well.
 */
public interface IResHierarchy {
  String getCaption(Locale locale, OlapNameContext nameContext);

  String getName(OlapNameContext nameContext);

  String getUniqueName(OlapNameContext nameContext);

  IResMember getDefaultMember(@Nullable OlapMemberFilter filter);
}
