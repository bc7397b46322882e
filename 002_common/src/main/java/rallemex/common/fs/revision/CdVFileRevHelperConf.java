package rallemex.common.fs.revision;

import java.io.File;

/**
 * Where the revisions of a kind of files are kept: the files live under the base directory, the
 * temporary files are written in the tmp directory.
 */
public class CdVFileRevHelperConf {

    private final CdVFileRevManagerKind kind;
    private final File tmpDirectory;
    private final File baseDirectory;

    /**
     * No checks: the directories are not required to exist here.
     */
    public CdVFileRevHelperConf(final CdVFileRevManagerKind kind, final File tmpDirectory, final File baseDirectory) {
        this.kind = kind;
        this.tmpDirectory = tmpDirectory;
        this.baseDirectory = baseDirectory;
    }

    public CdVFileRevManagerKind getKind() {
        return kind;
    }

    /**
     * saveOrUpdateWithRevision creates its temporary content file here.
     */
    public File getTmpDirectory() {
        return tmpDirectory;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }
}
