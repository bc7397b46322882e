/*
 * Models the report-dashboard note application as a reader and an editor feature, bound by JAXB to
 * the root element reportDashboardNote. It reports itself as single-selection, and
 * createFromDashboard keeps to that by enabling exactly one of the two features for a read-write
 * or read dashboard. createAllFeatures and createFromDashboard both list reader before editor. A
 * dashboard with neither access level yields the inherited createAsDisabled result.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboardNote")
public class OlapRoleReportDashboardNoteApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDashboardNote";

  public static final String READER_JS = "reader";
  public static final String FEATURE_READER = APP_NAME + "." + READER_JS;

  public static final String EDITOR_JS = "editor";
  /**
   * Yields "app.reportDashboardNote.editor", just as FEATURE_READER above yields
   * "app.reportDashboardNote.reader".
   */
  public static final String FEATURE_EDITOR = APP_NAME + "." + EDITOR_JS;

  @SuppressWarnings("unused")
  public OlapRoleReportDashboardNoteApplicationDefinition() {
    super();
  }

  public OlapRoleReportDashboardNoteApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    // Reader stays false regardless of the flag, so createAllFeatures(true) enables the editor
    // only.
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));
    return myFeatures;
  }

  /**
   * Returns this subclass, so lists from createFromDashboard come back as note definitions.
   */
  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDashboardNoteApplicationDefinition(features);
  }

  public OlapRoleApplicationDefinition createFromDashboard(OlapRoleReportDashboardApplicationDefinition dashboard) {
    // Read-write takes precedence and maps to editor=true, reader=false. Read-only maps to the
    // reverse, reader=true, editor=false.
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
