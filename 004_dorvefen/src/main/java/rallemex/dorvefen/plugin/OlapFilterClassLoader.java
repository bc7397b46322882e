package rallemex.dorvefen.plugin;

import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the servlet filter classes carried by the licence content; isLoaded tells whether a class
 * came from there (and not from a parent loader).
 */
public class OlapFilterClassLoader extends ClassLoader {

  private final OlapLixContent classes;

  private final Set<String> loaded = new HashSet<>();

  public OlapFilterClassLoader(OlapLixContent classes) {
    super(OlapFilterClassLoader.class.getClassLoader());
    this.classes = classes;
  }

  /**
   * Synchronized so two threads cannot define the same class at once.
   */
  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // A class already defined here is returned as is, since defining it twice would throw
    // LinkageError.
    final Class<?> existing = findLoadedClass(name);
    if (existing != null) {
      return existing;
    }
    // Child first: for the classes it carries, the licence content wins over the parent loader.
    final byte[] bytes = classes.getFilterByteCode(name);
    if (bytes != null) {
      OlapLoggers.PLUGINS.debug("[plugins] filter class [" + name + "]");
      final Class<?> clazz = defineClass(name, bytes, 0, bytes.length, (ProtectionDomain) null);
      loaded.add(name);
      if (resolve) {
        resolveClass(clazz);
      }
      return clazz;
    }
    // Not carried by the licence content: the parent loads it, and isLoaded stays false.
    return super.loadClass(name, resolve);
  }

  public synchronized boolean isLoaded(String name) {
    return loaded.contains(name);
  }
}
