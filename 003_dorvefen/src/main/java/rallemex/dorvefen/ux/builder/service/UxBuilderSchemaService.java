package rallemex.dorvefen.ux.builder.service;

import rallemex.common.exception.CdError;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.revision.CdVFileRev;
import rallemex.common.fs.revision.CdVFileRevAction;
import rallemex.common.fs.revision.CdVFileRevActionBookmark;
import rallemex.common.fs.revision.CdVFileRevActionOperation;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.fs.revision.CdVFileRevManagerKind;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.directories.OlapEngineDirectoriesResolved;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.error.DorveFenServerExpectedErrorCode;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jakarta.xml.bind.JAXBException;

import org.jetbrains.annotations.Nullable;

/**
 * The schema definitions edited by the builder: the definition files deployed in the cubes
 * directory of the user's tenant. Every update is saved as a new revision of the file (its
 * revision number is the count of revisions); readers and writers of a definition are serialized
 * by a read-write lock per file.
 */
public class UxBuilderSchemaService {

    /**
     * Runs while the file lock is held; the lock is released once apply returns, so the schema
     * belongs to that call only.
     */
    @FunctionalInterface
    public interface SchemaAction<R> {
        R apply(UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException;
    }

    /**
     * One lock per absolute path, shared by every service instance; entries are never removed.
     */
    private static final Map<String, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<>();

    private final UxQueryContext context;

    public UxBuilderSchemaService(UxQueryContext context) {
        this.context = context;
    }

    private OlapEngineDirectoriesResolved directories() {
        return context.asRuntimeContext().getEngineDirectoriesResolved();
    }

    private OlapEngineSchemaDefFactoryHelper helper() {
        OlapEngineComponent engine = context.getOlapEngineComponent();
        return engine.getDeployedSchemaDefFactoryHelper(context.asRuntimeContext());
    }

    private CdVFileRevHelperConf revisionConfiguration() {
        OlapEngineDirectoriesResolved directories = directories();
        return new CdVFileRevHelperConf(CdVFileRevManagerKind.SCHEMA_CUBES, directories.getTmpDirectory(), directories.getCubesDirectory());
    }

    private static ReentrantReadWriteLock lockOf(File file) {
        // Keyed by the absolute path, so every File naming the definition the same way gets the
        // same lock.
        return LOCKS.computeIfAbsent(file.getAbsolutePath(), path -> new ReentrantReadWriteLock());
    }

    // schema definitions

    public List<OlapSchemaFactoryInfo> getSchemaDefs() {
        List<OlapSchemaFactoryInfo> infos = new ArrayList<>();
        // Returns true for every info, so all of them are collected.
        helper().foreachSchemaFactoryInfo(info -> {
            infos.add(info);
            return true;
        });
        return infos;
    }

    /**
     * The definition file: the schemaFile (relative to the cubes directory) or else the deployed
     * definition of that schema name.
     */
    public File getSchemaFile(UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
        File file = null;
        // A non-empty schemaFile wins over schemaName; an empty one falls back to the name.
        if (schemaId.schemaFile != null && !schemaId.schemaFile.isEmpty()) {
            File cubes = directories().getCubesDirectory();
            File candidate = new File(cubes, schemaId.schemaFile);
            // the file must stay below the cubes directory
            if (candidate.getAbsoluteFile().toPath().normalize().startsWith(cubes.getAbsoluteFile().toPath().normalize())) {
                // A path leading outside leaves file null, reported below as not found like a
                // missing file.
                file = candidate;
            }
        } else if (schemaId.schemaName != null) {
            file = helper().getFactoryFile(schemaId.schemaName);
        }
        // A directory is also reported as not found.
        if (file == null || !file.isFile()) {
            throw new UxBuilderSchemaServiceException(CdError.create(DorveFenServerExpectedErrorCode.BUILDER_SCHEMA_DEF_NOT_FOUND, schemaId.asErrorInfo()));
        }
        return file;
    }

    public <R> R readSchema(UxSchemaId schemaId, SchemaAction<R> action) throws UxBuilderSchemaServiceException {
        // -1 skips the revision check.
        return readSchemaClone(schemaId, -1, action);
    }

    /**
     * Reads a fresh copy of the definition: the action may change it, nothing is saved.
     *
     * @param revNumber the revision the client works on; -1 for whatever the current one
     */
    public <R> R readSchemaClone(UxSchemaId schemaId, int revNumber, SchemaAction<R> action) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        // Readers run together; they wait only for a writer of the same file.
        Lock lock = lockOf(file).readLock();
        lock.lock();
        try {
            // Checked under the lock, so no save can come between the check and the read.
            int current = getRevNumber(file);
            assertRevNumber(schemaId, revNumber, current);
            // Parsed again from the file on each call: whatever the action changes is lost with
            // the object.
            UxBuilderSchema schema = new UxBuilderSchema(file, unmarshall(file));
            return action.apply(new UxBuilderSchemaLock(false, current), schema);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the action on the definition then saves it as a new revision.
     *
     * @param operation the text of the revision (e.g. "save cube [Sales]")
     */
    public <R> R updateSchema(UxSchemaId schemaId, int revNumber, String operation, SchemaAction<R> action) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            // A client working on an older revision gets an optimistic locking error instead of
            // overwriting a newer save.
            int current = getRevNumber(file);
            assertRevNumber(schemaId, revNumber, current);
            IOlapBuilderSchemaDefFactory factory = unmarshall(file);
            R result = action.apply(new UxBuilderSchemaLock(true, current), new UxBuilderSchema(file, factory));
            // Reached only when the action returns normally: an exception from it leaves the file
            // and its revisions unchanged.
            save(file, marshall(factory), new CdVFileRevActionOperation(context.getUserName(), operation));
            return result;
        } finally {
            lock.unlock();
        }
    }

    private static void assertRevNumber(UxSchemaId schemaId, int revNumber, int current) throws UxBuilderSchemaServiceException {
        // E.g. a client that read revision 3 while the file now has 4 revision zips is refused; -1
        // always passes.
        if (revNumber != -1 && revNumber != current) {
            throw new UxBuilderSchemaServiceException(CdError.create(DorveFenServerExpectedErrorCode.BUILDER_OPTIMISTIC_LOCKING, schemaId.asErrorInfo()));
        }
    }

    public File createSchemaDef(String schemaName, @Nullable String group, @Nullable String description) throws UxBuilderSchemaServiceException {
        // A name that already has a deployed definition is refused as an unexpected parameter
        // value.
        if (helper().getFactoryFile(schemaName) != null) {
            throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "schemaName", schemaName));
        }
        File file = newSchemaFile(schemaName);
        OlapBuilderSchemaDefFactory factory = new OlapBuilderSchemaDefFactory(new OlapBuilderSchema(schemaName, description, group, false, false));
        // Saved like any update, so the new file also gets a first revision.
        save(file, marshall(factory), new CdVFileRevActionOperation(context.getUserName(), "create"));
        return file;
    }

    public File duplicateSchemaDef(UxSchemaId schemaId, String newSchemaName) throws UxBuilderSchemaServiceException {
        if (helper().getFactoryFile(newSchemaName) != null) {
            throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "newSchemaName", newSchemaName));
        }
        // The source is read under its read lock only; the rename is made on the fresh copy, so
        // the source file stays unchanged.
        return readSchema(schemaId, (lock, schema) -> {
            schema.getSchema(lock).name_(newSchemaName);
            File file = newSchemaFile(newSchemaName);
            save(file, marshall(schema.getFactory(lock)), new CdVFileRevActionOperation(context.getUserName(), "duplicate of [" + schema.getName() + "]"));
            return file;
        });
    }

    /**
     * The file is removed; its revisions are kept (it can be restored from them).
     */
    public void deleteSchemaDef(UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            // A delete returning false is reported as an I/O error on that file.
            if (!directories().getVfs().delete(file)) {
                throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.FILE_IO_ERROR, file.getName()));
            }
        } finally {
            lock.unlock();
        }
    }

    private File newSchemaFile(String schemaName) {
        // The file name comes from the schema name through toFileName, plus the definition
        // extension.
        return new File(directories().getCubesDirectory(), CdVFileSystem.toFileName(schemaName) + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
    }

    // XML content

    public String getSchemaDefXml(UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).readLock();
        lock.lock();
        try {
            // The raw text, not parsed: a definition that no longer parses can still be read this
            // way.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_IO_ERROR, file.getName()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * The XML must be a valid definition; it replaces the file as a new revision.
     */
    public void saveSchemaDefXml(UxSchemaId schemaId, int revNumber, String xml) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            // Checked before the content: a stale client gets the locking error even with valid
            // XML.
            assertRevNumber(schemaId, revNumber, getRevNumber(file));
            // Invalid XML throws here, before anything is written.
            assertValidXml(xml);
            save(file, xml, new CdVFileRevActionOperation(context.getUserName(), "save XML"));
        } finally {
            lock.unlock();
        }
    }

    private void assertValidXml(String xml) throws UxBuilderSchemaServiceException {
        try {
            // Parsed only to check it; runtime failures count as invalid too, and a null message
            // is reported as "null".
            OlapBuilderSchemaDefFactoryJaxbHelper.read(new java.io.StringReader(xml), persistentClasses());
        } catch (JAXBException | RuntimeException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(DorveFenServerExpectedErrorCode.BUILDER_SCHEMA_DEF_XML_INVALID, String.valueOf(ex.getMessage())));
        }
    }

    // revisions

    private static File revisionDirectory(File file) {
        // For a file cubes/f, the directory cubes/REV_FOLDER/f, one zip per revision.
        return new File(new File(file.getParentFile(), CdVFileSystem.REV_FOLDER), file.getName());
    }

    private static int getRevNumber(File file) {
        // The revision number is the count of zips; with no revision directory listFiles gives
        // null and the number is 0.
        File[] revisions = revisionDirectory(file).listFiles((dir, name) -> name.endsWith(".zip"));
        return revisions != null ? revisions.length : 0;
    }

    /**
     * The revisions of the definition, the latest first.
     */
    public List<CdVFileRev> getRevisions(UxSchemaId schemaId) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        return getRevisions(file);
    }

    public static List<CdVFileRev> getRevisions(File file) {
        List<CdVFileRev> revisions = new ArrayList<>();
        File[] zips = revisionDirectory(file).listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null) {
            return revisions;
        }
        // Latest first holds only while the revision zip names sort in the order they were saved.
        Arrays.sort(zips, Comparator.comparing(File::getName).reversed());
        for (File zip : zips) {
            // Actions are null when the zip has no actions entry or cannot be read.
            revisions.add(new CdVFileRev(file.getName(), zip, readActions(zip), null));
        }
        return revisions;
    }

    @Nullable
    private static List<CdVFileRevAction> readActions(File zip) {
        // A damaged zip is logged and listed with null actions instead of failing the whole list.
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(CdVFileSystem.ACTIONS_ENTRY);
            if (entry == null) {
                return null;
            }
            Properties properties = new Properties();
            try (InputStream in = zipFile.getInputStream(entry)) {
                properties.load(in);
            }
            return CdVFileRevAction.create(properties);
        } catch (IOException ex) {
            OlapLoggers.BUILDER.warn("[builder] could not read the revision [" + zip.getAbsolutePath() + "]", ex);
            return null;
        }
    }

    /**
     * The content (XML) of a revision, given by its file name.
     */
    public String getRevisionContent(UxSchemaId schemaId, String revFileName) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        // Only the last name part of revFileName is used, so it always names a file directly in
        // the revision directory.
        File zip = new File(revisionDirectory(file), new File(revFileName).getName());
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(CdVFileSystem.CONTENT_ENTRY);
            if (entry == null) {
                throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.FILE_NOT_FOUND, revFileName));
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            // A missing zip and a read failure are both reported as not found.
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_NOT_FOUND, revFileName));
        }
    }

    /**
     * The revision becomes the current content (itself a new revision).
     */
    public void restoreRevision(UxSchemaId schemaId, String revFileName) throws UxBuilderSchemaServiceException {
        // No revision number here: the restore replaces whatever revision is current.
        String xml = getRevisionContent(schemaId, revFileName);
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            // A revision that no longer parses is refused and the file kept as it is.
            assertValidXml(xml);
            save(file, xml, new CdVFileRevActionOperation(context.getUserName(), "restore [" + revFileName + "]"));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps the current content as a bookmarked revision.
     */
    public void bookmark(UxSchemaId schemaId, String message) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            String xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // A new revision with the same content, carrying the bookmark action.
            save(file, xml, new CdVFileRevActionBookmark(context.getUserName(), message));
        } catch (IOException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_IO_ERROR, file.getName()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a bookmark to an existing revision (its content is unchanged).
     */
    public void bookmarkRevision(UxSchemaId schemaId, String revFileName, String message) throws UxBuilderSchemaServiceException {
        File file = getSchemaFile(schemaId);
        // Only the last name part is used, as for the other revision files.
        File zip = new File(revisionDirectory(file), new File(revFileName).getName());
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        try {
            byte[] content;
            Properties properties = new Properties();
            // The zip is read and closed before being replaced below.
            try (ZipFile zipFile = new ZipFile(zip)) {
                ZipEntry contentEntry = zipFile.getEntry(CdVFileSystem.CONTENT_ENTRY);
                if (contentEntry == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.FILE_NOT_FOUND, revFileName));
                }
                try (InputStream in = zipFile.getInputStream(contentEntry)) {
                    content = in.readAllBytes();
                }
                ZipEntry actionsEntry = zipFile.getEntry(CdVFileSystem.ACTIONS_ENTRY);
                if (actionsEntry != null) {
                    try (InputStream in = zipFile.getInputStream(actionsEntry)) {
                        properties.load(in);
                    }
                }
            }
            // The bookmark's properties are set on top of those already in the revision; the
            // content bytes are copied as they are.
            new CdVFileRevActionBookmark(context.getUserName(), message).setupProperties(properties);
            // Written to a temporary file in the same directory then moved over the zip, so a
            // failure while writing leaves the old zip whole.
            File tmp = new File(zip.getParentFile(), CdVFileSystem.TMP_PREFIX + zip.getName());
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp.toPath()))) {
                out.putNextEntry(new ZipEntry(CdVFileSystem.CONTENT_ENTRY));
                out.write(content);
                out.closeEntry();
                out.putNextEntry(new ZipEntry(CdVFileSystem.ACTIONS_ENTRY));
                properties.store(out, null);
                out.closeEntry();
            }
            Files.move(tmp.toPath(), zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_IO_ERROR, revFileName));
        } finally {
            lock.unlock();
        }
    }

    // revision directories (the revisions of every definition file, deleted ones included)

    /**
     * The definition files having revisions, by file name (relative to the cubes directory).
     */
    public List<File> getRevisionDirectoryFiles() {
        List<File> files = new ArrayList<>();
        File cubes = directories().getCubesDirectory();
        // Only directories are listed; each name is that of a definition file, deleted ones
        // included.
        File[] revisions = new File(cubes, CdVFileSystem.REV_FOLDER).listFiles(File::isDirectory);
        if (revisions != null) {
            Arrays.sort(revisions, Comparator.comparing(File::getName));
            for (File revision : revisions) {
                // The file may not exist any more; its revisions still do.
                files.add(new File(cubes, revision.getName()));
            }
        }
        return files;
    }

    public File getRevisionDirectoryFile(String fileName) throws UxBuilderSchemaServiceException {
        // Only the last name part is used, so the file is always directly in the cubes directory.
        File file = new File(directories().getCubesDirectory(), new File(fileName).getName());
        // Accepted when it has a revision directory, even if the file itself was deleted.
        if (!revisionDirectory(file).isDirectory()) {
            throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.FILE_NOT_FOUND, fileName));
        }
        return file;
    }

    /**
     * The definition file gets the content of one of its revisions (e.g. to restore a deleted
     * definition).
     */
    public void restoreRevisionDirectory(String fileName, String revFileName) throws UxBuilderSchemaServiceException {
        File file = getRevisionDirectoryFile(fileName);
        File zip = new File(revisionDirectory(file), new File(revFileName).getName());
        Lock lock = lockOf(file).writeLock();
        lock.lock();
        // Opened after the lock is taken; a missing zip fails here as an I/O error on fileName.
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(CdVFileSystem.CONTENT_ENTRY);
            if (entry == null) {
                throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.FILE_NOT_FOUND, revFileName));
            }
            String xml;
            try (InputStream in = zipFile.getInputStream(entry)) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertValidXml(xml);
            // Recreates a deleted file; there is no revision check, the content simply becomes the
            // newest revision.
            save(file, xml, new CdVFileRevActionOperation(context.getUserName(), "restore [" + revFileName + "]"));
        } catch (IOException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_IO_ERROR, fileName));
        } finally {
            lock.unlock();
        }
    }

    /**
     * A deep copy of the definition (its XML read again): its entities can be added to the
     * definition, e.g. to duplicate one.
     */
    public UxBuilderSchema copyOf(UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
        // A round trip through XML, so the copy shares no object with the source.
        String xml = marshall(schema.getFactory(lock));
        try {
            // Read straight from the XML, so unlike unmarshall the references of the copy are not
            // solved.
            IOlapBuilderSchemaDefFactory copy = OlapBuilderSchemaDefFactoryJaxbHelper.read(new java.io.StringReader(xml), persistentClasses());
            return new UxBuilderSchema(schema.getFile(), copy);
        } catch (JAXBException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(DorveFenServerExpectedErrorCode.BUILDER_SCHEMA_DEF_XML_INVALID, schema.getFile().getName()));
        }
    }

    // XML

    private Class<?>[] persistentClasses() {
        return context.getOlapEngineComponent().getBuilderMetaInformationRepository().getPersistentClasses();
    }

    /**
     * The definition with its references (ids of tables, dimensions...) solved as the engine solves
     * them, e.g. the links of the facts to their dimensions. A definition being edited may hold
     * references that do not solve: they are left unsolved (ValidateSchemaDef reports them).
     */
    private IOlapBuilderSchemaDefFactory unmarshall(File file) throws UxBuilderSchemaServiceException {
        IOlapBuilderSchemaDefFactory factory;
        try {
            factory = helper().unmarshallXmlFactory(file);
        } catch (OlapBuilderErrorException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(DorveFenServerExpectedErrorCode.BUILDER_SCHEMA_DEF_XML_INVALID, file.getName()));
        }
        IOlapBuilderSchemaDef schemaDef = factory.getSchemaDefinition();
        OlapBuilderErrorManager errorManager = new OlapBuilderErrorManager(false);
        try {
            // A failure while solving is only logged at debug level; the factory is returned with
            // the references solved so far.
            OlapBuilderSchemaMain.solveReferences(errorManager, schemaDef, OlapBuilderSchemaMain.createReferenceSolver(errorManager, schemaDef));
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.debug("[builder] references of [" + file.getName() + "] not solved", ex);
        }
        return factory;
    }

    private String marshall(IOlapBuilderSchemaDefFactory factory) throws UxBuilderSchemaServiceException {
        try {
            StringWriter writer = new StringWriter();
            OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, factory, persistentClasses());
            return writer.toString();
        } catch (JAXBException ex) {
            // A write failure is an unexpected error, unlike read failures, which are reported as
            // invalid XML.
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.ERROR_UNEXPECTED, "schema definition XML : " + ex.getMessage()));
        }
    }

    private void save(File file, String xml, CdVFileRevAction action) throws UxBuilderSchemaServiceException {
        try {
            // Written as UTF-8, the charset every reader of the file and its revisions uses.
            directories().getVfs().saveOrUpdateWithRevision(revisionConfiguration(), file,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), action);
        } catch (IOException ex) {
            throw new UxBuilderSchemaServiceException(ex, CdError.create(UxErrorCode.FILE_IO_ERROR, file.getName()));
        }
    }
}
