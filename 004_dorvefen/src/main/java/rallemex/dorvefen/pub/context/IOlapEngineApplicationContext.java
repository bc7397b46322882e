package rallemex.dorvefen.pub.context;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * What plugins (data sources, functions) see of the engine application context.
 */
public interface IOlapEngineApplicationContext {

  /**
   * A property defined in the configuration by the user, null when not defined.
   */
  @Nullable
  String getUserDefinedProperty(String propertyName);

  /**
   * The data a plugin keeps for the whole application under the key (its class), created at first
   * use.
   */
  @SuppressWarnings("unchecked")
  default <T> T computeUserDataIfAbsent(Class<T> key, Function<Class<T>, T> factory) {
    // The lock covers the WeakHashMap, which is not thread-safe, and the factory call, so each
    // context and key get one instance. The factory must not call back here for the same context.
    synchronized (UserData.DATA) {
      final Map<Class<?>, Object> data = UserData.DATA.computeIfAbsent(this, context -> new HashMap<>());
      return (T) data.computeIfAbsent(key, k -> factory.apply(key));
    }
  }

  /**
   * Application contexts -> their user data.
   */
  final class UserData {
    /**
     * Weak keys: a context's data goes once nothing else references the context.
     */
    private static final Map<IOlapEngineApplicationContext, Map<Class<?>, Object>> DATA = new WeakHashMap<>();

    private UserData() {
    }
  }
}
