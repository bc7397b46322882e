package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB root element for theme permissions; keep the name for stored roles.
 */
@XmlRootElement(name = "reportGadget")
public class OlapRoleReportGadgetApplicationDefinition extends OlapRoleApplicationDefinition {
  /**
   * Every feature name is built from this prefix, so renaming it renames the writer feature as
   * well.
   */
  public static final String APP_NAME = "app.reportGadget";

  public static final String WRITER_JS = "writer";
  /**
   * Gives "app.reportGadget.writer".
   */
  public static final String FEATURE_WRITER = APP_NAME + "." + WRITER_JS;

  /**
   * JAXB builds instances through this no-argument constructor when it reads stored roles.
   */
  @SuppressWarnings("unused")
  public OlapRoleReportGadgetApplicationDefinition() {
    super();
  }

  public OlapRoleReportGadgetApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    return new OlapRoleReportGadgetApplicationDefinition(features);
  }

  /**
   * Read-write enables writer, read-only keeps writer off, otherwise the app is disabled.
   */
  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write first, so it is not treated as plain read.
    if (dashboard.isReadWrite()) {
      // The list is built here instead of through createAllFeatures, so each branch states its
      // writer value on its own.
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
