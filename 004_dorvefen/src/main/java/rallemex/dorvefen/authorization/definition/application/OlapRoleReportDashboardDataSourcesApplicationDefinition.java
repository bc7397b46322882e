/*
 * Models the report-dashboard data-sources application for role authorization as one writer
 * feature, bound by JAXB to the root element reportDashboardDataSources. createAllFeatures builds
 * the complete feature list from a single flag, and create wraps any list in a new instance of
 * this class. createFromDashboard derives the writer state from a dashboard definition through
 * create, or returns the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardDataSources")
public class OlapRoleReportDashboardDataSourcesApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardDataSources";

  public static final String WRITER_JS = "writer";
  /**
   * Full feature key built from APP_NAME and WRITER_JS, giving
   * "app.reportDashboardDataSources.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  /**
   * JAXB needs a public no-arg constructor to unmarshal this root element.
   */
  @SuppressWarnings("unused")
  public OlapRoleReportDashboardDataSourcesApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardDataSourcesApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDashboardDataSourcesApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write is checked before read, so a dashboard reporting both gets writer=true. A
    // read-only dashboard still gets the writer feature, present but false.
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
