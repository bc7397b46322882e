/*
 * Turns a role's dashboards definition text into a profile of dashboard features. Commas are
 * treated as line breaks, then each trimmed line that is neither blank nor starts with "--" must
 * be the exact name of an OlapDashboardsFeature constant. The named features become the profile's
 * denied set. One unknown name, or any runtime failure, yields an error profile instead.
 */
package rallemex.dorvefen.authorizationx.flat.definition.dashboards;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableBoolean;

public abstract class OlapRoleFlatDashboardsDefinitionParser {

  public static OlapRoleFlatDashboardsProfile parse(String role, IOlapRoleDashboardsDefinition definition) {
    try {
      // A mutable holder is used because the lambda below cannot assign a local variable, and the
      // flag must outlive the forEach.
      MutableBoolean onError = new MutableBoolean(false);
      Set<OlapDashboardsFeature> features = new HashSet<>();

      // Rewriting commas as newlines makes "A,B" and "A\nB" parse the same way.
      String raw = definition.getDefinition().replace(",", "\n");
      new BufferedReader(new StringReader(raw)).lines()
        .forEach((String line) -> {

          line = line.trim();
          if (line.startsWith("--")) {
            return;
          }

          if (CdStringUtils.isEmpty(line)) {
            return;
          }

          try {

            // valueOf needs the exact constant name, so a misspelled or differently cased entry
            // throws and is handled below.
            OlapDashboardsFeature feature = OlapDashboardsFeature.valueOf(line);
            features.add(feature);

          }
          catch (IllegalArgumentException ex) {
            OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition [" + line + "] in role [" + role + "]", ex);
            onError.setValue(true);
          }

        });

      // A bad line does not stop the loop, so every invalid entry is logged before the whole
      // definition is rejected.
      if (onError.isTrue()) {
        return new OlapRoleFlatDashboardsProfile(true);
      }

      return new OlapRoleFlatDashboardsProfile(features);

    }
    catch (RuntimeException ex) {
      // This catches failures outside the per-line handling, for example a null definition string
      // making replace throw NullPointerException.
      OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition in role [" + role + "]", ex);
      return new OlapRoleFlatDashboardsProfile(true);
    }
  }

}
