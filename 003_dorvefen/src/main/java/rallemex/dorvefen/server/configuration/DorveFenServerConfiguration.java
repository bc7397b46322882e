/*
 * Maps the server's XML configuration file onto one object through JAXB and checks it before use.
 * parseFromXml unmarshals a file and remembers where it came from. validate then walks the
 * sections, failing with COMPONENT_IS_MISSING when a mandatory one is absent or when the UX,
 * reporting, GVI or print section is present without the HTTP section. validate also fills
 * defaults for the cluster, AI, cancelling and timeout sections and copies the engine's
 * caching-iterator buffer size into a static field, so some getters return null until validate has
 * run.
 */
package rallemex.dorvefen.server.configuration;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authorization.permissions.service.OlapOnTheFlyRolePermissionsService;
import rallemex.dorvefen.collection.olapiterator.cache.OlapCachingIterator;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.OlapWebAppConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.olap.service.GviServicesConfiguration;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;
import rallemex.dorvefen.server.authorization.DorveFenAuthorizationServiceConfiguration;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgrConfigurations;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.gvi.GviComponentConfiguration;
import rallemex.dorvefen.server.http.DorveFenHttpComponentConfiguration;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"MethodMayBeStatic", "WeakerAccess", "UnusedReturnValue"})
@XmlRootElement(name = "dorveFenConfiguration")
public class DorveFenServerConfiguration {

  ///////////////////////////////////////////////////////////////////////////

  public static final String IC_CUBE_LOG_DIRECTORY = "dorveFen.logDirectory";

  public static final String CONFIGURATION_FILE_ENCODING = "UTF-8";
  public static final String LOG_FILE_ENCODING = "UTF-8";

  // Single shared fallback handed out by getClusterConfiguration when no cluster section is set,
  // so every caller in that case gets the same inactive instance.
  private static final DorveFenClusterConfiguration CLUSTER_INACTIVE = new DorveFenClusterConfiguration(false);

  ///////////////////////////////////////////////////////////////////////////

  @XmlTransient
  private final DorveFenAuthorizationServiceConfiguration authorizationService;
  ///////////////////////////////////////////////////////////////////////////

  @XmlElement(name = "id", required = false)
  private String id = "n/a";

  // Optional; when absent, the environment name reads as "" and its color as null.
  @XmlElement(name = "environment", required = false)
  private DorveFenEnvironmentConfiguration environment;

  // Mandatory in practice: validate throws COMPONENT_IS_MISSING when this is null.
  @XmlElement(name = "dorveFenAuthenticationService", required = true)
  private DorveFenAuthenticationServiceConfiguration authenticationService;

  @SuppressWarnings("unused")
  @XmlElement(name = "docsRepositoryDB", required = false)
  private Object docsRepositoryDbConfiguration_;

  @XmlElement(name = "webApp", required = false)
  private @Nullable OlapWebAppConfiguration webAppConfiguration;

  // validate rejects a null value here, as it does for directories, the engine section and
  // filterConfiguration.
  @XmlElement(name = "dorveFenProperties", required = true)
  private DorveFenServerProperties properties;

  @XmlElement(name = "directories", required = true)
  private OlapDirectoriesConfiguration directories;

  @XmlElement(name = "olapEngineComponentConfiguration", required = true)
  private OlapEngineComponentConfiguration olapEngineConfiguration;

  // Must be present whenever the UX, reporting, GVI or print section is set; validate enforces
  // this.
  @XmlElement(name = "httpComponentConfiguration", required = false)
  private @Nullable DorveFenHttpComponentConfiguration httpConfiguration;

  @XmlElement(name = "xmlaComponentConfiguration", required = false)
  private @Nullable DorveFenXmlaComponentConfiguration xmlaConfiguration;

  @XmlElement(name = "uxComponentConfiguration", required = false)
  private @Nullable UxComponentConfiguration uxConfiguration;

  @XmlElement(name = "reportingComponentConfiguration", required = false)
  private @Nullable OlapReportingComponentConfiguration reportingConfiguration;

  @XmlElement(name = "gviComponentConfiguration", required = false)
  private @Nullable GviComponentConfiguration gviConfiguration;

  // Validated on its own and, unlike gviComponentConfiguration, does not require the HTTP section.
  @XmlElement(name = "gviServices", required = false)
  private @Nullable GviServicesConfiguration gviServices;

  @XmlElement(name = "printComponentConfiguration", required = false)
  private @Nullable DorveFenPrintComponentConfiguration printConfiguration;

  @XmlElement(name = "mimeTypes", required = false)
  private @Nullable DorveFenMimeTypesConfiguration mimeTypesConfiguration;

  @XmlElement(name = "filterConfiguration", required = true)
  private DorveFenServerFilterConfiguration filterConfiguration;

  // Null until validate replaces a missing section with defaultConfiguration(); the timeout
  // section below is handled the same way.
  @XmlElement(name = "cancellingRequestConfiguration", required = false)
  private @Nullable DorveFenCancellingRequestConfiguration cancellingRequestConfiguration;

  @XmlElement(name = "timeoutRequestConfiguration", required = false)
  private @Nullable DorveFenTimeoutRequestConfiguration timeoutRequestConfiguration;

  @XmlElement(name = "monitoringConfigurations", required = false)
  private @Nullable IcBigBrotherMgrConfigurations monitoringConfigurations;

  @XmlElement(name = "multiTenantConfiguration", required = false)
  private @Nullable DorveFenMultiTenantConfiguration multiTenantConfiguration;

  // When missing, validate stores a new inactive configuration; before that,
  // getClusterConfiguration falls back to CLUSTER_INACTIVE.
  @XmlElement(name = "clusterConfiguration", required = false)
  private @Nullable DorveFenClusterConfiguration clusterConfiguration;

  // When missing, validate stores a disabled configuration; until then, getAIConfiguration builds
  // a disabled one on each call.
  @XmlElement(name = "aiConfiguration", required = false)
  private @Nullable DorveFenAIConfiguration aiConfiguration;

  // Passed to the engine section's validation, so validate checks it before the engine section.
  @XmlElement(name = "userDefinedProperties", required = false)
  private @Nullable OlapUserDefinedProperties userDefinedProperties;

  // Set only by parseFromXml; stays null for instances built any other way.
  @XmlTransient
  private @Nullable File xmlFile;

  ///////////////////////////////////////////////////////////////////////////

  public DorveFenServerConfiguration() {
    // Not read from XML: every instance uses an authorization configuration built from the
    // on-the-fly role permissions service class name.
    authorizationService = new DorveFenAuthorizationServiceConfiguration(OlapOnTheFlyRolePermissionsService.class.getName());
  }

  public static DorveFenServerConfiguration parseFromXml(File file) throws JAXBException, IOException {
    // CdXmlUtils does the unmarshalling with the configuration file encoding. The source file is
    // recorded afterwards so getXmlFile can return it.
    DorveFenServerConfiguration configuration = (DorveFenServerConfiguration)CdXmlUtils.unmarshall(true, CONFIGURATION_FILE_ENCODING, file, DorveFenServerConfiguration.class);
    configuration.xmlFile = file;
    return configuration;
  }

  public @Nullable File getXmlFile() {
    return xmlFile;
  }

  ///////////////////////////////////////////////////////////////////////////

  public void validate(OlapRuntime runtime, boolean withMultiTenant) throws OlapConfigurationException {
    if (environment != null) {
      environment.validate();
    }

    if (properties == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "properties");
    }
    properties.validate();

    if (directories == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "directories");
    }
    directories.validate(runtime, withMultiTenant);

    if (userDefinedProperties != null) {
      userDefinedProperties.validate(runtime);
    }

    if (olapEngineConfiguration == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "olapEngineComponentConfiguration");
    }
    // userDefinedProperties may be null here when the section is absent.
    olapEngineConfiguration.validate(userDefinedProperties);

    if (httpConfiguration != null) {
      httpConfiguration.validate();
    }

    if (xmlaConfiguration != null) {
      xmlaConfiguration.validate();
    }

    // A UX section without an HTTP section is rejected before the UX section itself is checked;
    // reporting, GVI and print follow the same rule.
    if (uxConfiguration != null) {
      if (httpConfiguration == null) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "httpComponentConfiguration");
      }
      uxConfiguration.validate();
    }

    if (authenticationService == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "authenticationService");
    }
    authenticationService.validate();

    if (authorizationService == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "authorizationService");
    }
    authorizationService.validate();


    if (reportingConfiguration != null) {
      if (httpConfiguration == null) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "httpComponentConfiguration");
      }
      reportingConfiguration.validate();
    }

    if (gviConfiguration != null) {
      if (httpConfiguration == null) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "httpComponentConfiguration");
      }
      gviConfiguration.validate();
    }

    if (gviServices != null) {
      gviServices.validate();
    }

    if (printConfiguration != null) {
      if (httpConfiguration == null) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "httpComponentConfiguration");
      }
      printConfiguration.validate();
    }

    if (mimeTypesConfiguration != null) {
      mimeTypesConfiguration.validate();
    }

    if (monitoringConfigurations != null) {
      monitoringConfigurations.validate(runtime);
    }

    if (multiTenantConfiguration != null) {
      multiTenantConfiguration.validate();
    }

    // From here validate changes the object: a missing cluster, AI, cancelling or timeout section
    // is replaced by a default before being validated.
    if (clusterConfiguration == null) {
      clusterConfiguration = new DorveFenClusterConfiguration(false);
    }
    clusterConfiguration.validate();

    if (aiConfiguration == null) {
      aiConfiguration = new DorveFenAIConfiguration(false);
    }
    aiConfiguration.validate();

    if (filterConfiguration == null) {
      // nb. comportement attendu, une configuration de filtre doit etre spécifiée
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "filterConfiguration");
    }
    filterConfiguration.validate();

    if (cancellingRequestConfiguration == null) {
      cancellingRequestConfiguration = DorveFenCancellingRequestConfiguration.defaultConfiguration();
    }
    cancellingRequestConfiguration.validate();

    if (timeoutRequestConfiguration == null) {
      timeoutRequestConfiguration = DorveFenTimeoutRequestConfiguration.defaultConfiguration();
    }
    timeoutRequestConfiguration.validate();

    if (webAppConfiguration != null) {
      webAppConfiguration.validate();
    }

    // This local shadows the properties field and reads the engine's properties, not the server
    // ones. The value goes into a static field, so it applies process-wide and the last
    // configuration validated wins.
    OlapProperties properties = olapEngineConfiguration.getProperties();
    OlapCachingIterator.MAX_BUFFER_SIZE = properties.getMaxBufferSizeForCachingIterator();
  }

  ///////////////////////////////////////////////////////////////////////////

  public String getId() {
    // Variables are substituted into a non-empty id. If the id or its substituted form is empty,
    // "n/a" is returned instead; for example, an id that substitutes to "" yields "n/a".
    String validId = id;
    if (CdStringUtils.isNotEmpty(validId)) {
      validId = CdConfigurationUtils.substVars(validId);
    }
    if (CdStringUtils.isEmpty(validId)) {
      validId = "n/a";
    }
    return validId;
  }

  public String getEnvironmentName() {
    return environment == null ? "" : environment.getName();
  }

  public @Nullable String getEnvironmentColor() {
    return environment == null ? null : environment.getHtmlColor();
  }

  public OlapDirectoriesConfiguration getDirectories() {
    return directories;
  }

  public DorveFenServerProperties getProperties() {
    return properties;
  }

  public OlapEngineComponentConfiguration getOlapEngineConfiguration() {
    return olapEngineConfiguration;
  }

  public @Nullable OlapWebAppConfiguration getWebAppConfiguration() {
    return webAppConfiguration;
  }

  public @Nullable DorveFenHttpComponentConfiguration getHttpConfiguration() {
    return httpConfiguration;
  }

  public @Nullable DorveFenXmlaComponentConfiguration getXmlaConfiguration() {
    return xmlaConfiguration;
  }

  public @Nullable UxComponentConfiguration getUxConfiguration() {
    return uxConfiguration;
  }

  public @Nullable OlapReportingComponentConfiguration getReportingConfiguration() {
    return reportingConfiguration;
  }

  public @Nullable GviComponentConfiguration getGviConfiguration() {
    return gviConfiguration;
  }

  public @Nullable GviServicesConfiguration getGviServicesConfiguration() {
    return gviServices;
  }

  public @Nullable DorveFenPrintComponentConfiguration getPrintConfiguration() {
    return printConfiguration;
  }

  public DorveFenAuthenticationServiceConfiguration getAuthenticationService() {
    return authenticationService;
  }

  public DorveFenAuthorizationServiceConfiguration getAuthorizationService() {
    return authorizationService;
  }

  public @Nullable DorveFenMimeTypesConfiguration getMimeTypesConfiguration() {
    return mimeTypesConfiguration;
  }

  public OlapUserDefinedProperties getUserDefinedProperties() {
    // When the section is absent, a new empty instance is returned on each call, so changes made
    // to it are not kept.
    return userDefinedProperties == null ? new OlapUserDefinedProperties() : userDefinedProperties;
  }

  public DorveFenServerFilterConfiguration getFilterConfiguration() {
    return filterConfiguration;
  }

  // Null until validate has reached this section; the timeout getter below behaves the same.
  public @Nullable DorveFenCancellingRequestConfiguration getCancellingRequestConfiguration() {
    return cancellingRequestConfiguration;
  }

  public @Nullable DorveFenTimeoutRequestConfiguration getTimeoutRequestConfiguration() {
    return timeoutRequestConfiguration;
  }

  // Null when no monitoring section is given; validate leaves it null.
  public @Nullable IcBigBrotherMgrConfigurations getMonitoringConfigurations() {
    return monitoringConfigurations;
  }

  public boolean isWithMultiTenant() {
    // True only when the section exists and reports itself active.
    return multiTenantConfiguration != null && multiTenantConfiguration.isActive();
  }

  public boolean isInCluster() {
    return clusterConfiguration != null && clusterConfiguration.isActive();
  }

  public DorveFenClusterConfiguration getClusterConfiguration() {
    // Never returns null: falls back to the shared CLUSTER_INACTIVE instance.
    return clusterConfiguration != null ? clusterConfiguration : CLUSTER_INACTIVE;
  }

  public DorveFenAIConfiguration getAIConfiguration() {
    // Never returns null. Without a stored section, it builds a fresh disabled configuration each
    // time rather than caching one.
    return aiConfiguration != null ? aiConfiguration : new DorveFenAIConfiguration(false);
  }

}
