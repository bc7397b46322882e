/*
 * Adds name lookups to OlapIdentifiable: a caption per locale, a plain name and a unique name,
 * each resolved through an OlapNameContext.
 */
package rallemex.dorvefen.olap.util;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.Locale;

public interface OlapNameIdentifiable extends OlapIdentifiable {
    String getCaption(Locale locale, OlapNameContext nameContext);
    String getName(OlapNameContext nameContext);
    String getUniqueName(OlapNameContext nameContext);
}
