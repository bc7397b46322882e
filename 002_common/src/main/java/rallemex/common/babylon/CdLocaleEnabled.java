/*
 * Lets an object receive a Locale through one setter.
 */
package rallemex.common.babylon;

import java.util.Locale;

public interface CdLocaleEnabled {

    void setLocale(Locale locale);
}
