/*
 * Describes one running server installation: where its install, data, output and help directories
 * live, and which environment flags apply. Subclasses supply the install and data locations, while
 * this class seeds freshly created cubes, roles, users, tenants and webPub directories from the
 * install tree. All seeding goes through the one shared vfs instance and acts only on a directory
 * that its configuration reports as just created. Copy failures are logged as warnings and never
 * thrown. The two version readers open a kit zip from the install directory, look for one known
 * entry and extract a version from its lines.
 */
package rallemex.dorvefen.runtime;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.directories.impl.OlapCubesDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapRolesDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapTenantsDirectoryConfiguration;
import rallemex.dorvefen.directories.impl.OlapUsersDirectoryConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapRuntime {
  public static final boolean ACTIVATE_HELP_NG = true;

  /**
   * One instance per runtime, reached through getVfs. The roles, users, tenants and webPub seeding
   * steps all copy through it.
   */
  private final CdVFileSystem vfs = new CdVFileSystem();

  /**
   * The dorveFen.os.name property, when set and non-empty, overrides the JVM os.name; it is matched
   * on "windows", while os.name is matched on the shorter "win".
   */
  public static boolean isWindows() {
    final String dorveFenOS = System.getProperty("dorveFen.os.name");
    if (CdStringUtils.isNotEmpty(dorveFenOS)) {
      return dorveFenOS.toLowerCase().contains("windows");
    }
    final String os = System.getProperty("os.name").toLowerCase();
    return os.contains("win");
  }

  /**
   * Splits java.class.path on colons and returns true as soon as any entry ends with idea_rt.jar.
   * An empty class path gives a single empty entry and so false.
   */
  public static boolean isRunningWithIntelliJ() {
    final String classpath = System.getProperty("java.class.path");
    final String[] parts = classpath.split(":");
    for (final String part : parts) {
      if (part.endsWith("idea_rt.jar")) return true;
    }
    return false;
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  /**
   * The base defaults are not production, not IDEA and not CI, but for ping. Each of these may be
   * overridden by a subclass.
   */
  public boolean isProduction() {
    return false;
  }

  public boolean isIDEA() {
    return false;
  }

  public boolean isCI() {
    return false;
  }

  public boolean isForPing() {
    return true;
  }

  public String getCWD() {
    // An empty path made absolute resolves against the JVM working directory, so a server started
    // in /opt/app returns "/opt/app".
    return Paths.get("").toAbsolutePath().toString();
  }

  /**
   * Creates dorveFen-dev under java.io.tmpdir on first use with a single mkdir, so the tmpdir itself
   * must already exist.
   */
  public File getOutDirectory() {
    final String tmp = System.getProperty("java.io.tmpdir");
    final File out = new File(tmp, "dorveFen-dev");
    if (!out.exists()) {
      if (!out.mkdir()) {
        throw new RuntimeException("internal error: could not set the out directory!");
      }
    } else {
      if (!out.isDirectory()) {
        throw new RuntimeException("internal error: inconsistent out directory!");
      }
    }
    return out;
  }

  /**
   * Callers must handle null, as the annotation states.
   */
  @Nullable
  public abstract String getDataDirectory();

  public abstract File getInstallDirectory();

  public abstract File getInstallBinDirectory();

  public abstract File getInstallCubesDirectory();

  public abstract File getInstallMdxQueriesDirectory();

  public abstract File getInstallPluginsDirectory();

  /**
   * The web directory is the UX directory unless a subclass overrides this.
   */
  public File getInstallWebDirectory() {
    return getInstallUxDirectory();
  }

  public abstract File getInstallUxDirectory();

  public abstract File getInstallHelpDirectory();

  public abstract boolean requiresLoginPage();

  @Nullable
  public File getDataFileSystemRoot(@Nullable final File root) {
    return root;
  }

  public File getLogFileSystemRoot(final File root) {
    return root;
  }

  /**
   * Unlike the roles, users and tenants steps, this copies the whole install cubes directory tree
   * rather than a single file.
   */
  public void setUpCubesDirectory(final OlapDirectoriesConfiguration directories) {
    final OlapCubesDirectoryConfiguration directory = directories.getCubesDirectory();

    OlapLoggers.SERVER.debug("[directory] setup cubes [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");

    // A directory that already existed keeps its content, so cubes added there are not overwritten
    // on restart.
    if (!directory.wasCreated()) return;

    final File from = getInstallCubesDirectory();
    try {
      OlapLoggers.SERVER.info("[directory] /cubes directory setup using the content of [" + from.getAbsolutePath() + "]");
      CdVFileSystemUtils.copyDirectory(from, directory.asFile());
    } catch (final IOException ignored) {
      // ignored
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /cubes directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
    }
  }

  /**
   * Seeds a newly created roles directory with the dorveFenRoles.icc-roles file from the install bin
   * directory; an existing directory is left untouched.
   */
  public void setUpRolesDirectory(final OlapDirectoriesConfiguration directories) {
    final OlapRolesDirectoryConfiguration directory = directories.getRolesDirectory();

    OlapLoggers.SERVER.debug("[directory] setup roles [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");

    if (!directory.wasCreated()) return;

    final File from = new File(getInstallBinDirectory(), "dorveFenRoles.icc-roles");
    try {
      final CdVFileSystem vfs = this.getVfs();

      OlapLoggers.SERVER.info("[directory] /roles directory setup using [" + from.getAbsolutePath() + "]");

      final File to = new File(directory.asFile(), "dorveFenRoles.icc-roles");
      vfs.copyForDirectoryInitOnStartup(from, to);

    } catch (final IOException ignored) {
      // ignored
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /roles directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "].", ignored);
    }
  }

  /**
   * Same seeding rule as roles, using dorveFenUsers.icc-users.
   */
  public void setUpUsersDirectory(final OlapDirectoriesConfiguration directories) {
    final OlapUsersDirectoryConfiguration directory = directories.getUsersDirectory();

    OlapLoggers.SERVER.debug("[directory] setup users [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");

    if (!directory.wasCreated()) return;

    final File from = new File(getInstallBinDirectory(), "dorveFenUsers.icc-users");
    try {
      final CdVFileSystem vfs = this.getVfs();

      OlapLoggers.SERVER.info("[directory] /users directory setup using [" + from.getAbsolutePath() + "]");

      final File to = new File(directory.asFile(), "dorveFenUsers.icc-users");
      vfs.copyForDirectoryInitOnStartup(from, to);

    } catch (final IOException ignored) {
      // ignored
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /users directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "]", ignored);
    }
  }

  /**
   * Unlike the other setup methods, the tenants directory may be absent from the configuration;
   * then only a debug line is logged.
   */
  public void setUpTenantsDirectory(final OlapDirectoriesConfiguration directories) {
    final OlapTenantsDirectoryConfiguration directory = directories.getTenantsDirectory();

    if (directory == null) {
      OlapLoggers.SERVER.debug("[directory] setup tenants [null]");
      return;
    }

    OlapLoggers.SERVER.debug("[directory] setup tenants [" + directory.asFile().getAbsolutePath() + "][created:" + directory.wasCreated() + "]");

    if (!directory.wasCreated()) return;

    // The seed file is read from the install bin directory, and the same name is used at the
    // destination.
    final File from = new File(getInstallBinDirectory(), "dorveFenTenants.icc-tenants");

    try {
      final CdVFileSystem vfs = this.getVfs();

      OlapLoggers.SERVER.info("[directory] /tenants directory setup using [" + from.getAbsolutePath() + "]");

      final File to = new File(directory.asFile(), "dorveFenTenants.icc-tenants");
      vfs.copyForDirectoryInitOnStartup(from, to);

    } catch (final IOException ignored) {
      // ignored
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /tenants directory [" + directory.asFile().getAbsolutePath() + "] [install:" + from.getAbsolutePath() + "]", ignored);
    }
  }

  /**
   * Copies dorveFen.json from the install bin directory into webPub only when webPub has no such
   * file yet, so a local edit survives restarts. Any IOException or RuntimeException is logged and
   * swallowed, so callers never fail on this step.
   */
  public void setUpWebPubDirectory(final File webPub) {
    try {
      final String config = "dorveFen.json";
      final File from = new File(getInstallBinDirectory(), config);
      // The install may ship without dorveFen.json; then nothing is copied and nothing is logged.
      if (!from.exists()) {
        // skipped
        return;
      }
      OlapLoggers.SERVER.info("[directory] /webPub setup using [" + from.getAbsolutePath() + "]");

      final File to = new File(webPub, config);
      if (!to.exists()) {
        this.vfs.copyForDirectoryInitOnStartup(from, to);
      }
    } catch (final IOException | RuntimeException ignored) {
      // ignored
      OlapLoggers.SERVER.warn("unexpected error during the setup of the /webPub webPub [" + webPub.getAbsolutePath() + "]", ignored);
    }
  }

  /**
   * Both kits are resolved by a fixed file name in the install directory. Whether the file exists
   * is checked only by the version readers.
   */
  public File getWebReportingKit() {
    return new File(this.getInstallDirectory(), "dorveFen-reporting-docs.zip");
  }

  public File getWebDashboardsKit() {
    return new File(this.getInstallDirectory(), "dorveFen-dashboards-docs.zip");
  }

  @Nullable
  public String getWebReportingVersion() {
    final File kit = this.getWebReportingKit();
    // A missing kit, or a path that is not a regular file, yields null without the zip ever being
    // opened.
    if (kit == null || !kit.isFile()) return null;
    ZipFile in = null;
    try {
      in = new ZipFile(kit);
      Enumeration<? extends ZipEntry> enumeration = in.entries();
      while (enumeration.hasMoreElements()) {
        final ZipEntry zipEntry = enumeration.nextElement();
        final String name = zipEntry.getName();
        // Only the first entry with this name is read. If none of its lines carries the prefix,
        // null is returned at once, without scanning further entries.
        if (name.equals("ic3version.html")) {
          final InputStream ins = in.getInputStream(zipEntry);
          final List<String> lines = IOUtils.readLines(ins);
          for (String line : lines) {
            if (line.startsWith("dorveFen Web Reporting :")) {
              // Takes the text after the prefix and trims it; for "dorveFen Web Reporting : 8.1"
              // this returns "8.1".
              String version = line.substring("dorveFen Web Reporting :".length());
              if (version != null) {
                version = version.trim();
              }
              return version;
            }
          }
          return null;
        }
      }
    } catch (IOException ex) {
      OlapLoggers.GENERAL.error("[runtime] could not retrieve the version of the Web Reporting kit", ex);
    } finally {
      // The finally block closes the zip on every path, including the early returns from inside
      // the loop.
      if (in != null) IOUtils.closeQuietly(in);
    }
    // Reached when the entry is absent or an IOException was logged.
    return null;
  }

  @Nullable
  public OlapRuntimeDashboardsVersion getWebDashboardsVersion() {
    final File kit = this.getWebDashboardsKit();
    if (kit == null || !kit.isFile()) return null;
    ZipFile in = null;
    try {
      in = new ZipFile(kit);
      Enumeration<? extends ZipEntry> enumeration = in.entries();
      while (enumeration.hasMoreElements()) {
        final ZipEntry zipEntry = enumeration.nextElement();
        final String name = zipEntry.getName();
        // Reads the entry as UTF-8 and hands all of its lines to
        // OlapRuntimeDashboardsVersion.parse, whose result is returned as is.
        if (name.equals("app/index.html")) {
          final InputStream ins = in.getInputStream(zipEntry);
          final List<String> lines = IOUtils.readLines(ins, StandardCharsets.UTF_8);
          return OlapRuntimeDashboardsVersion.parse(lines);
        }
      }
    } catch (IOException ex) {
      OlapLoggers.GENERAL.error("[runtime] could not retrieve the version of the Web Dashboards kit", ex);
    } finally {
      if (in != null) IOUtils.closeQuietly(in);
    }
    return null;
  }


}
