/*
 * The choice between MANUAL and AUTO setup of non-empty behavior.
 */
package rallemex.dorvefen.cluster.shared.schema;

public enum S_NonEmptyBehaviorSetupMode {

    MANUAL, AUTO

}
