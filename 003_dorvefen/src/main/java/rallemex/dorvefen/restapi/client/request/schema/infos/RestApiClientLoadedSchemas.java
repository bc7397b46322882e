package rallemex.dorvefen.restapi.client.request.schema.infos;

import rallemex.dorvefen.restapi.client.reply.table.RestApiClientTable;
import rallemex.dorvefen.restapi.client.request.RestApiClientTenantRequest;

/**
 * Lists the schemas loaded in the server.
 */
public class RestApiClientLoadedSchemas extends RestApiClientTenantRequest<RestApiClientLoadedSchemas, RestApiClientTable> {

    @Override
    public String getCommandUrl() {
        return "/console/admin/LoadedSchemas";
    }

    /**
     * Gson maps the payload onto this class, so its fields must mirror the table JSON the server
     * sends.
     */
    @Override
    public Class<RestApiClientTable> getReplyClass() {
        return RestApiClientTable.class;
    }
}
