/*
 * Models the report-dashboard discussion application as a reader and an editor feature, bound by
 * JAXB to the root element reportDashboardDiscussion. Every list built here puts reader before
 * editor, and isSingleSelectionFeature reports true. createFromDashboard turns a dashboard's
 * read-write or read state into a list enabling exactly one of the two, wrapped through create.
 * Otherwise it returns the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardDiscussion")
public class OlapRoleReportDashboardDiscussionApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardDiscussion";

  public static final String READER_JS = "reader";
  /**
   * Yields "app.reportDashboardDiscussion.reader"; FEATURE_EDITOR follows the same pattern of
   * APP_NAME, a dot and a suffix.
   */
  public static final String FEATURE_READER = APP_NAME + "." + READER_JS;

  public static final String EDITOR_JS = "editor";
  public static final String FEATURE_EDITOR = APP_NAME + "." + EDITOR_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardDiscussionApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardDiscussionApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
    super(features);
  }

  @Override
  public boolean isSingleSelectionFeature() {
    return true;
  }

  @Override
  public String getName() {
    return APP_NAME;
  }

  @Override
  protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
    final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
    // Reader is always added as false, so createAllFeatures(true) gives [reader=false,
    // editor=true] and createAllFeatures(false) gives both false.
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));
    return myFeatures;
  }

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDashboardDiscussionApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write wins when both checks would hold and enables the editor alone. Read alone enables
    // the reader alone, matching the single-selection flag.
    if (dashboard.isReadWrite()) {
      final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, true));
      return create(myFeatures);
    } else if (dashboard.isRead()) {
      final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, true));
      myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, false));
      return create(myFeatures);
    }

    return createAsDisabled();
  }

  @Override
  public String getGroupLocalizationTag() {
    return "app.web.reporting";
  }
}
