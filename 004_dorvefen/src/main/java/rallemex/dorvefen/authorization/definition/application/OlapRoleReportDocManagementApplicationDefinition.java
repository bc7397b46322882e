/*
 * Models the report document-management application for role authorization as reader, editor and
 * administrator features, bound by JAXB to the root element reportDocManagement. It reports itself
 * as single-selection. createAllFeatures builds the three-item list from one flag, and create
 * wraps a list in this subclass.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDocManagement")
public class OlapRoleReportDocManagementApplicationDefinition extends OlapRoleApplicationDefinition {
  public static final String APP_NAME = "app.reportDocManagement";

  public static final String FEATURE_READER = APP_NAME + ".reader";
  public static final String FEATURE_EDITOR = APP_NAME + ".editor";
  /**
   * Each key is APP_NAME plus a suffix, for example "app.reportDocManagement.administrator".
   */
  public static final String FEATURE_ADMINISTRATOR = APP_NAME + ".administrator";

  @SuppressWarnings("unused")
  public OlapRoleReportDocManagementApplicationDefinition() {
    super();
  }

  public OlapRoleReportDocManagementApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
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
    // Only the editor follows the flag: createAllFeatures(true) gives [reader=false, editor=true,
    // administrator=false]. At most one feature is therefore enabled, in line with
    // isSingleSelectionFeature returning true.
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_ADMINISTRATOR, false));
    return myFeatures;
  }

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    return new OlapRoleReportDocManagementApplicationDefinition(features);
  }
}
