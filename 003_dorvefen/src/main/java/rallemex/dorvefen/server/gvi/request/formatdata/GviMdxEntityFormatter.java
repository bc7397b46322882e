/*
 * Declares two lookups that turn a named OLAP entity into an id string and a caption string for a
 * given locale and naming context.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;

import java.util.Locale;

public interface GviMdxEntityFormatter {

    String getId(Locale locale, OlapNameContext namingContext, OlapNameIdentifiableEntity entity);

    String getCaption(Locale locale, OlapNameContext namingContext, OlapNameIdentifiableEntity entity);
}
