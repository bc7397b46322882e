package rallemex.dorvefen.olap.entity.cmember;

import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.entity.member.OlapUserMeasureMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members and the user defined measures of a cube.
 */
public class OlapCubeCalculatedMemberManager extends OlapCalculatedMemberManager {
  public void deleteAll(@Nullable OlapErrorLocation errorLocation, IOlapCubePermission permissions) {
    // Only the calculated members are cleared; the user measures are cleared by
    // deleteAllUserMeasures.
    calcMembers.clear();
  }

  public void deleteAllUserMeasures(@Nullable OlapErrorLocation errorLocation, IOlapCubePermission permissions) {
    userMeasures.clear();
  }

  /**
   * The user measures inherit the cell properties (format string, empty is zero ...) of the
   * measures they are built on; called once the facts are loaded.
   */
  public void setupUserMeasureCellProperties() {
    for (OlapUserMeasureMember measure : userMeasures) {
      measure.setupCellProperties();
    }
  }
}
