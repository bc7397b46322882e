/*
 * Models the report-dashboard HTML-templates application for role authorization as a single writer
 * feature, bound by JAXB to the root element reportDashboardHtmlTemplates. Its feature lists come
 * from createAllFeatures, driven by one enabled flag, or from createFromDashboard, which reads a
 * dashboard definition's access level and wraps the result through create. With neither read-write
 * nor read access, createFromDashboard returns the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardHtmlTemplates")
public class OlapRoleReportDashboardHtmlTemplatesApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardHtmlTemplates";

  public static final String WRITER_JS = "writer";
  /**
   * Evaluates to "app.reportDashboardHtmlTemplates.writer", the key stored in every feature this
   * class builds.
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardHtmlTemplatesApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardHtmlTemplatesApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
   * createFromDashboard goes through this factory, so its results are instances of this class
   * rather than of the base type.
   */
  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDashboardHtmlTemplatesApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write is tested first and sets writer=true. Read-only sets writer=false but still
    // returns a one-feature list.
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
