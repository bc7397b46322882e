package rallemex.dorvefen.pub.common;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The parameters a service (authentication, permissions, ...) is configured with.
 */
public interface IOlapServiceConfiguration {

  List<String> getConfigurationProperties();

  @Nullable
  Object getConfigurationProperty(String name);

  /**
   * Sets a property (e.g. a context object given by the engine); read-only configurations refuse it.
   */
  default void setConfigurationProperty(String name, @Nullable Object value) {
    // Default for read-only configurations: every set throws, including one with a null value.
    throw new UnsupportedOperationException("read-only service configuration (" + name + ")");
  }

  @Nullable
  default String getConfigurationStringProperty(String name) {
    // Null when the property is missing or blank.
    return getConfigurationStringProperty(name, null);
  }

  /**
   * The property as a string, defaultValue when missing or empty.
   */
  @Nullable
  default String getConfigurationStringProperty(String name, @Nullable String defaultValue) {
    final Object value = getConfigurationProperty(name);
    if (value == null) {
      return defaultValue;
    }
    // Trimmed: "  " counts as missing, and " x " reads as "x".
    final String sValue = value.toString().trim();
    return sValue.isEmpty() ? defaultValue : sValue;
  }

  /**
   * defaultValue when missing; neither true nor false is an error.
   */
  default boolean getConfigurationBooleanProperty(String name, boolean defaultValue) throws OlapConfigurationException {
    final String value = getConfigurationStringProperty(name, null);
    if (value == null) {
      return defaultValue;
    }
    // Case is ignored, so "TRUE" and "False" are accepted; "yes" or "1" throws.
    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, name, "boolean", value);
    }
    return Boolean.parseBoolean(value);
  }

  /**
   * defaultValue when missing; not a number is an error.
   */
  default int getConfigurationIntProperty(String name, int defaultValue) throws OlapConfigurationException {
    final String value = getConfigurationStringProperty(name, null);
    if (value == null) {
      return defaultValue;
    }
    try {
      // The value is already trimmed, so " 12 " reads as 12. "1.5", or a value beyond the int
      // range, throws.
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, name, "integer", ex.getMessage());
    }
  }
}
