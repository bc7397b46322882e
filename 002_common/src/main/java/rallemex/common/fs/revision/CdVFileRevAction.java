/*
 * Base type for the messages attached to a revision, with a factory that reads them from
 * properties. Subclasses identify themselves through isBookmark or isOperation, and
 * setupProperties writes them back, reversing what create reads.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public abstract class CdVFileRevAction {
    @Nullable
    protected final String messageBy;
    protected final String message;

    public CdVFileRevAction(@Nullable String messageBy, String message) {
        this.messageBy = messageBy;
        this.message = message;
    }

    public boolean isBookmark() {
        return false;
    }

    public boolean isOperation() {
        return false;
    }

    public abstract void setupProperties(Properties properties);

    @Nullable
    public static List<CdVFileRevAction> create(Properties properties) {
        List<CdVFileRevAction> actions = null;

        String operation = properties.getProperty(CdVFileRev.OPERATION);
        if (CdStringUtils.isNotEmpty(operation)) {
            if (actions == null) {
                actions = new ArrayList<>();
            }
            String operationBy = properties.getProperty(CdVFileRev.OPERATION_BY);
            actions.add(new CdVFileRevActionOperation(operationBy, operation));
        }

        String bookmark = properties.getProperty(CdVFileRev.BOOKMARK);
        if (CdStringUtils.isNotEmpty(bookmark)) {
            if (actions == null) {
                actions = new ArrayList<>();
            }

            // OPERATION_BY goes to only one action, the operation when there is one and otherwise
            // the bookmark, so writing both back stores the author once.
            if (CdStringUtils.isNotEmpty(operation)) {
                actions.add(new CdVFileRevActionBookmark(null, bookmark));
            } else {
                String operationBy = properties.getProperty(CdVFileRev.OPERATION_BY);
                actions.add(new CdVFileRevActionBookmark(operationBy, bookmark));
            }
        }

        return actions;
    }

    @Override
    public String toString() {
        return message;
    }
}
