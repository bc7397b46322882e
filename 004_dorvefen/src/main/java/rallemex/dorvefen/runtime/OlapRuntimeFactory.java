package rallemex.dorvefen.runtime;

import rallemex.common.utils.CdStringUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the runtime of an installed server: the install directory comes from the system
 * property "dorveFen.install.dir" (the parent of the working directory, i.e. of bin, otherwise),
 * the data directory from "dorveFen.data.dir" (null: the default one).
 */
public final class OlapRuntimeFactory {

  private OlapRuntimeFactory() {
  }

  public static OlapRuntime create() {
    final String install = System.getProperty("dorveFen.install.dir");
    // An empty property counts as unset. new File("") resolves to the working directory, so its
    // parent is taken, e.g. /opt/dorveFen for /opt/dorveFen/bin.
    final File installDirectory = CdStringUtils.isNotEmpty(install)
        ? new File(install).getAbsoluteFile()
        : new File("").getAbsoluteFile().getParentFile();
    final String data = System.getProperty("dorveFen.data.dir");
    // The data directory is kept as given, neither resolved nor made absolute.
    return new InstalledRuntime(installDirectory, CdStringUtils.isNotEmpty(data) ? data : null);
  }

  private static final class InstalledRuntime extends OlapRuntime {

    private final File install;

    @Nullable
    private final String data;

    private InstalledRuntime(File install, @Nullable String data) {
      this.install = install;
      this.data = data;
    }

    @Override
    public boolean isProduction() {
      return true;
    }

    @Override
    @Nullable
    public String getDataDirectory() {
      return data;
    }

    @Override
    public File getInstallDirectory() {
      return install;
    }

    @Override
    public File getInstallBinDirectory() {
      return new File(install, "bin");
    }

    @Override
    public File getInstallCubesDirectory() {
      return new File(install, "cubes");
    }

    @Override
    public File getInstallMdxQueriesDirectory() {
      return new File(install, "mdx-queries");
    }

    @Override
    public File getInstallPluginsDirectory() {
      return new File(install, "plugins");
    }

    @Override
    public File getInstallUxDirectory() {
      return new File(install, "web");
    }

    @Override
    public File getInstallHelpDirectory() {
      return new File(install, "help");
    }

    @Override
    public boolean requiresLoginPage() {
      return true;
    }
  }
}
