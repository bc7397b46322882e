package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupActivityInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartition;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalLevelPartition;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalTablePartition;
import rallemex.dorvefen.cluster.shared.backup.S_BackupHelper;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.housekeeper.M_HouseKeeper;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRows;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRowsM2Ms;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsKey;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * The backups of the schemas, kept in the backup directory as &lt;schema&gt;/&lt;timestamp&gt;
 * (S_BackupHelper.TIMESTAMP_FORMAT): the rows of the tables read for the dimensions (tables/), the
 * many-to-many and bridges data (m2ms/, bridges/), the partitions of the facts saved by the nodes
 * (facts/, listed in its partitions file), the incremental load save points and unresolved rows,
 * the schema definition and the status of the backup. The loads done on the loaded schema on top
 * of its backup (incremental load, partitions...) are kept as its activities
 * (activities/&lt;timestamp&gt;/, same layout). A restore builds the schema from these files instead
 * of its data sources.
 */
public class M_FileBackupManager implements M_BackupManager {
  /**
   * These names form the on-disk layout read back by restores and imports. Renaming one leaves
   * existing backups unreadable under the new name.
   */
  public static final String STATUS_FILE = "status.properties";
  public static final String ERROR_FILE = "error.txt";
  public static final String SCHEMA_FILE = "schema" + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X;
  public static final String SCRIPT_FILE = "script.mdx";
  public static final String DATA_FILE = "data.icc-data";
  public static final String UNRESOLVED_ROWS_FILE = "unresolved-rows.icc-data";
  public static final String UNLOADED_PARTITIONS_FILE = "unloaded-partitions.txt";

  /**
   * A backup is RUNNING from setupDirs until onBackupFinally. Only VALID backups are restored or
   * counted as the latest.
   */
  public static final String STATUS_RUNNING = "RUNNING";
  public static final String STATUS_VALID = "VALID";
  public static final String STATUS_ERROR = "ERROR";

  private final CdVFileSystem vfs;
  private final OlapEngineBackupConfiguration configuration;
  private final File backupDirectory;
  private final File tmpDirectory;
  private final M_HouseKeeper houseKeeper;

  public M_FileBackupManager(CdVFileSystem vfs, OlapEngineBackupConfiguration configuration, File backupDirectory, File tmpDirectory, M_HouseKeeper houseKeeper) {
    this.vfs = vfs;
    this.configuration = configuration;
    this.backupDirectory = backupDirectory;
    this.tmpDirectory = tmpDirectory;
    this.houseKeeper = houseKeeper;
  }

  @Override
  public CdVFileSystem getVfs() { return vfs; }
  @Override
  public OlapEngineBackupConfiguration getConfiguration() { return configuration; }

  @Override
  public void shutdownNow() {
    // nothing runs here: the deletions are jobs of the housekeeper, stopped with the application
  }

  private File getSchemaDir(String schemaName) {
    // The directory name may differ from the schema name, which is why forEachBackup prefers the
    // schema name stored in the status file.
    return new File(backupDirectory, CdVFileSystem.toFileName(schemaName));
  }

  private File getBackupDir(String schemaName, String backupName) {
    return new File(getSchemaDir(schemaName), backupName);
  }

  /**
   * The backups (or activities) found in the directory, oldest first; the directories of a backup
   * being deleted are not named after a timestamp.
   */
  private static List<File> listTimestampDirs(File dir) {
    // listFiles returns null for a missing directory, giving an empty list. Sorting by name gives
    // oldest first, the order used by every comparison of backup names here.
    File[] files = dir.listFiles(file -> file.isDirectory() && S_BackupHelper.getTimestamp(file.getName()) != null);
    if (files == null) {
      return Collections.emptyList();
    }
    Arrays.sort(files, (file1, file2) -> file1.getName().compareTo(file2.getName()));
    return Arrays.asList(files);
  }

  private List<File> listSchemaDirs(@Nullable String schemaName) {
    if (schemaName != null) {
      File schemaDir = getSchemaDir(schemaName);
      return schemaDir.isDirectory() ? Collections.singletonList(schemaDir) : Collections.emptyList();
    }
    // Every subdirectory, sorted by path.
    File[] files = backupDirectory.listFiles(File::isDirectory);
    if (files == null) {
      return Collections.emptyList();
    }
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  private static Properties readStatus(File dir) {
    Properties properties = new Properties();
    File file = new File(dir, STATUS_FILE);
    // A missing or unreadable status file gives empty properties, which getStatus reads as ERROR.
    // A read failure is only logged.
    if (file.exists()) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (IOException ex) {
        OlapLoggers.BACKUP.warn("[backup] could not read the status [" + file.getAbsolutePath() + "]", ex);
      }
    }
    return properties;
  }

  private static void writeStatus(File dir, String schemaName, S_BackupMode mode, String status) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("schema", schemaName);
    properties.setProperty("mode", mode.name());
    properties.setProperty("status", status);
    try (Writer writer = Files.newBufferedWriter(new File(dir, STATUS_FILE).toPath(), StandardCharsets.UTF_8)) {
      properties.store(writer, null);
    }
  }

  private static String getStatus(Properties status) {
    // Without a status the backup counts as failed, so it is never restored or taken as the latest
    // valid one.
    return status.getProperty("status", STATUS_ERROR);
  }

  private static M_BackupInfo createInfo(String schemaName, File dir) {
    List<M_BackupActivityInfo> activities = new ArrayList<>();
    for (File activityDir : listTimestampDirs(new File(dir, "activities"))) {
      Properties status = readStatus(activityDir);
      activities.add(new M_BackupActivityInfo(activityDir.getName(), status.getProperty("mode", ""), getStatus(status)));
    }
    return new M_BackupInfo(schemaName, dir.getName(), getStatus(readStatus(dir)), activities);
  }

  private void forEachBackup(@Nullable String schemaName, BackupAction action) {
    for (File schemaDir : listSchemaDirs(schemaName)) {
      for (File dir : listTimestampDirs(schemaDir)) {
        Properties status = readStatus(dir);
        // Falls back to the directory name when the status file has no schema name.
        action.apply(status.getProperty("schema", schemaDir.getName()), dir, status);
      }
    }
  }

  private interface BackupAction {
    void apply(String schemaName, File dir, Properties status);
  }

  @Nullable
  @Override
  public String getLatestValidBackup(String schemaName) {
    List<File> dirs = listTimestampDirs(getSchemaDir(schemaName));
    // Newest first. RUNNING and ERROR backups are skipped; null when no backup is VALID.
    for (int ii = dirs.size() - 1; ii >= 0; ii--) {
      if (STATUS_VALID.equals(getStatus(readStatus(dirs.get(ii))))) {
        return dirs.get(ii).getName();
      }
    }
    return null;
  }

  @Override
  public List<M_BackupInfo> getBackupInfos(@Nullable String schemaName) {
    List<M_BackupInfo> infos = new ArrayList<>();
    forEachBackup(schemaName, (schema, dir, status) -> infos.add(createInfo(schema, dir)));
    return infos;
  }

  @Override
  public void forEachBackupName(Consumer<String> onBackupName) {
    forEachBackup(null, (schema, dir, status) -> onBackupName.accept(dir.getName()));
  }

  @Override
  public void forEachBackupInfoUI(Consumer<M_BackupInfoUI> onBackupInfoUI) {
    forEachBackup(null, (schema, dir, status) -> onBackupInfoUI.accept(new M_BackupInfoUI(schema, dir.getName(), getStatus(status))));
  }

  @Nullable
  @Override
  public M_BackupDetailUI getBackupDetailUI(String schemaName, String backupName) {
    File dir = getBackupDir(schemaName, backupName);
    if (!dir.isDirectory()) {
      return null;
    }
    String error = null;
    File errorFile = new File(dir, ERROR_FILE);
    if (errorFile.exists()) {
      try {
        error = Files.readString(errorFile.toPath(), StandardCharsets.UTF_8);
      } catch (IOException ex) {
        // A failure to read the error file is shown as the error text instead of failing the whole
        // detail.
        error = "could not read [" + errorFile.getAbsolutePath() + "] : " + ex.getMessage();
      }
    }
    return new M_BackupDetailUI(createInfo(schemaName, dir), error);
  }

  @Nullable
  @Override
  public OlapFile getBackupFactoryFile(String schemaName, String backupName) {
    File file = new File(getBackupDir(schemaName, backupName), SCHEMA_FILE);
    // null when the backup holds no schema definition.
    return file.exists() ? OlapFileSystem.createFileSystem(vfs, null).create(file.getAbsolutePath()) : null;
  }

  /**
   * The directory is first renamed (it is then no longer listed) and deleted by the housekeeper.
   */
  @Override
  public boolean deleteBackup(String schemaName, String backupName) {
    File dir = getBackupDir(schemaName, backupName);
    // Names that are not timestamps are refused, so a directory already renamed for deletion
    // cannot be deleted again.
    if (S_BackupHelper.getTimestamp(backupName) == null || !dir.isDirectory()) {
      return false;
    }
    // The prefixed name is not a timestamp, so the backup drops out of every listing as soon as
    // the rename succeeds.
    File deleted = new File(dir.getParentFile(), CdVFileSystem.TMP_PREFIX + backupName);
    try {
      // Without REPLACE_EXISTING, the move fails if a directory with the prefixed name is still
      // waiting for cleanup; the method then returns false.
      Files.move(dir.toPath(), deleted.toPath());
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not delete the backup [" + dir.getAbsolutePath() + "]", ex);
      return false;
    }
    OlapLoggers.BACKUP.info("[backup] backup [" + schemaName + "] [" + backupName + "] deleted");
    // The files are removed later by the housekeeper, not within this call.
    houseKeeper.cleanup(new M_BackupDeleteBackupJob(deleted));
    return true;
  }

  /**
   * Deletes the backups older than the given one (without it, than the latest valid one) of the
   * schema (without it, of every schema).
   */
  @Override
  public M_DeleteBackupInfos deleteBackups(@Nullable String schemaName, @Nullable String latestBackupName) {
    M_DeleteBackupInfos infos = new M_DeleteBackupInfos();
    // Collected first, so the renames done by deleteBackup do not change the directories while
    // they are being listed.
    Map<File, String> backups = new LinkedHashMap<>();
    forEachBackup(schemaName, (schema, dir, status) -> backups.put(dir, schema));
    for (Map.Entry<File, String> backup : backups.entrySet()) {
      String schema = backup.getValue();
      String backupName = backup.getKey().getName();
      // Without a given name, the latest valid backup is looked up per schema. A schema with no
      // valid backup keeps all of its backups.
      String latest = latestBackupName != null ? latestBackupName : getLatestValidBackup(schema);
      // Only strictly older names are deleted. The latest itself and every newer backup, whatever
      // its status, are kept.
      if (latest != null && backupName.compareTo(latest) < 0) {
        infos.add(new M_DeleteBackupInfo(schema, backupName, deleteBackup(schema, backupName)));
      }
    }
    return infos;
  }

  /**
   * The backup as a zip file (in the temporary directory) whose entries are under the name of the
   * backup.
   */
  @Override
  public File exportBackup(String schemaName, String backupName) throws IOException {
    File dir = getBackupDir(schemaName, backupName);
    if (!dir.isDirectory()) {
      throw new IOException("missing backup [" + schemaName + "] [" + backupName + "]");
    }
    File zip = Files.createTempFile(tmpDirectory.toPath(), CdVFileSystem.TMP_PREFIX + "backup-", ".zip").toFile();
    // Paths are taken relative to the schema directory, so every entry starts with the backup
    // name. importBackup resolves entries against the schema directory and rebuilds the same
    // layout.
    Path base = dir.getParentFile().toPath();
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())); Stream<Path> paths = Files.walk(dir.toPath())) {
      // Only regular files are stored, so empty directories are not exported.
      for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
        // Zip entry names use '/' whatever the platform separator.
        out.putNextEntry(new ZipEntry(base.relativize(path).toString().replace(File.separatorChar, '/')));
        Files.copy(path, out);
        out.closeEntry();
      }
    }
    return zip;
  }

  /**
   * Adds to the backups of the schema the one exported as a zip file by exportBackup.
   */
  @Override
  public void importBackup(String schemaName, CdVFileSupplier<InputStream> inputStream) throws IOException {
    File schemaDir = getSchemaDir(schemaName);
    try (ZipInputStream in = new ZipInputStream(inputStream.get())) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        if (!entry.isDirectory()) {
          Path base = schemaDir.toPath().normalize();
          Path path = base.resolve(entry.getName()).normalize();
          // An entry that resolves outside the schema directory fails the import. Files copied
          // before it stay in place.
          if (!path.startsWith(base)) {
            throw new IOException("invalid entry [" + entry.getName() + "] in the backup of [" + schemaName + "]");
          }
          Files.createDirectories(path.getParent());
          // Without REPLACE_EXISTING, importing a backup whose files already exist fails at the
          // first such file. The copy reads only the current entry.
          Files.copy(in, path);
        }
      }
    }
    OlapLoggers.BACKUP.info("[backup] backup [" + schemaName + "] imported");
  }

  @Override
  public void deletePrevBackups(M_BackupContext backupContext, String schemaName, String backupName) throws IOException {
    for (File dir : listTimestampDirs(getSchemaDir(schemaName))) {
      // Stops at the first backup that cannot be deleted. The older ones already deleted stay
      // deleted.
      if (dir.getName().compareTo(backupName) < 0 && !deleteBackup(schemaName, dir.getName())) {
        throw new IOException("could not delete the backup [" + dir.getAbsolutePath() + "]");
      }
    }
  }

  @Override
  public boolean isBackupWithPartitionHistory(String schemaName, String backupName) {
    return S_BackupHelper.isBackupWithPartitionHistory(getBackupDir(schemaName, backupName));
  }

  /**
   * A new directory named after the current time (one millisecond later while taken).
   */
  private static File createTimestampDir(File parentDir) throws IOException {
    Files.createDirectories(parentDir.toPath());
    SimpleDateFormat format = new SimpleDateFormat(S_BackupHelper.TIMESTAMP_FORMAT);
    // Files.createDirectory fails if the directory exists, so two backups started at the same time
    // get distinct names. Each clash moves the name one millisecond forward; other I/O errors
    // propagate.
    for (long time = System.currentTimeMillis(); ; time++) {
      File dir = new File(parentDir, format.format(new Date(time)));
      try {
        Files.createDirectory(dir.toPath());
        return dir;
      } catch (FileAlreadyExistsException ex) {
        // taken: the next millisecond
      }
    }
  }

  private static M_BackupContext setupDirs(M_BackupContext context) throws IOException {
    for (File dir : new File[]{context.getTablesDir(), context.getM2MsDir(), context.getBridgesDir(), context.getFactsDir(), context.getSavePointsDir(),
        context.getCubesUnresolvedRowsDir()}) {
      // The layout is created before the RUNNING status, so a RUNNING backup always has its
      // directories. A failure here leaves a directory without status, listed as ERROR.
      Files.createDirectories(dir.toPath());
    }
    writeStatus(context.getDir(), context.getSchemaName(), context.getMode(), STATUS_RUNNING);
    return context;
  }

  @Nullable
  @Override
  public M_BackupContext createBackupContext(OlapBuilderContext context) {
    OlapSchema schema = context.getSchema();
    File parentDir = getSchemaDir(schema.getName());
    try {
      File dir = createTimestampDir(parentDir);
      M_BackupContext backupContext = setupDirs(new M_BackupContext(this, context, S_BackupMode.FULL_LOAD, parentDir, dir));
      if (configuration.isWithPartitionHistory()) {
        S_BackupHelper.setBackupWithPartitionHistory(dir);
      }
      File xmlFile = schema.getDefinitionFactory().getXmlFile();
      if (xmlFile != null && xmlFile.exists()) {
        // The definition is copied only when the schema has an existing xml file. Without it,
        // getSchemaFactoryFileForRestore refuses this backup.
        Files.copy(xmlFile.toPath(), new File(dir, SCHEMA_FILE).toPath());
      }
      OlapLoggers.BACKUP.info("[backup] backup started [" + backupContext.getInfoForError() + "] [" + dir.getAbsolutePath() + "]");
      return backupContext;
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not create the backup of the schema [" + schema.getName() + "] in [" + parentDir.getAbsolutePath() + "]", ex);
      // null lets the load go on without backup. The directory created before the failure is
      // listed as ERROR or RUNNING, never VALID.
      return null;
    }
  }

  /**
   * An activity of the backup of the schema (drillToRestore).
   */
  @Nullable
  @Override
  public M_BackupContext createBackupContext(OlapBuilderContext context, File drillToRestore, S_BackupMode backupMode, IOlapEngineLoadSchemaParams loadParams) {
    try {
      // An activity gets the same layout and RUNNING status as a full backup, under the activities
      // directory of the backup.
      File dir = createTimestampDir(new File(drillToRestore, "activities"));
      M_BackupContext backupContext = setupDirs(new M_BackupContext(this, context, backupMode, drillToRestore, dir));
      OlapLoggers.BACKUP.info("[backup] backup activity started [" + backupMode + "] [" + backupContext.getInfoForError() + "] [" + dir.getAbsolutePath() + "]");
      return backupContext;
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not create the backup activity [" + backupMode + "] of the schema [" + context.getSchema().getName() + "] in [" + drillToRestore.getAbsolutePath() + "]", ex);
      return null;
    }
  }

  @Override
  public IOlapBuilderTableRowReader decorateTableReaderForSave(M_BackupContext backupContext, IOlapBuilderTableRowReader tableReader) {
    // Once the backup is in error, tables are read directly without saving their rows.
    return backupContext.isOnError() ? tableReader : new M_BackupTableRowReader(backupContext, tableReader);
  }

  /**
   * One line per partition: cube, measure group, name, id, key type ("-" for none) and key value,
   * as M_RestorePartitionManager reads them.
   */
  private static void appendPartition(M_BackupContext backupContext, String fileName, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition) {
    String keyType = "-";
    String keyValue = "";
    // Table partitions store their key type and value. Level partitions store only their index,
    // with "-" as type, so restore gets a null key type. Other partitions store an empty value.
    if (partition instanceof M_FactsLocalTablePartition tablePartition) {
      IOlapBuilderTablePartitionKey key = tablePartition.getTablePartitionKey();
      keyType = key.getType().name();
      keyValue = key.getStrValue();
    } else if (partition instanceof M_FactsLocalLevelPartition levelPartition) {
      keyValue = String.valueOf(levelPartition.getPartitionIdx());
    }
    // Fields are tab-separated and lines end with a newline. Names holding a tab or a line break
    // would not split into the six fields readPartitions requires.
    String line = measureGroupManager.getCube().getName(OlapNameContext.DEFAULT_VALUES) + "\t" + measureGroupManager.getFactsDefinition().getName() + "\t"
        + partition.getNameForStats() + "\t" + partition.getBackupID() + "\t" + keyType + "\t" + keyValue + "\n";
    File file = new File(backupContext.getFactsDir(), fileName);
    try {
      // Partitions of several measure groups are recorded concurrently. The lock on the context
      // keeps their lines from mixing in the file.
      synchronized (backupContext) {
        Files.writeString(file.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      }
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not save the partition [" + partition.getNameForStats() + "] for backup [" + backupContext.getInfoForError() + "]", ex);
      // Puts the backup in error. The unlisted partition's files would never be restored anyway.
      backupContext.setOnError("could not save the partition [" + partition.getNameForStats() + "] for backup [" + backupContext.getInfoForError() + "]", ex);
    }
  }

  @Override
  public void setupUnloadPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition) {
    // Unloaded partitions go to their own file in the same format; readPartitions reads only the
    // partitions file.
    appendPartition(backupContext, UNLOADED_PARTITIONS_FILE, measureGroupManager, partition);
  }

  /**
   * The partition gets the id naming its files, saved by the node once its facts are processed.
   */
  @Override
  public void setupPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition) {
    // The id is taken before the line is written, so the line carries the id the node uses for the
    // partition's files.
    partition.setBackupID(backupContext.getNextPartitionBackupID());
    appendPartition(backupContext, M_RestorePartitionManager.PARTITIONS_FILE, measureGroupManager, partition);
  }

  private interface SaveAction {
    void save() throws IOException;
  }

  private static void save(M_BackupContext backupContext, String what, SaveAction action) {
    // Nothing more is saved once the backup is in error or being cancelled, so only the first
    // failure is reported.
    if (backupContext.isOnError() || backupContext.isCancelling()) {
      return;
    }
    try {
      action.save();
    } catch (IOException | RuntimeException ex) {
      OlapLoggers.BACKUP.error("[backup] could not save the " + what + " for backup [" + backupContext.getInfoForError() + "]", ex);
      backupContext.setOnError("could not save the " + what + " for backup [" + backupContext.getInfoForError() + "]", ex);
    }
  }

  @Override
  public void saveMany2Many(M_BackupContext backupContext) {
    save(backupContext, "many-to-many", () -> backupContext.getSchema().saveMany2Many(backupContext));
  }

  @Override
  public void saveBridges(M_BackupContext backupContext) {
    save(backupContext, "bridges", () -> backupContext.getSchema().saveBridges(backupContext));
  }

  private interface DataWriter {
    void write(DataOutputStream out) throws IOException;
  }

  private void writeData(File file, DataWriter writer) throws IOException {
    S_BackupOutputStream out = new S_BackupOutputStream(configuration, file);
    try {
      DataOutputStream data = new DataOutputStream(out);
      // If the writer throws, neither flush nor sync runs; the stream is still closed.
      writer.write(data);
      // Flushed before sync, so the bytes buffered by the data stream are in the stream being
      // synced.
      data.flush();
      out.sync();
    } finally {
      out.close();
    }
  }

  /**
   * The serializer works on raw Comparable values, hence the unchecked call.
   */
  @SuppressWarnings("unchecked")
  private static void writeValue(DataOutputStream out, @Nullable Comparable value) throws IOException {
    OlapBuilderOfflineSerializer.getSerializerForNativeValue(value).write(out, value);
  }

  @Nullable
  private static Comparable readValue(DataInputStream in) throws IOException {
    return OlapBuilderOfflineSerializer.getSerializerForType(in.readByte()).read(in);
  }

  @Override
  public void saveIncrLoadSavePoints(M_BackupContext backupContext) {
    IncrLoadSavePoints savePoints = backupContext.getSchema().getIncrementalLoad();
    // Without incremental load no file is written. restoreIncrLoadSavePoints skips a missing file.
    if (savePoints == null) {
      return;
    }
    save(backupContext, "incr. load save points", () -> writeData(new File(backupContext.getSavePointsDir(), DATA_FILE), out -> {
      List<IncrLoadTableSavePoint> all = savePoints.getSavePoints();
      // Layout: the count, then each save point's table id and marker value.
      // restoreIncrLoadSavePoints reads them back in the same order.
      out.writeInt(all.size());
      for (IncrLoadTableSavePoint savePoint : all) {
        writeValue(out, savePoint.getTableId());
        writeValue(out, savePoint.getMarker().getValue());
      }
    }));
  }

  /**
   * The unresolved rows of facts (cube and measure group names) or of a many-to-many definition
   * (its name, twice).
   */
  private record UnresolvedRows(String name1, String name2, IncrLoadUnresolvedRows rows) {
  }

  /**
   * Per facts: its two names, the id of the data read, then each row with its partition (type and
   * value, none when the type is null) and its values.
   */
  private void writeUnresolvedRows(File file, List<UnresolvedRows> all) throws IOException {
    writeData(file, out -> {
      out.writeInt(all.size());
      for (UnresolvedRows unresolvedRows : all) {
        writeValue(out, unresolvedRows.name1());
        writeValue(out, unresolvedRows.name2());
        writeValue(out, unresolvedRows.rows().getTabularData().getId());
        List<IOlapBuilderTablePartitionKey> partitions = new ArrayList<>();
        List<Comparable[]> rows = new ArrayList<>();
        // The rows are gathered first because their count has to be written before them.
        unresolvedRows.rows().forEachRow((partition, values) -> {
          partitions.add(partition);
          rows.add(values);
        });
        out.writeInt(rows.size());
        for (int ii = 0; ii < rows.size(); ii++) {
          IOlapBuilderTablePartitionKey partition = partitions.get(ii);
          // A row without partition writes null for both type and value. readUnresolvedRows turns
          // a null type back into a null key.
          writeValue(out, partition != null ? partition.getType().name() : null);
          writeValue(out, partition != null ? partition.getStrValue() : null);
          // Each row carries its own length, so rows of different widths read back correctly.
          out.writeInt(rows.get(ii).length);
          for (Comparable value : rows.get(ii)) {
            writeValue(out, value);
          }
        }
      }
    });
  }

  @Override
  public void saveCubesUnresolvedRows(M_BackupContext backupContext) {
    List<UnresolvedRows> all = new ArrayList<>();
    backupContext.getSchema().getUnresolvedRowsManager().getCubesUnresolvedRows()
        .forEach((key, rows) -> all.add(new UnresolvedRows(key.getCubeName(), key.getFactsName(), rows)));
    // No file when there are no unresolved rows; the restore skips a missing file.
    if (!all.isEmpty()) {
      save(backupContext, "cubes unresolved rows", () -> writeUnresolvedRows(new File(backupContext.getCubesUnresolvedRowsDir(), UNRESOLVED_ROWS_FILE), all));
    }
  }

  @Override
  public void saveM2MsUnresolvedRows(M_BackupContext backupContext) {
    List<UnresolvedRows> all = new ArrayList<>();
    backupContext.getSchema().getUnresolvedRowsManager().getM2MsUnresolvedRows()
        .forEach((name, rows) -> all.add(new UnresolvedRows(name, name, rows)));
    if (!all.isEmpty()) {
      save(backupContext, "many-to-many unresolved rows", () -> writeUnresolvedRows(new File(backupContext.getM2MsUnresolvedRowsDir(), UNRESOLVED_ROWS_FILE), all));
    }
  }

  /**
   * A completed backup is marked valid then compacted; a failed one is cleaned up by the
   * housekeeper (keeping its error when useful).
   */
  @Override
  public void onBackupFinally(M_BackupContext backupContext, OlapSchema schema, String timestamp, boolean finalResult) {
    File dir = backupContext.getDir();
    // Success needs the load to succeed, the backup to have no error and no cancellation.
    boolean succeeded = finalResult && !backupContext.isOnError() && !backupContext.isCancelling();
    // an incremental load without data has removed its directory
    if (!dir.exists()) {
      return;
    }
    try {
      // A failed backup also gets its status, ERROR, so it is never taken as valid.
      writeStatus(dir, schema.getName(), backupContext.getMode(), succeeded ? STATUS_VALID : STATUS_ERROR);
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not save the status of the backup [" + backupContext.getInfoForError() + "]", ex);
      // If VALID cannot be written, the directory keeps its RUNNING status, which is never
      // restored, and the backup is treated as failed.
      if (succeeded) {
        backupContext.setOnError("could not save the status of the backup [" + backupContext.getInfoForError() + "]", ex);
        succeeded = false;
      }
    }
    OlapSchemaInformation information = schema.getInformation();
    if (information != null) {
      information.setBackupStatus(succeeded ? STATUS_VALID : STATUS_ERROR);
      information.setBackupError(backupContext.getBackupError());
    }
    if (succeeded) {
      OlapLoggers.BACKUP.info("[backup] backup completed [" + backupContext.getInfoForError() + "] [" + backupContext.getMode() + "] [" + timestamp + "]");
      // Compacting runs only after the VALID status is written.
      backupContext.compact(timestamp);
    } else {
      OlapLoggers.BACKUP.warn("[backup] backup failed [" + backupContext.getInfoForError() + "] [" + backupContext.getMode() + "] [" + timestamp + "]");
      backupContext.cleanupOnError(dir, backupContext.isCancelling());
    }
  }

  @Override
  public void backupScript(OlapSchema schema, String script) {
    File dir = schema.getBackupDir();
    // A schema without a backup directory has nowhere to keep its script.
    if (dir == null) {
      return;
    }
    try {
      S_BackupHelper.writeFile(new File(dir, SCRIPT_FILE), script);
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error("[backup] could not save the script of the schema [" + schema.getName() + "] in [" + dir.getAbsolutePath() + "]", ex);
    }
  }

  @Override
  public File getSchemaFactoryFileForRestore(String schemaName, String timeStamp) {
    File file = new File(getBackupDir(schemaName, timeStamp), SCHEMA_FILE);
    if (!file.exists()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "missing schema definition in the backup [" + schemaName + "] [" + timeStamp + "]");
    }
    return file;
  }

  /**
   * A full load restores the backup named by the timestamp (TIMESTAMP mode, or no mode and a
   * timestamp) or the latest valid one; the other loads restore from the backup of the schema
   * (drillToRestore).
   */
  @Override
  public M_RestoreContext onRestoreStarted(OlapBuilderContext context, @Nullable File drillToRestore, @Nullable S_RestoreMode restoreMode, S_BackupMode backupMode,
                                           @Nullable String backupTimestamp) throws IOException {
    OlapSchema schema = context.getSchema();
    File dir;
    if (drillToRestore == null) {
      // Any other restore mode ignores the given timestamp. TIMESTAMP mode without a timestamp
      // ends in the "no valid backup" error below.
      boolean timestampMode = restoreMode == S_RestoreMode.TIMESTAMP || (restoreMode == null && backupTimestamp != null);
      String timestamp = timestampMode ? backupTimestamp : getLatestValidBackup(schema.getName());
      if (timestamp == null) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "no valid backup to restore the schema [" + schema.getName() + "]");
      }
      dir = getBackupDir(schema.getName(), timestamp);
      // A backup named explicitly must also be VALID: RUNNING and ERROR backups are refused.
      if (!STATUS_VALID.equals(getStatus(readStatus(dir)))) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "no valid backup [" + timestamp + "] to restore the schema [" + schema.getName() + "]");
      }
    } else {
      // The schema's own backup is used as given, without checking its status.
      dir = drillToRestore;
    }
    if (!dir.isDirectory()) {
      throw new IOException("missing backup directory [" + dir.getAbsolutePath() + "]");
    }
    // Only the base facts partitions file is read here, not those of the activities.
    List<M_RestorePartition> partitions = new ArrayList<>(M_RestorePartitionManager.readPartitions(new File(dir, "facts")));
    OlapLoggers.BACKUP.info("[backup] restore started [" + schema.getName() + "] [" + backupMode + "] [" + dir.getAbsolutePath() + "] [partitions:" + partitions.size() + "]");
    return new M_RestoreContext(this, context, backupMode, dir, false, false, partitions);
  }

  private interface RestoreAction {
    void restore() throws IOException;
  }

  private static void restore(M_RestoreContext restoreContext, String what, RestoreAction action) {
    try {
      // Unlike saving, a restore failure stops the load: IOException becomes an IO_ERROR build
      // error, and runtime exceptions pass through.
      action.restore();
    } catch (IOException ex) {
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR,
          new Serializable[]{"could not restore the " + what + " of the schema [" + restoreContext.getSchemaName() + "] from [" + restoreContext.getDir().getAbsolutePath() + "]", ex});
    }
  }

  @Override
  public void restoreMany2Many(M_RestoreContext restoreContext) {
    restore(restoreContext, "many-to-many", () -> restoreContext.getSchema().restoreMany2Many(restoreContext));
  }

  @Override
  public void restoreBridges(M_RestoreContext restoreContext) {
    restore(restoreContext, "bridges", () -> restoreContext.getSchema().restoreBridges(restoreContext));
  }

  /**
   * Creates the partitions saved for the measure groups of the cubes (all the cubes of the schema
   * without cubes), whose content restoreFactsContent then reads; the partitions of the other
   * cubes are not restored.
   */
  @Override
  public void restoreFacts(M_RestoreContext restoreContext, @Nullable List<OlapRegularCube> cubes) {
    OlapBuilderContext context = restoreContext.getBuildContext();
    List<M_RestorePartition> restored = new ArrayList<>();
    for (OlapRegularCube cube : cubes != null ? cubes : restoreContext.getSchema().getCubes()) {
      String cubeName = cube.getName(OlapNameContext.DEFAULT_VALUES);
      for (OlapFactMeasureGroupBaseManager facts : cube.getCubeFactManager().getFactManagers()) {
        OlapBuilderFactContext factContext = null;
        // Every restoring partition is checked for every measure group, so the cost is their
        // product.
        for (M_RestorePartition partition : restoreContext.getRestoringPartitions()) {
          if (!cubeName.equals(partition.getCubeName()) || !facts.getFactsDefinition().getName().equals(partition.getMeasureGroupNameF())) {
            continue;
          }
          // A fact context is created once per measure group, and only for groups that have saved
          // partitions.
          if (factContext == null) {
            factContext = new OlapBuilderFactContext(context, null, facts.getMeasureGroupName());
            factContext.createClusterContext(facts);
          }
          facts.restorePartition(factContext, partition.getID(), partition.getNameForStats(), partition.getKeyInputType(), partition.getKeyValue());
          restored.add(partition);
        }
      }
    }
    // Partitions of cubes or measure groups not handled here are dropped, so only the partitions
    // created here remain in the restoring list.
    restoreContext.getRestoringPartitions().retainAll(restored);
  }

  /**
   * The nodes read the content of the partitions created by restoreFacts.
   */
  @Override
  public void restoreFactsContent(M_RestoreContext restoreContext) {
    OlapBuilderContext context = restoreContext.getBuildContext();
    S_BuildSchemaContextRef clusterContextRef = context.getClusterContextRef();
    // Without a cluster context no node is asked to read any facts.
    if (clusterContextRef != null) {
      context.getCluster().getEngine().restoreFacts(clusterContextRef);
    }
  }

  private interface DataReader {
    void read(DataInputStream in) throws IOException;
  }

  private void readData(File file, DataReader reader) throws IOException {
    S_BackupInputStream in = new S_BackupInputStream(configuration, file);
    try {
      reader.read(new DataInputStream(in));
      // The sync runs only after the reader has consumed everything. closeQuietly keeps a close
      // failure from hiding the result.
      in.sync();
    } finally {
      in.closeQuietly();
    }
  }

  @Nullable
  private static <T extends IOlapBuilderTabularDataDef> T lookup(Collection<T> tables, @Nullable Comparable id) {
    for (T table : tables) {
      // A null or unknown id matches no table and gives null.
      if (table.getId().equals(id)) {
        return table;
      }
    }
    return null;
  }

  @Override
  public void restoreIncrLoadSavePoints(M_RestoreContext restoreContext, List<IOlapBuilderDataTableDef> allTables) {
    IncrLoadSavePoints savePoints = restoreContext.getSchema().getIncrementalLoad();
    File file = new File(restoreContext.getSavePointsDir(), DATA_FILE);
    // Nothing is restored without incremental load or without a saved file.
    if (savePoints == null || !file.exists()) {
      return;
    }
    restore(restoreContext, "incr. load save points", () -> readData(file, in -> {
      int count = in.readInt();
      for (int ii = 0; ii < count; ii++) {
        IOlapBuilderDataTableDef table = lookup(allTables, readValue(in));
        Comparable marker = readValue(in);
        // A save point whose table the schema no longer has is still read, which keeps the stream
        // in step, and then dropped.
        if (table != null) {
          savePoints.restoreSavePoint(table, marker);
        }
      }
    }));
  }

  private interface UnresolvedRowsTarget {
    void restore(String name1, String name2, IOlapBuilderTabularDataDef tabularData, List<Object[]> rows);
  }

  private void readUnresolvedRows(M_RestoreContext restoreContext, File file, Collection<IOlapBuilderDataTableDef> factsTables, UnresolvedRowsTarget target) {
    if (!file.exists()) {
      return;
    }
    restore(restoreContext, "unresolved rows", () -> readData(file, in -> {
      int count = in.readInt();
      for (int ii = 0; ii < count; ii++) {
        // Names were written as strings, so they read back as strings.
        String name1 = (String) readValue(in);
        String name2 = (String) readValue(in);
        IOlapBuilderDataTableDef table = lookup(factsTables, readValue(in));
        List<Object[]> rows = new ArrayList<>();
        int rowCount = in.readInt();
        for (int rr = 0; rr < rowCount; rr++) {
          String type = (String) readValue(in);
          String value = (String) readValue(in);
          Comparable[] values = new Comparable[in.readInt()];
          for (int vv = 0; vv < values.length; vv++) {
            values[vv] = readValue(in);
          }
          // Each row is kept as a pair, key or null then values; addRows unpacks it by position.
          rows.add(new Object[]{type != null ? new OlapBuilderBackupTablePartitionKey(OlapBuilderInputType.valueOf(type), value) : null, values});
        }
        // the rows of data no longer read by the schema are dropped
        if (table != null) {
          target.restore(name1, name2, table, rows);
        }
      }
    }));
  }

  private static void addRows(IncrLoadUnresolvedRows unresolvedRows, List<Object[]> rows, int maxRowCount) {
    for (Object[] row : rows) {
      Comparable[] values = (Comparable[]) row[1];
      // Columns beyond the saved width read as null.
      unresolvedRows.addRow((IOlapBuilderTablePartitionKey) row[0], column -> column.getIndex() < values.length ? values[column.getIndex()] : null, maxRowCount);
    }
  }

  /**
   * Without manager, the rows go to the one of the schema.
   */
  @Override
  public void restoreCubesUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, Collection<IOlapBuilderDataTableDef> factsTables) {
    OlapUnresolvedRowsManager manager = rowsManager != null ? rowsManager : restoreContext.getSchema().getUnresolvedRowsManager();
    readUnresolvedRows(restoreContext, new File(restoreContext.getCubesUnresolvedRowsDir(), UNRESOLVED_ROWS_FILE), factsTables, (cubeName, factsName, tabularData, rows) -> {
      OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cubeName, factsName);
      IncrLoadUnresolvedRows unresolvedRows = new IncrLoadUnresolvedRows(key.getNameForLogging(), tabularData);
      // The manager's row limit applies to restored rows as it does to new ones.
      addRows(unresolvedRows, rows, manager.getMaxRowCount());
      manager.restoreCubesUnresolvedRows(key, unresolvedRows);
    });
  }

  @Override
  public void restoreM2MsUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, List<IOlapBuilderDataTableDef> factsTables) {
    OlapUnresolvedRowsManager manager = rowsManager != null ? rowsManager : restoreContext.getSchema().getUnresolvedRowsManager();
    readUnresolvedRows(restoreContext, new File(restoreContext.getM2MsDir(), UNRESOLVED_ROWS_FILE), factsTables, (m2mName, unused, tabularData, rows) -> {
      IncrLoadUnresolvedRowsM2Ms unresolvedRows = new IncrLoadUnresolvedRowsM2Ms(m2mName, tabularData);
      addRows(unresolvedRows, rows, manager.getMaxRowCount());
      manager.restoreM2MsUnresolvedRows(m2mName, unresolvedRows);
    });
  }

  /**
   * The activities of the backup of the schema, oldest first.
   */
  @Override
  public File[] restoreActivities(OlapSchema schema) {
    File dir = schema.getBackupDir();
    if (dir == null) {
      return new File[0];
    }
    // Same filter and order as the backups: oldest first, and directories being deleted are
    // skipped.
    return listTimestampDirs(new File(dir, "activities")).toArray(new File[0]);
  }
}
