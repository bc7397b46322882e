package rallemex.dorvefen.olap.component.schemas;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Where the schema definitions (and their offline snapshots) are found.
 */
public abstract class OlapEngineSchemaDefFactoryHelper {

	/**
	 * The definition files (of the sub directory when given); stops when the action returns false.
	 */
	public abstract void foreachSchemaFactoryFile(@Nullable String subDirectory, IOlapSchemaFactoryFileAction action);

	/**
	 * Stops when the action returns false. Definitions that cannot be read may be skipped.
	 */
	public abstract void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action);

	/**
	 * At most maxCount definition files (all when not positive), relative to the definitions
	 * directory.
	 */
	public abstract List<File> retrieveRelativeSchemaFactoryFiles(int maxCount);

	@Nullable
	public abstract OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile);

	@Nullable
	public abstract File getFactoryFile(String schemaName);

	/**
	 * Null when the file yields no definition info.
	 */
	@Nullable
	public String getSchemaName(File schemaFactoryFile) {
		OlapSchemaFactoryInfo info = getFactoryInfo(schemaFactoryFile);
		return info != null ? info.getName() : null;
	}

	public abstract IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile) throws OlapBuilderErrorException;

	/**
	 * A null snapshot asks for a new name. The returned directory may not exist yet.
	 */
	public abstract File getOfflineSnapshotForWrite(@Nullable String snapshot, OlapSchema schema);

	public abstract List<String> getOfflineSnapshotNames(String schemaFactoryFileName) throws IOException;

	public abstract List<String> getAllOfflineSnapshotNames() throws IOException;

	public abstract Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() throws IOException;

	@Nullable
	public abstract OlapSnapshotFile getOfflineSnapshot(String name);

	/**
	 * False when nothing was deleted, including when the snapshot is refused.
	 */
	public abstract boolean deleteOfflineSnapshot(File snapshot);
}
