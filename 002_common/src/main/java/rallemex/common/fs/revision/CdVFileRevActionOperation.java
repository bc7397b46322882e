/*
 * Records an operation on a revision; setupProperties writes its message under OPERATION and its
 * author under OPERATION_BY only when non-empty, matching the operation branch of
 * CdVFileRevAction.create.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class CdVFileRevActionOperation extends CdVFileRevAction {
    public CdVFileRevActionOperation(@Nullable String messageBy, String message) {
        super(messageBy, message);
    }

    @Override
    public boolean isOperation() {
        return true;
    }

    @Override
    public void setupProperties(Properties properties) {
        if (CdStringUtils.isNotEmpty(messageBy)) {
            properties.put(CdVFileRev.OPERATION_BY, messageBy);
        }
        properties.put(CdVFileRev.OPERATION, message);
    }
}
