/*
 * Holds the set of dashboard features a role denies, plus a flag marking a definition that failed
 * to parse. An error profile denies every feature.
 */
package rallemex.dorvefen.authorizationx.flat.definition.dashboards;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OlapRoleFlatDashboardsProfile {

  private final Set<OlapDashboardsFeature> deniedFeatures;
  private final boolean onError;

  /**
   * The default profile has no error and an empty denied set, so it denies nothing.
   */
  public OlapRoleFlatDashboardsProfile() {
    this(false);
  }

  public OlapRoleFlatDashboardsProfile(boolean onError) {
    this.onError = onError;

    deniedFeatures = new HashSet<>();

    if (onError) {
      deniedFeatures.addAll(Arrays.asList(OlapDashboardsFeature.values()));
    }
  }

  public OlapRoleFlatDashboardsProfile(Set<OlapDashboardsFeature> deniedFeatures) {
    // The set is stored as passed, not copied, so getDeniedFeatures returns the caller's own set.
    this.deniedFeatures = deniedFeatures;
    onError = false;
  }

  public boolean isEmpty() {
    return deniedFeatures.isEmpty();
  }

  public boolean isOnError() {
    return onError;
  }

  public int size() {
    return deniedFeatures.size();
  }

  public Set<OlapDashboardsFeature> getDeniedFeatures() {
    return deniedFeatures;
  }

}
