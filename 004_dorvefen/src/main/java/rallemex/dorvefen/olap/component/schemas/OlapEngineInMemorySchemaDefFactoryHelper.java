package rallemex.dorvefen.olap.component.schemas;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A single schema definition already in memory (e.g. the one of a loaded schema); it has no
 * offline snapshots.
 */
public class OlapEngineInMemorySchemaDefFactoryHelper extends OlapEngineSchemaDefFactoryHelper {

	private final IOlapBuilderSchemaDefFactory factory;

	public OlapEngineInMemorySchemaDefFactoryHelper(IOlapBuilderSchemaDefFactory factory) {
		this.factory = factory;
	}

	/**
	 * Without an xml file, the schema name plus the extension is used, a path relative to the
	 * current directory.
	 */
	private File getFile() {
		File xmlFile = factory.getXmlFile();
		return xmlFile != null ? xmlFile : new File(factory.getSchemaName() + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
	}

	@Override
	public void foreachSchemaFactoryFile(@Nullable String subDirectory, IOlapSchemaFactoryFileAction action) {
		// The sub directory and the action's result are ignored, since there is only one
		// definition.
		action.apply(getFile());
	}

	@Override
	public void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action) {
		action.apply(new OlapSchemaFactoryInfo(factory.getSchemaName(), factory.getSchemaGroup(), getFile()));
	}

	@Override
	public List<File> retrieveRelativeSchemaFactoryFiles(int maxCount) {
		// maxCount is ignored. The list always holds exactly one file name.
		return Collections.singletonList(new File(getFile().getName()));
	}

	@Nullable
	@Override
	public OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile) {
		// Only the exact file that getFile returns matches, compared by path.
		return schemaFactoryFile.equals(getFile()) ? new OlapSchemaFactoryInfo(factory.getSchemaName(), factory.getSchemaGroup(), schemaFactoryFile) : null;
	}

	@Nullable
	@Override
	public File getFactoryFile(String schemaName) {
		return factory.getSchemaName().equals(schemaName) ? getFile() : null;
	}

	@Override
	public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile) {
		// The in-memory definition is returned whatever file is given.
		return factory;
	}

	@Override
	public File getOfflineSnapshotForWrite(@Nullable String snapshot, OlapSchema schema) {
		// Always throws, so callers must not ask this helper for a snapshot to write.
		throw new RuntimeException("internal error : no offline snapshot for the in-memory schema definition [" + factory.getSchemaName() + "]");
	}

	@Override
	public List<String> getOfflineSnapshotNames(String schemaFactoryFileName) {
		return Collections.emptyList();
	}

	@Override
	public List<String> getAllOfflineSnapshotNames() {
		return Collections.emptyList();
	}

	@Override
	public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() {
		return Collections.emptyMap();
	}

	@Nullable
	@Override
	public OlapSnapshotFile getOfflineSnapshot(String name) {
		return null;
	}

	@Override
	public boolean deleteOfflineSnapshot(File snapshot) {
		return false;
	}
}
