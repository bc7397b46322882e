package rallemex.dorvefen.olap.eval.select;

import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

/**
 * A compiled MDX statement as seen by the servers executing it (locks, result cache).
 */
public interface IExecuteStatementInstr {
    /**
     * The lock the statement needs on its schema.
     */
    DorveFenSchemaAccessLockMode getSchemaAccessLockMode();

    /**
     * Whether the result of the statement may be kept in (and read from) the result cache.
     */
    boolean isResultCacheEnabled();
}
