package rallemex.dorvefen.request.log;

import org.jetbrains.annotations.Nullable;

/**
 * Logging verbosity a client may ask for a request (request parameter "ic3_verbosity").
 */
public enum OlapRequestVerbosity {
  /** no debug logging for the request */
  quiet,
  /** the loggers' configuration applies */
  normal;

  public static String VERBOSITY() {
    return "ic3_verbosity";
  }

  /**
   * Null for a missing or unknown value.
   */
  @Nullable
  public static OlapRequestVerbosity fromParam(@Nullable String value) {
    if (value == null) {
      return null;
    }
    for (OlapRequestVerbosity verbosity : values()) {
      // Case-insensitive after trimming: " Quiet " gives quiet.
      if (verbosity.name().equalsIgnoreCase(value.trim())) {
        return verbosity;
      }
    }
    // An unknown value gives null, like a missing parameter, rather than an error.
    return null;
  }
}
