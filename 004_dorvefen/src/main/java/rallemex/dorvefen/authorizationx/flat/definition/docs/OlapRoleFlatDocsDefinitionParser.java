/*
 * Parses a role's docs definition into a map from document path to access right. Commas and
 * newlines separate entries; a doubled comma stands for a literal comma. Each entry is either "+
 * <type> <path> <READ|WRITE>" or the single word useDocs. Typed paths are rebased under a fixed
 * root by fixPath. Parsing stops at the first bad line, which gives an error profile, or at
 * useDocs, which gives a profile with the flag set and no path rights.
 */
package rallemex.dorvefen.authorizationx.flat.definition.docs;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableBoolean;

public abstract class OlapRoleFlatDocsDefinitionParser {

  /**
   * These roots are prefixed to relative paths of the application, dashboard and gadget types; the
   * path type keeps its path as written.
   */
  public static final String APPLICATION_ROOT = "/ic3-reporting/data/gizmos/applications";
  public static final String DASHBOARD_ROOT = "/ic3-reporting/data/gizmos/dashboards";
  public static final String GADGET_ROOT = "/ic3-reporting/data/gizmos/gadgets";
  /**
   * Case-insensitive. Groups 2 to 4 hold type, path and access; the path group is greedy, so "+
   * path /a b WRITE" gives path "/a b". Group 5 matches only the bare useDocs keyword.
   */
  private static final Pattern RE = Pattern.compile("^(?:\\+\\s*((dashboard|application|gadget|path)\\s+(.*)\\s+(READ|WRITE))|(useDocs))\\s*$", Pattern.CASE_INSENSITIVE);

  public static OlapRoleFlatDocsProfile parse(String role, IOlapRoleDocsDefinition definition) {
    try {
      MutableBoolean onError = new MutableBoolean(false);
      MutableBoolean useDocs = new MutableBoolean(false);
      Map<String, OlapRoleFlatDocsAccessRights> accessRights = new HashMap<>();

      // ",," is swapped for a marker before single commas become line breaks, then restored per
      // line; "+ path /a,,b READ" therefore yields path "/a,b".
      String raw = definition.getDefinition().replace(",,", "$comma$").replace(",", "\n");
      new BufferedReader(new StringReader(raw)).lines()
        .forEach((String line) -> {

          // Once an error or useDocs has been seen, all later lines are ignored.
          if (onError.booleanValue() || useDocs.booleanValue()) {
            return;
          }

          line = line.trim().replace("$comma$", ",");
          if (line.startsWith("--")) {
            return;
          }

          if (CdStringUtils.isEmpty(line)) {
            return;
          }

          try {

            Matcher matcher = RE.matcher(line);
            if (matcher.find()) {

              int groupCount = matcher.groupCount();
              String g0 = matcher.group(0);
              String g1 = matcher.group(1);
              String g2 = matcher.group(2);
              String g3 = matcher.group(3);
              String g4 = matcher.group(4);

              // Group 0 is the whole match and is set after any successful find, so this branch is
              // taken exactly when the useDocs alternative matched.
              if (g0 != null && g1 == null && g2 == null && g3 == null && g4 == null) {
                useDocs.setValue(true);
              }
              else {

                String type = matcher.group(2).trim();
                String path = matcher.group(3).trim();
                String access = matcher.group(4).trim();

                String dashboardPath = fixPath(type, path);
                // The regex accepts any case, but valueOf needs an exact constant name, so an
                // access word in another case throws and marks the definition as in error.
                OlapRoleFlatDocsAccessRights mode = OlapRoleFlatDocsAccessRights.valueOf(access);

                // A path listed twice keeps the access of its last entry.
                accessRights.put(dashboardPath, mode);
              }

            }
            else {
              OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition [" + line + "] in role [" + role + "]");
              onError.setValue(true);
            }

          }
          catch (IllegalArgumentException ex) {
            OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition [" + line + "] in role [" + role + "]", ex);
            onError.setValue(true);
          }

        });

      if (onError.isTrue()) {
        return new OlapRoleFlatDocsProfile(role, true);
      }

      // Rights gathered before useDocs are discarded; the profile carries only the flag and an
      // empty map.
      if (useDocs.isTrue()) {
        return new OlapRoleFlatDocsProfile(role, true, Collections.emptyMap());
      }

      return new OlapRoleFlatDocsProfile(role, accessRights);

    }
    catch (RuntimeException ex) {
      OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition in role [" + role + "]", ex);
      return new OlapRoleFlatDocsProfile(role, true);
    }
  }

  /**
   * Normalises a path to one leading and no trailing slash, then rebases it by type. For example,
   * dashboard "shared/sales/" becomes DASHBOARD_ROOT + "/shared/sales". Only one trailing slash is
   * removed.
   */
  private static String fixPath(String type, String path) {

    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }

    if (type.equalsIgnoreCase("application")) {
      return APPLICATION_ROOT + path;
    }

    if (type.equalsIgnoreCase("dashboard")) {
      return DASHBOARD_ROOT + path;
    }

    if (type.equalsIgnoreCase("gadget")) {
      return GADGET_ROOT + path;
    }

    if (type.equalsIgnoreCase("path")) {
      return path;
    }

    // An unknown type throws IllegalArgumentException, which the parse loop catches to mark the
    // definition as in error.
    throw new IllegalArgumentException("unknown type [" + type + "]");
  }

}
