package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboards applications: editing them (writer) or only their existing content (writer_limited).
 */
@XmlRootElement(name = "reportDashboardApplication")
public class OlapRoleReportDashboardApplicationApplicationDefinition extends OlapRoleApplicationDefinition {

  public static final String APP_NAME = "app.reportDashboardApplication";

  public static final String WRITER_JS = "writer";

  /**
   * "app.reportDashboardApplication.writer". The short form without the prefix is kept in
   * WRITER_JS.
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  public static final String WRITER_LIMITED_JS = "writer_limited";

  /**
   * "app.reportDashboardApplication.writer_limited". The short form without the prefix is kept in
   * WRITER_LIMITED_JS.
   */
  public static final String FEATURE_WRITER_LIMITED = APP_NAME + "." + WRITER_LIMITED_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardApplicationApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardApplicationApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
    super(features);
  }

  @Override
  public boolean isSingleSelectionFeature() {
    // At most one of writer and writer_limited is meant to be selected.
    return true;
  }

  @Override
  public String getName() {
    return APP_NAME;
  }

  @Override
  protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
    final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, enabled));
    // writer_limited always starts disabled, even when everything is enabled. Fully enabled
    // therefore means writer only, which keeps the single selection.
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER_LIMITED, false));
    return myFeatures;
  }

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    // Returns this subtype, so the application built from the features keeps its type.
    return new OlapRoleReportDashboardApplicationApplicationDefinition(features);
  }

  /**
   * A read-write dashboard gives writer only. Any other dashboard gives all features disabled.
   */
  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write first, so it is not treated as plain read.
    if (dashboard.isReadWrite()) {
      final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER, true));
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_WRITER_LIMITED, false));
      return create(myFeatures);
    }
    return createAsDisabled();
  }

  @Override
  public String getGroupLocalizationTag() {
    // Localised under the "app.web.reporting" group, not under its own name.
    return "app.web.reporting";
  }
}
