package rallemex.dorvefen.server.request.processor.print.chrome;

import rallemex.common.exception.CdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.DorveFenErrorPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintTestPageJob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Prints the reports with a headless Chrome launched on the server: one process per print job
 * writing the PDF into the tmp directory.
 */
public class DorveFenChromePrintService extends DorveFenPrintService {

   private final File tmpDirectory;
   @Nullable
   private String exec;

   public DorveFenChromePrintService(DorveFenHttpComponent httpComponent, DorveFenPrintComponent printComponent, OlapDirectories directories, DorveFenPrintComponentConfiguration configuration) {
      super(httpComponent, printComponent, true);
      // Every temporary PDF of this service is created in this directory.
      this.tmpDirectory = directories.getTmpDirectory__();
   }

   @Override
   public void setUp() throws CdException {
      final String configured = configuration.getExec();
      // The exec of the print configuration wins over the executable found by
      // DorveFenChromeLauncher. setUp fails when neither gives one.
      exec = CdStringUtils.isNotEmpty(configured) ? configured : DorveFenChromeLauncher.getExecutable();
      if (exec == null) {
         throw new CdException("Chrome|Chromium executable not found (see the exec of the print configuration)");
      }
      OlapLoggers.PRINT.info("[printing] Chrome|Chromium headless : " + exec);
   }

   @Override
   public void shutdownNow() {
      // Holds the executingJobs lock while killing, so the set of jobs cannot change during the
      // loop.
      synchronized (executingJobs) {
         for (DorveFenPrintJob job : executingJobs) {
            final Process process = job.getPrintingProcess();
            // A job that has not started its process, or has finished with it, has nothing to
            // kill.
            if (process != null) {
               process.destroyForcibly();
            }
         }
      }
   }

   @Override
   protected DorveFenPrintJobResult doExecutePrintJob(OlapBabylonService babylon, DorveFenPrintJob job) throws IOException, InterruptedException {
      // A new file for each job, so concurrent jobs never write to the same PDF.
      final File pdf = File.createTempFile("dorveFen-print-", ".pdf", tmpDirectory);
      try {
         // Test page jobs build their own command line and every other job prints its report. Both
         // get the PDF output path.
         final List<String> commandLine = job instanceof DorveFenPrintTestPageJob
               ? job.setupTestPageCommandLine(listeningUrl, exec, pdf.getAbsolutePath())
               : job.setupReportCommandLine(listeningUrl, exec, pdf.getAbsolutePath());
         OlapLoggers.PRINT.info("[printing] job (" + job.getUuid() + ") started : " + String.join(" ", commandLine));
         // Chrome's output is merged and discarded, so a full pipe buffer never blocks the
         // process.
         final Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
         // Recorded so shutdownNow can kill the process while this thread waits.
         job.setPrintingProcess(process);
         try {
            final int timeout = job.getTimeout();
            // The timeout is in seconds. When it expires the process is killed and an error result
            // is returned, not an exception.
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
               process.destroyForcibly();
               return new DorveFenErrorPrintJobResult(job, "Error printing report : timeout (" + timeout + " sec.)");
            }
         } finally {
            // Cleared on every outcome, so shutdownNow never sees a process that has already
            // ended.
            job.setPrintingProcess(null);
         }
         // A zero exit code alone is not success; an empty PDF is an error too. For example, exit
         // code 0 with a 0-byte file reports "Chrome exit code 0".
         if (process.exitValue() != 0 || pdf.length() == 0) {
            return new DorveFenErrorPrintJobResult(job, "Error printing report : Chrome exit code " + process.exitValue());
         }
         // The whole PDF is read into memory before the file is deleted.
         return new DorveFenChromePrintJobResult(job, "application/pdf", Files.readAllBytes(pdf.toPath()), job.getUniquePdfFileName());
      } finally {
         // The temporary PDF is deleted on every path, including timeouts and errors.
         Files.deleteIfExists(pdf.toPath());
      }
   }
}
