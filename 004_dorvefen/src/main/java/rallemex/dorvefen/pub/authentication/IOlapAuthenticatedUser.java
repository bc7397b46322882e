/*
 * An authenticated user's name, role name and optional locale, which may be null.
 */
package rallemex.dorvefen.pub.authentication;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IOlapAuthenticatedUser {

  String getName ();

  @Nullable
  Locale getLocale ();

  String getRoleName ();
}
