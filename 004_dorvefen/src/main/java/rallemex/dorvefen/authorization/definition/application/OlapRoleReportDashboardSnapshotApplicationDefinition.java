/*
 * Models the report-dashboard snapshot application for role authorization as a single writer
 * feature, bound by JAXB to the root element reportDashboardSnapshot. Feature lists come either
 * from createAllFeatures, where one flag sets the writer, or from createFromDashboard.
 * createFromDashboard reads a dashboard definition's access level and builds the instance through
 * create, falling back to the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardSnapshot")
public class OlapRoleReportDashboardSnapshotApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardSnapshot";

  public static final String WRITER_JS = "writer";
  /**
   * Resolves to "app.reportDashboardSnapshot.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardSnapshotApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardSnapshotApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
    super(features);
  }

  @Override
  public String getName() {
    return APP_NAME;
  }

  @Override
  protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
    final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, enabled));
    return myFeatures;
  }

  /**
   * createFromDashboard builds through this factory, so its results are snapshot definitions.
   */
  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDashboardSnapshotApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write is checked first and enables the writer. A read-only dashboard gets the writer
    // feature present but disabled, rather than the createAsDisabled fallback.
    if (dashboard.isReadWrite()) {
      final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, true));
      return create(myFeatures);
    } else if (dashboard.isRead()) {
      final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, false));
      return create(myFeatures);
    }

    return createAsDisabled();
  }

  @Override
  public String getGroupLocalizationTag() {
    return "app.web.reporting";
  }
}
