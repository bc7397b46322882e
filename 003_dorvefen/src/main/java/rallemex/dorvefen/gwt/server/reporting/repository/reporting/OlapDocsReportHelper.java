/*
 * Holds shared path entries for report storage: the extensions that mark report and definition
 * files, and the fixed names of entries laid out under a report, such as the definition file, the
 * layer and snapshot folders and their defaults. The abstract modifier and private constructor
 * mean the class is never instantiated.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.reporting;

import rallemex.dorvefen.fs.OlapPathEntry;

public abstract class OlapDocsReportHelper {
  public static final OlapPathEntry REPORT_EXTENSION = OlapPathEntry.create(".icc-report");
  public static final OlapPathEntry REPORT_DEFINITION_EXTENSION = OlapPathEntry.create(".icc-report-def");

  public static final OlapPathEntry REPORT_DEFINITION_NAME = OlapPathEntry.create("report-definition.icc-report-def");
  public static final OlapPathEntry REPORT_LAYERS_NAME = OlapPathEntry.create("layers");
  public static final OlapPathEntry DEFAULT_REPORT_LAYER_NAME = OlapPathEntry.create("default-layer.icc-layer");
  public static final OlapPathEntry REPORT_SNAPSHOTS_NAME = OlapPathEntry.create("snapshots");
  public static final OlapPathEntry REPORT_EMBEDDED_SNAPSHOTS_NAME = OlapPathEntry.create("embedded-snapshots");
  public static final OlapPathEntry DEFAULT_REPORT_SNAPSHOT_NAME = OlapPathEntry.create("default-snapshot.icc-snapshot");

  private OlapDocsReportHelper() {
  }
}
