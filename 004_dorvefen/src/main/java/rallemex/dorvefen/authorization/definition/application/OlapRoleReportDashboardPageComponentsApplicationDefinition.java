/*
 * Models the report-dashboard page-components application for role authorization as one writer
 * feature, bound by JAXB to the root element reportDashboardPageComponents. createAllFeatures
 * builds the one-item list from an enabled flag, and create wraps a list in this subclass.
 * createFromDashboard maps a dashboard definition to writer on, writer off or the inherited
 * createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardPageComponents")
public class OlapRoleReportDashboardPageComponentsApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardPageComponents";

  public static final String WRITER_JS = "writer";
  /**
   * Evaluates to "app.reportDashboardPageComponents.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  /**
   * The no-arg constructor exists for JAXB unmarshalling of the root element.
   */
  @SuppressWarnings("unused")
  public OlapRoleReportDashboardPageComponentsApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardPageComponentsApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    return new OlapRoleReportDashboardPageComponentsApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // isReadWrite is tested before isRead, so a read-write dashboard yields writer=true even if
    // isRead also holds.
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
   * Returns "app.web.reporting", the tag the other dashboard definitions here also use.
   */
  @Override
  public String getGroupLocalizationTag() {
    return "app.web.reporting";
  }
}
