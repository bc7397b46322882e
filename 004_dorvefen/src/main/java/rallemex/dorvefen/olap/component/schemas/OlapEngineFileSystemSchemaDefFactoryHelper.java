package rallemex.dorvefen.olap.component.schemas;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The schema definitions deployed as files (*.icc-schema) below the cubes directory, and their
 * offline snapshots: the directories of the offline directory named after the definition file.
 */
public class OlapEngineFileSystemSchemaDefFactoryHelper extends OlapEngineSchemaDefFactoryHelper {

	/**
	 * Ends the definition part of a snapshot name, so the prefix "sales@" never matches the
	 * snapshots of "sales2".
	 */
	private static final String SNAPSHOT_SEPARATOR = "@";

	private final CdVFileSystem vfs;
	private final File cubesDirectory;
	private final File offlineDirectory;
	private final OlapBuilderMetaInformationRepository repository;

	public OlapEngineFileSystemSchemaDefFactoryHelper(CdVFileSystem vfs, CdVFileRevHelperConf revisionConfiguration, File cubesDirectory,
																	  File offlineDirectory, OlapBuilderMetaInformationRepository repository) {
		this.vfs = vfs;
		this.cubesDirectory = cubesDirectory;
		this.offlineDirectory = offlineDirectory;
		this.repository = repository;
	}

	private List<File> listSchemaFactoryFiles(File directory) {
		List<File> files = new ArrayList<>();
		if (!directory.isDirectory()) {
			return files;
		}
		// Walks every sub directory. Sorting makes the order the same on each call, so the first
		// match by name is always the same file.
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			// Temporary files and anything inside a revision folder are left out, so only the
			// deployed definitions are listed.
			paths.filter(path -> Files.isRegularFile(path)
										&& path.getFileName().toString().endsWith(IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X)
										&& !CdVFileSystem.isTemporary(path)
										&& !path.toString().contains(File.separator + CdVFileSystem.REV_FOLDER + File.separator))
				  .sorted()
				  .forEach(path -> files.add(path.toFile()));
		} catch (IOException ex) {
			// An IOException from opening the walk is logged and gives an empty list rather than
			// an error.
			OlapLoggers.SCHEMA.error("[schema] could not list the schema definitions of [" + directory.getAbsolutePath() + "]", ex);
		}
		return files;
	}

	@Override
	public void foreachSchemaFactoryFile(@Nullable String subDirectory, IOlapSchemaFactoryFileAction action) {
		// The sub directory is resolved against the cubes directory. A missing one lists nothing.
		File directory = subDirectory != null ? new File(cubesDirectory, subDirectory) : cubesDirectory;
		for (File file : listSchemaFactoryFiles(directory)) {
			if (!action.apply(file)) {
				return;
			}
		}
	}

	@Override
	public void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action) {
		for (File file : listSchemaFactoryFiles(cubesDirectory)) {
			OlapSchemaFactoryInfo info = getFactoryInfo(file);
			// Definitions that cannot be read give a null info and are skipped without calling the
			// action.
			if (info != null && !action.apply(info)) {
				return;
			}
		}
	}

	@Override
	public List<File> retrieveRelativeSchemaFactoryFiles(int maxCount) {
		List<File> files = new ArrayList<>();
		for (File file : listSchemaFactoryFiles(cubesDirectory)) {
			// A maxCount of zero or less means no limit.
			if (maxCount > 0 && files.size() >= maxCount) {
				break;
			}
			files.add(CdVFileSystem.toRelativePath(cubesDirectory, file));
		}
		return files;
	}

	@Nullable
	@Override
	public OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile) {
		try {
			// The whole file is parsed just to get the name and group. A parse failure is logged
			// as a warning and gives null.
			IOlapBuilderSchemaDefFactory factory = unmarshallXmlFactory(schemaFactoryFile);
			return new OlapSchemaFactoryInfo(factory.getSchemaName(), factory.getSchemaGroup(), schemaFactoryFile);
		} catch (OlapBuilderErrorException ex) {
			OlapLoggers.SCHEMA.warn("[schema] could not read the schema definition [" + schemaFactoryFile.getAbsolutePath() + "]", ex);
			return null;
		}
	}

	@Nullable
	@Override
	public File getFactoryFile(String schemaName) {
		// One-element array so the lambda can hand back its result. When names repeat, the first
		// file in sorted path order wins. Null when no definition has that name. Each call parses
		// files until it finds a match.
		File[] found = new File[1];
		foreachSchemaFactoryInfo(info -> {
			if (info.getName().equals(schemaName)) {
				found[0] = info.getFile();
				return false;
			}
			return true;
		});
		return found[0];
	}

	@Override
	public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile) throws OlapBuilderErrorException {
		// Any failure, whether I/O, parse or cast, becomes an OlapBuilderErrorException with
		// UNEXPECTED_ERROR carrying the file name.
		try (Reader reader = Files.newBufferedReader(schemaFactoryFile.toPath(), Charset.forName(IOlapBuilderSchemaDefFactory.SCHEMA_FILE_ENCODING))) {
			IOlapBuilderSchemaDefFactory factory = (IOlapBuilderSchemaDefFactory) CdXmlUtils.unmarshall(schemaFactoryFile, reader, repository.getPersistentClasses());
			// The factory keeps its file, which getOfflineSnapshotForWrite uses later to name new
			// snapshots.
			factory.setXmlFile(schemaFactoryFile);
			return factory;
		} catch (Exception ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.UNEXPECTED_ERROR,
															"schema definition [" + schemaFactoryFile.getName() + "] : " + ex.getMessage());
		}
	}

	/**
	 * The extension is stripped only when present, then the separator is appended: "sales" plus
	 * the extension gives "sales@".
	 */
	private static String snapshotPrefix(String schemaFactoryFileName) {
		String name = schemaFactoryFileName.endsWith(IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X)
			? schemaFactoryFileName.substring(0, schemaFactoryFileName.length() - IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X.length())
			: schemaFactoryFileName;
		return name + SNAPSHOT_SEPARATOR;
	}

	/**
	 * The named snapshot, or a new one named after the definition file and the time.
	 */
	@Override
	public File getOfflineSnapshotForWrite(@Nullable String snapshot, OlapSchema schema) {
		String name = snapshot;
		if (name == null) {
			File xmlFile = schema.getDefinitionFactory().getXmlFile();
			// Without an xml file, the schema name converted by toFileName is the base.
			String base = xmlFile != null ? xmlFile.getName() : CdVFileSystem.toFileName(schema.getName());
			// The time has one-second resolution in the default time zone. Its digits sort by name
			// in time order.
			name = snapshotPrefix(base) + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		}
		// The directory is not created here.
		return new File(offlineDirectory, name);
	}

	private List<File> listSnapshotDirectories() throws IOException {
		List<File> directories = new ArrayList<>();
		if (!offlineDirectory.isDirectory()) {
			return directories;
		}
		try (Stream<Path> paths = Files.list(offlineDirectory.toPath())) {
			// Only the direct sub directories, sorted by name, so generated snapshots of one
			// definition come oldest first. A missing offline directory gives an empty list.
			paths.filter(Files::isDirectory).sorted().forEach(path -> directories.add(path.toFile()));
		}
		return directories;
	}

	@Override
	public List<String> getOfflineSnapshotNames(String schemaFactoryFileName) throws IOException {
		// Only the file name counts, so a path with directories gives the same prefix.
		String prefix = snapshotPrefix(new File(schemaFactoryFileName).getName());
		List<String> names = new ArrayList<>();
		for (File directory : listSnapshotDirectories()) {
			if (directory.getName().startsWith(prefix)) {
				names.add(directory.getName());
			}
		}
		return names;
	}

	@Override
	public List<String> getAllOfflineSnapshotNames() throws IOException {
		List<String> names = new ArrayList<>();
		for (File directory : listSnapshotDirectories()) {
			names.add(directory.getName());
		}
		return names;
	}

	/**
	 * The snapshots of each deployed definition file.
	 */
	@Override
	public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() throws IOException {
		List<File> directories = listSnapshotDirectories();
		Map<File, List<OlapSnapshotFile>> snapshots = new LinkedHashMap<>();
		// Every deployed definition gets an entry, empty when it has no snapshot. Snapshots that
		// match no definition are left out.
		for (File factoryFile : listSchemaFactoryFiles(cubesDirectory)) {
			String prefix = snapshotPrefix(factoryFile.getName());
			List<OlapSnapshotFile> files = new ArrayList<>();
			for (File directory : directories) {
				if (directory.getName().startsWith(prefix)) {
					files.add(new OlapSnapshotFile(directory.getName(), directory));
				}
			}
			snapshots.put(factoryFile, files);
		}
		return snapshots;
	}

	@Nullable
	@Override
	public OlapSnapshotFile getOfflineSnapshot(String name) {
		File directory = new File(offlineDirectory, name);
		return directory.isDirectory() ? new OlapSnapshotFile(name, directory) : null;
	}

	/**
	 * Only a directory of the offline directory is deleted.
	 */
	@Override
	public boolean deleteOfflineSnapshot(File snapshot) {
		// A relative snapshot is resolved against the offline directory.
		File directory = snapshot.isAbsolute() ? snapshot : new File(offlineDirectory, snapshot.getPath());
		// Paths are compared as written, not normalized, so a nested path, a name with "..", or
		// anything outside the offline directory is refused, as is a path that is not a directory.
		if (!offlineDirectory.equals(directory.getAbsoluteFile().getParentFile()) || !directory.isDirectory()) {
			return false;
		}
		return vfs.delete(directory);
	}
}
