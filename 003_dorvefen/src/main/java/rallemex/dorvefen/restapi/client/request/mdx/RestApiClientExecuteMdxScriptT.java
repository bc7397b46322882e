/*
 * Builds a tenant request for the TidyExecuteMdxScript command, whose reply is parsed into its own
 * result class. As in the plain script request, each setter adds one named parameter and returns
 * this for chaining.
 */
package rallemex.dorvefen.restapi.client.request.mdx;

import rallemex.dorvefen.restapi.client.reply.mdx.RestApiClientMdxScriptResultT;
import rallemex.dorvefen.restapi.client.request.RestApiClientTenantRequest;

public class RestApiClientExecuteMdxScriptT extends RestApiClientTenantRequest<RestApiClientExecuteMdxScriptT, RestApiClientMdxScriptResultT> {
    @Override
    public String getCommandUrl() {
        return "/console/mdx/TidyExecuteMdxScript";
    }

    @Override
    public Class<RestApiClientMdxScriptResultT> getReplyClass() {
        return RestApiClientMdxScriptResultT.class;
    }

    /**
     * The json flag is sent as the text true or false.
     */
    public RestApiClientExecuteMdxScriptT setJson(boolean json) {
        return addParam("json", String.valueOf(json));
    }

    public RestApiClientExecuteMdxScriptT setSchemaName(String schemaName) {
        return addParam("schemaName", schemaName);
    }

    public RestApiClientExecuteMdxScriptT setScript(String script) {
        return addParam("script", "" + script);
    }
}
