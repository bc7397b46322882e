/*
 * Callback for the two container value types, JsonObject and JsonArray, during a walk over a value
 * tree.
 */
package rallemex.common.gvi.json;

/**
 * Json value visitor.
 */
public interface IJsonValueVisitor
{
    void visit(JsonObject jsonObjectValue);

    void visit(JsonArray jsonArrayValue);

}
