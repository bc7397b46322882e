/*
 * Loads plugin classes, taking bytecode from an optional in-memory content holder first and the
 * directories or jars added through setupLocation second. Standard class-loader delegation asks
 * the parent loader before findClass runs, so these sources serve only names the parent cannot
 * resolve. Names defined from the in-memory bytecode are recorded in a set, which isLoaded reports
 * and which findClass checks for repeats.
 */
package rallemex.dorvefen.plugin;

import rallemex.dorvefen.de.schlichtherle.util.ObfuscatedString;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapPluginClassLoader extends URLClassLoader {

  /**
   * May be null, in which case findClass searches only the URLs added through setupLocation.
   */
  @Nullable
  private final OlapLixContent classes;
  /**
   * Holds only names defined from the in-memory bytecode, not classes found through the URL path.
   */
  private final Set<String>    loaded;

  public OlapPluginClassLoader (@Nullable OlapLixContent classes) {
    // Starts with no URLs and uses this class's own loader as the parent for delegation.
    super( new URL[0], OlapPluginClassLoader.class.getClassLoader() );
    this.classes = classes;
    loaded = new HashSet<>();
  }

  @Override
  protected Class<?> loadClass ( String name, boolean resolve ) throws ClassNotFoundException {
    OlapLoggers.PLUGINS.debug ( "[plugins] loadClass( " + name + ", " + resolve + " )" );
    return super.loadClass ( name, resolve );
  }

  @Override
  protected Class<?> findClass ( String name ) throws ClassNotFoundException {
    OlapLoggers.PLUGINS.debug ( "[plugins] findClass( "+name+" )" );
    if (classes!=null) {
      byte[] bytes=classes.getByteCode(name);
      if (bytes!=null) {
        OlapLoggers.PLUGINS.debug ( "[plugins] [x] findClass( "+name+" )" );
        // A null protection domain makes the class use the default domain.
        Class<?> clazz=defineClass ( name, bytes, 0, bytes.length, (ProtectionDomain) null );
        // A name already recorded raises a RuntimeException with the class name appended to its
        // message.
        if (loaded.contains (name))
          throw new RuntimeException (new ObfuscatedString ( new long[]{
            -3630234047122927780L,
            -8527603447682214898L,
            -5025692237892140428L,
            1388576154529918102L } ).toString ()+name);
        loaded.add(name);
        return clazz;
      }
    }

    // Searches the URLs added so far and throws ClassNotFoundException if none of them holds the
    // class.
    return super.findClass ( name );
  }

  public boolean isLoaded ( String name ) {
    return loaded.contains ( name );
  }

  public void setupLocation ( File pluginLocation ) {
    try {
      // The conversion to a URI gives an existing directory a trailing slash, which the URL loader
      // needs in order to treat it as a directory rather than a jar.
      URL url=pluginLocation.toURI ().toURL ();

      OlapLoggers.PLUGINS.debug ( "[plugins]      classpath ["+url+"]" );

      addURL( url );
    }
    catch( MalformedURLException ex ) {
      throw new RuntimeException( "plugin URL error", ex);
    }
  }
}
