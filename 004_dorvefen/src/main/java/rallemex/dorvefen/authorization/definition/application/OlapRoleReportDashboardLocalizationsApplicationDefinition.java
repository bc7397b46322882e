/*
 * Models the report-dashboard localizations application for role authorization as one writer
 * feature, bound by JAXB to the root element reportDashboardLocalizations. createAllFeatures sets
 * the writer from a single flag. createFromDashboard derives it from a dashboard definition and
 * builds the instance through create. A dashboard with neither read-write nor read access yields
 * the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardLocalizations")
public class OlapRoleReportDashboardLocalizationsApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardLocalizations";

  public static final String WRITER_JS = "writer";
  /**
   * Resolves to "app.reportDashboardLocalizations.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  /**
   * Kept for JAXB, which instantiates the root element through a public no-arg constructor.
   */
  @SuppressWarnings("unused")
  public OlapRoleReportDashboardLocalizationsApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardLocalizationsApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    return new OlapRoleReportDashboardLocalizationsApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Order matters: isReadWrite is checked before isRead, so read-write wins with writer=true,
    // and read alone gives writer=false.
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
