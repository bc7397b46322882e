package rallemex.dorvefen.gvi;

/**
 * A materialized data table answered to a GVI request: a table (success) or errors.
 */
public abstract class GviMaterializedDataTableResponse {
}
