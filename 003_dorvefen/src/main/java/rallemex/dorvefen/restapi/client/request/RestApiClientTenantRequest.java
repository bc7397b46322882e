package rallemex.dorvefen.restapi.client.request;

/**
 * A request running in a tenant (multi-tenant servers); its setters chain.
 */
public abstract class RestApiClientTenantRequest<SELF extends RestApiClientTenantRequest<SELF, R>, R> extends RestApiClientRequest<R> {

    @SuppressWarnings("unchecked")
    public SELF addParam(String name, String value) {
        // A repeated name replaces the earlier value but keeps its first position in the order.
        params.put(name, value);
        return (SELF) this;
    }

    public SELF setTenant(String tenant) {
        return addParam("tenant", tenant);
    }
}
