/*
 * Marks a revision as bookmarked; its message is the bookmark text, and setupProperties writes it
 * under BOOKMARK, adding OPERATION_BY only when an author is set.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class CdVFileRevActionBookmark extends CdVFileRevAction {
    public CdVFileRevActionBookmark(@Nullable String messageBy, String message) {
        super(messageBy, message);
    }

    @Override
    public boolean isBookmark() {
        return true;
    }

    @Override
    public void setupProperties(Properties properties) {
        if (CdStringUtils.isNotEmpty(messageBy)) {
            properties.put(CdVFileRev.OPERATION_BY, messageBy);
        }
        properties.put(CdVFileRev.BOOKMARK, message);
    }
}
