package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.Locale;

/**
 * Names depend on the name context; captions depend on the locale as well.
 */
public interface IResLevel {
  String getCaption(Locale locale, OlapNameContext nameContext);

  String getName(OlapNameContext nameContext);

  String getUniqueName(OlapNameContext nameContext);

  int getDepth();
}
