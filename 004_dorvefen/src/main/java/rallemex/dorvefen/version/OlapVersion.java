package rallemex.dorvefen.version;

import rallemex.common.version.CdVersion;

/**
 * The version of the engine, as packaged (manifest of its jar).
 */
public final class OlapVersion {

  /**
   * Read once, when the class is initialized; every get returns this same instance.
   */
  private static final CdVersion VERSION = CdVersion.get(OlapVersion.class);

  private OlapVersion() {
  }

  public static CdVersion get() {
    return VERSION;
  }
}
