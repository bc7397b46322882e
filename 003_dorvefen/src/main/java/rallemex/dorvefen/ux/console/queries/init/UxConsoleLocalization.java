package rallemex.dorvefen.ux.console.queries.init;

import rallemex.common.babylon.CdBabylonUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * The texts of the client application in the locale of the user: the entries of the bundle
 * UxConsoleLocalization shared by all apps, overridden by those of the bundle of the app (e.g.
 * UxConsoleLocalization_admin).
 */
public abstract class UxConsoleLocalization {

  private UxConsoleLocalization() {
  }

  public static Map<String, String> setup(UxQueryContext queryContext, UxAppType appType) {
    Locale locale = queryContext.getUxBabylonService().getLocale();
    String bundleName = UxConsoleLocalization.class.getName();

    // The TreeMap keeps the keys sorted, so the texts come out in the same order on every request.
    Map<String, String> texts = new TreeMap<>();
    addAll(texts, locale, bundleName);
    // The order matters: the app bundle is read after the shared one, so its entries replace
    // shared entries with the same key.
    addAll(texts, locale, bundleName + "_" + appType.name());
    // This is put last, so it wins over any bundle key named "locale". It uses the language tag
    // form, e.g. "fr-CH".
    texts.put("locale", locale.toLanguageTag());
    return texts;
  }

  private static void addAll(Map<String, String> texts, Locale locale, String bundleName) {
    try {
      ResourceBundle bundle = CdBabylonUtils.getResourceBundle(locale, bundleName, UxConsoleLocalization.class.getClassLoader());
      for (String key : bundle.keySet()) {
        texts.put(key, bundle.getString(key));
      }
    } catch (MissingResourceException ex) {
      OlapLoggers.UX_REQUEST.debug("[UX] no localization bundle [" + bundleName + "]");
    }
  }
}
