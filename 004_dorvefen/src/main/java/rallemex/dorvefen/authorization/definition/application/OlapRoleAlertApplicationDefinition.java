package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "alert")
public class OlapRoleAlertApplicationDefinition extends OlapRoleApplicationDefinition {

  /**
   * The application name is also the prefix of its feature names.
   */
  public static final String APP_NAME = "app.alert";
  public static final String FEATURE_ACCESS = APP_NAME + ".access";

  @SuppressWarnings("unused")
  public OlapRoleAlertApplicationDefinition() {
    super();
  }

  public OlapRoleAlertApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
    super(features);
  }

  @Override
  public String getName() {
    return APP_NAME;
  }

  @Override
  protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
    final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
    // Its only feature is "app.alert.access", enabled or not as asked.
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_ACCESS, enabled));
    return myFeatures;
  }

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    // Returns this subtype, so the application built from the features keeps its type.
    return new OlapRoleAlertApplicationDefinition(features);
  }
}
