/*
 * Models the report-dashboard widget-templates application for role authorization as one writer
 * feature, bound by JAXB to the root element reportDashboardWidgetTemplates. Its single feature is
 * set either by the flag passed to createAllFeatures or by createFromDashboard, which reads a
 * dashboard definition's access level and wraps the resulting list through create. A dashboard
 * with neither read-write nor read access gets the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardWidgetTemplates")
public class OlapRoleReportDashboardWidgetTemplatesApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardWidgetTemplates";

  public static final String WRITER_JS = "writer";
  /**
   * Resolves to "app.reportDashboardWidgetTemplates.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardWidgetTemplatesApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardWidgetTemplatesApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    return new OlapRoleReportDashboardWidgetTemplatesApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // isReadWrite is checked ahead of isRead, so read-write always wins with writer=true, and
    // read-only produces writer=false.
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

  /**
   * Reports the shared "app.web.reporting" group tag.
   */
  @Override
  public String getGroupLocalizationTag() {
    return "app.web.reporting";
  }
}
