/*
 * Declares an empty class with no fields, methods or behavior.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

public class StorageSample {
}
