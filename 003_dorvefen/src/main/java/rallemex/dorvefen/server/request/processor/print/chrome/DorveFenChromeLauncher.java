package rallemex.dorvefen.server.request.processor.print.chrome;

import rallemex.common.runtime.CdEnvironment;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the Chrome (Chromium) executable printing the reports on the server: the dorveFen.chrome
 * system property, the DORVEFEN_CHROME environment entry or a Chrome of the PATH.
 */
public final class DorveFenChromeLauncher {

   /**
    * Tried in this order within each PATH directory; the first existing executable file wins.
    */
   private static final String[] NAMES = {"google-chrome", "google-chrome-stable", "chromium", "chromium-browser", "chrome", "chrome.exe"};

   @Nullable
   private static volatile String executable;

   private DorveFenChromeLauncher() {
   }

   public static void initialize() {
      // Resolved once. A Chrome installed later is only found when initialize runs again.
      executable = resolve();
      OlapLoggers.PRINT.info("[printing] Chrome executable : " + (executable != null ? executable : "[not found]"));
   }

   /**
    * The Chrome executable found by initialize (null when none).
    */
   @Nullable
   public static String getExecutable() {
      return executable;
   }

   @Nullable
   private static String resolve() {
      // The system property wins over the environment entry, which wins over the PATH search. An
      // empty value counts as unset, and a set value is returned without checking that the file
      // exists.
      final String fromProperty = System.getProperty("dorveFen.chrome");
      if (CdStringUtils.isNotEmpty(fromProperty)) {
         return fromProperty;
      }
      final String fromEnv = CdEnvironment.getEnv("DORVEFEN_CHROME");
      if (CdStringUtils.isNotEmpty(fromEnv)) {
         return fromEnv;
      }
      final String path = System.getenv("PATH");
      if (path == null) {
         return null;
      }
      // Directories are scanned in PATH order, so an earlier directory wins even over a name
      // earlier in NAMES.
      for (String directory : path.split(File.pathSeparator)) {
         for (String name : NAMES) {
            final File candidate = new File(directory, name);
            if (candidate.isFile() && candidate.canExecute()) {
               return candidate.getAbsolutePath();
            }
         }
      }
      return null;
   }
}
