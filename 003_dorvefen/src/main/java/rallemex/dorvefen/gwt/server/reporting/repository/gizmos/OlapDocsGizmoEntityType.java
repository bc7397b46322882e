/*
 * Lists the three gizmo kinds, each pairing the repository path entry for its folder with the file
 * extension of its documents; the zip import uses DASHBOARD to find the dashboards path.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;

public enum OlapDocsGizmoEntityType
{

  APPLICATION(OlapDocsRepository.NODE_IC3_REPORT_GIZMOS_APPLICATIONS_NAME_MF, ".icc-app"),
  DASHBOARD(OlapDocsRepository.NODE_IC3_REPORT_GIZMOS_DASHBOARDS_NAME_MF, ".icc-report"),
  GADGET(OlapDocsRepository.NODE_IC3_REPORT_GIZMOS_GADGETS_NAME_MF, ".icc-gadget");

  public final OlapPathEntry path;
  public final String extension;

  OlapDocsGizmoEntityType( OlapPathEntry path, String extension ) {
    this.path = path;
    this.extension = extension;
  }
}
