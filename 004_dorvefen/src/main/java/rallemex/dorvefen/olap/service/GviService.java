/*
 * Contract for a pluggable service that takes a Parameter and returns a Return. configure is given
 * the service's settings, and service handles one request and may return null. Named actions can
 * be listed, and lookupAction returns null for an unknown name.
 */
package rallemex.dorvefen.olap.service;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public interface GviService<Return, Parameter> {
    Logger LOGGER = OlapLoggers.GVI_SERVICE;

    String getName();

    Class<Parameter> getParameterClass();

    Map<String, String> getMonitoringProperties();

    void configure(IOlapServiceConfiguration configuration) throws OlapConfigurationException;

    @Nullable
    Return service(Parameter parameter) throws Exception;

    void shutdownNow();

    List<GviServiceAction> getActions();

    @Nullable
    GviServiceAction lookupAction(String name);
}
