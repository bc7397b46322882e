/*
 * Declares no methods, so implementing it adds only a type.
 */
package rallemex.dorvefen.builder.model.builders.bridge;

public interface OlapBridgeBuilder {
}
