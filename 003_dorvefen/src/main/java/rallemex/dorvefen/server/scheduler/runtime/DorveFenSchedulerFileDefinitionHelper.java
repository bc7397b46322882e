package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinitions;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the definition file of a scheduler (scheduler directory).
 */
public class DorveFenSchedulerFileDefinitionHelper {

	/**
	 * Reading and writing both bind the XML with this same set of classes.
	 */
	private static final Class<?>[] CLASSES = {DorveFenSchedulerDefinition.class, DorveFenSchedulerJobDefinitions.class, DorveFenSchedulerAlertJobDefinition.class, DorveFenSchedulerLoadSchemaJobDefinition.class};

	private final DorveFenSchedulerKind kind;
	private final CdVFileSystem vfs;
	@Nullable
	private final File tmpDirectory;
	@Nullable
	private final File schedulerDirectory;

	/**
	 * With no scheduler directory, reads return null and every write throws FILE_APPLY_ERROR. With
	 * no tmpDirectory, temporary files go beside the definition file.
	 */
	public DorveFenSchedulerFileDefinitionHelper(DorveFenSchedulerKind kind, CdVFileSystem vfs, @Nullable File tmpDirectory, @Nullable File schedulerDirectory) {
		this.kind = kind;
		this.vfs = vfs;
		this.tmpDirectory = tmpDirectory;
		this.schedulerDirectory = schedulerDirectory;
	}

	@Nullable
	private File getDefinitionFile() {
		// E.g. kind ALERTS in directory d gives d/alerts.icc-schedule.
		return schedulerDirectory != null ? new File(schedulerDirectory, kind.fileName()) : null;
	}

	/**
	 * The definition of the scheduler directory; null when there is none.
	 */
	@Nullable
	public DorveFenSchedulerDefinition unmarshallDefinitionFromDirectory() throws DorveFenSchedulerDefinitionErrorException {
		final File file = getDefinitionFile();
		// A missing file is not an error; it reads as no definition.
		if (file == null || !file.isFile()) {
			return null;
		}
		// Any failure, a runtime one from the unmarshaller included, is logged with the file path
		// and surfaces only as FILE_APPLY_ERROR.
		try {
			return (DorveFenSchedulerDefinition) CdXmlUtils.unmarshall(file, Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8), CLASSES);
		} catch (JAXBException | IOException | RuntimeException ex) {
			OlapLoggers.SCHEDULER.error(kind.logName() + " definition file [" + file.getAbsolutePath() + "] error", ex);
			throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.FILE_APPLY_ERROR);
		}
	}

	/**
	 * Replaces the definition file of the scheduler with the given one.
	 */
	public void importDefinition(InputStream xmlFile) throws DorveFenSchedulerDefinitionErrorException {
		// Throws before any copy when there is no scheduler directory.
		final File file = getExistingDefinitionFile();
		try {
			// The stream is copied byte for byte over any existing file. Files.copy does not close
			// the stream; the caller keeps that.
			Files.copy(xmlFile, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.FILE_APPLY_ERROR);
		}
	}

	/**
	 * Read, change, write. An absent file starts from an empty definition. An unreadable file
	 * throws before anything is written.
	 */
	public void saveOrUpdateJobDefinition(String savedBy, DorveFenSchedulerJobDefinition jobDefinition) throws DorveFenSchedulerDefinitionErrorException {
		final DorveFenSchedulerDefinition definition = orEmpty(unmarshallDefinitionFromDirectory());
		definition.getJobDefinitions().addOrReplaceJob(jobDefinition);
		save(savedBy, definition);
	}

	/**
	 * Deleting from a missing definition does nothing and writes no file.
	 */
	public void deleteJobDefinition(String savedBy, String uuid) throws DorveFenSchedulerDefinitionErrorException {
		final DorveFenSchedulerDefinition definition = unmarshallDefinitionFromDirectory();
		if (definition == null) {
			return;
		}
		definition.getJobDefinitions().deleteJob(uuid);
		save(savedBy, definition);
	}

	private static DorveFenSchedulerDefinition orEmpty(@Nullable DorveFenSchedulerDefinition definition) {
		return definition != null ? definition : new DorveFenSchedulerDefinition();
	}

	private File getExistingDefinitionFile() throws DorveFenSchedulerDefinitionErrorException {
		final File file = getDefinitionFile();
		if (file == null) {
			throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.FILE_APPLY_ERROR);
		}
		return file;
	}

	/**
	 * Written to a temporary file first, then moved: a failure never leaves a partial definition.
	 */
	private void save(String savedBy, DorveFenSchedulerDefinition definition) throws DorveFenSchedulerDefinitionErrorException {
		final File file = getExistingDefinitionFile();
		try {
			// Marshalled into memory first, so a marshalling failure throws before any file is
			// touched.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Closing the writer flushes its buffered characters into out. Reading out before the
			// close would miss bytes.
			try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
				CdXmlUtils.marshall(writer, definition, CLASSES);
			}
			// By default the temporary file sits beside the target, so the move stays within one
			// directory.
			final File tmp = File.createTempFile("scheduler-", ".xml", tmpDirectory != null ? tmpDirectory : file.getParentFile());
			Files.write(tmp.toPath(), out.toByteArray());
			// The new file takes the place of the old one in a single move.
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			OlapLoggers.SCHEDULER.info(kind.logName() + " definition file saved by [" + savedBy + "]");
		} catch (JAXBException | IOException ex) {
			OlapLoggers.SCHEDULER.error(kind.logName() + " definition file [" + file.getAbsolutePath() + "] save error", ex);
			throw new DorveFenSchedulerDefinitionErrorException(DorveFenSchedulerDefinitionErrorCode.FILE_APPLY_ERROR);
		}
	}
}
