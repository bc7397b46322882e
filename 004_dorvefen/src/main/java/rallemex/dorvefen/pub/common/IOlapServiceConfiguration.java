package rallemex.dorvefen.pub.common;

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
    throw new UnsupportedOperationException("read-only service configuration (" + name + ")");
  }

  @Nullable
  default String getConfigurationStringProperty(String name) {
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
    final String sValue = value.toString().trim();
    return sValue.isEmpty() ? defaultValue : sValue;
  }

  default boolean getConfigurationBooleanProperty(String name, boolean defaultValue) {
    final String value = getConfigurationStringProperty(name, null);
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  /**
   * defaultValue when missing or not a number.
   */
  default int getConfigurationIntProperty(String name, int defaultValue) {
    final String value = getConfigurationStringProperty(name, null);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }
}
