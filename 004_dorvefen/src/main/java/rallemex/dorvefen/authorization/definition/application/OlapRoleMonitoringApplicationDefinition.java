package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "monitoring")
public class OlapRoleMonitoringApplicationDefinition extends OlapRoleApplicationDefinition {

  public static final String APP_NAME = "app.monitoring";
  /**
   * Each feature name is the application name plus a suffix, for example
   * "app.monitoring.counters".
   */
  public static final String FEATURE_COUNTERS = APP_NAME + ".counters";
  public static final String FEATURE_SCHEMAS = APP_NAME + ".schemas";
  public static final String FEATURE_REQUESTS = APP_NAME + ".requests";
  public static final String FEATURE_USERS = APP_NAME + ".users";
  public static final String FEATURE_ROLES = APP_NAME + ".roles";
  public static final String FEATURE_PLUGINS = APP_NAME + ".plugins";
  public static final String FEATURE_SERVICES = APP_NAME + ".services";
  public static final String FEATURE_CONFIGURATION = APP_NAME + ".configuration";

  @SuppressWarnings("unused")
  public OlapRoleMonitoringApplicationDefinition() {
    super();
  }

  public OlapRoleMonitoringApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
    super(features);
  }

  @Override
  public String getName() {
    return APP_NAME;
  }

  @Override
  protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
    // Eight features, all set to the same enabled flag, listed in the order they are created here.
    final List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_COUNTERS, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_SCHEMAS, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_REQUESTS, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_USERS, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_ROLES, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_PLUGINS, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_SERVICES, enabled));
    myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_CONFIGURATION, enabled));
    return myFeatures;
  }

  @Override
  protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
    // Returns this subtype, so the application built from the features keeps its type.
    return new OlapRoleMonitoringApplicationDefinition(features);
  }
}
