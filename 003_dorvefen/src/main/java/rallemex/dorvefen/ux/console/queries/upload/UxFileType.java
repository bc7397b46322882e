package rallemex.dorvefen.ux.console.queries.upload;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * What an uploaded file is for.
 */
public enum UxFileType implements UxSerializable {
  /**
   * The names travel as the type parameter and inside action ids, so renaming one breaks existing
   * requests.
   */
  ALERTS_SCHEDULE,
  SCHEMAS_SCHEDULE,
  REPORTING,
  USER_PROFILE_PHOTO
}
