/*
 * Common abstract base for the positive and negative infinity values.
 */
package rallemex.common.gvi.json;

public abstract class JsonInfinity extends JsonValue
{
    private static final long serialVersionUID = 6234035898433590622L;

}
