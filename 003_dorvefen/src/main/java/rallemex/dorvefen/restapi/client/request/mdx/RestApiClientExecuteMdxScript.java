/*
 * Builds a tenant request that runs an MDX script on the server and replies with an MDX script
 * result. Each setter stores one named parameter through addParam and returns the request itself,
 * so calls can be chained.
 */
package rallemex.dorvefen.restapi.client.request.mdx;

import rallemex.dorvefen.restapi.client.reply.mdx.RestApiClientMdxScriptResult;
import rallemex.dorvefen.restapi.client.request.RestApiClientTenantRequest;

public class RestApiClientExecuteMdxScript extends RestApiClientTenantRequest<RestApiClientExecuteMdxScript, RestApiClientMdxScriptResult> {
    @Override
    public String getCommandUrl() {
        return "/console/mdx/ExecuteMdxScript";
    }

    @Override
    public Class<RestApiClientMdxScriptResult> getReplyClass() {
        return RestApiClientMdxScriptResult.class;
    }

    public RestApiClientExecuteMdxScript setSchemaName(String schemaName) {
        return addParam("schemaName", schemaName);
    }

    public RestApiClientExecuteMdxScript setScriptName(String scriptName) {
        return addParam("scriptName", scriptName);
    }

    /**
     * scriptOffset, cellCountMax and timeoutS are sent as decimal text, for example 30 becomes
     * "30", and debug as true or false.
     */
    public RestApiClientExecuteMdxScript setScriptOffset(int scriptOffset) {
        return addParam("scriptOffset", "" + scriptOffset);
    }

    public RestApiClientExecuteMdxScript setScript(String script) {
        return addParam("script", "" + script);
    }

    public RestApiClientExecuteMdxScript setCellCountMax(int cellCountMax) {
        return addParam("cellCountMax", "" + cellCountMax);
    }

    public RestApiClientExecuteMdxScript setTimeoutS(int timeoutS) {
        return addParam("timeoutS", "" + timeoutS);
    }

    public RestApiClientExecuteMdxScript setDebug(boolean debug) {
        return addParam("debug", "" + debug);
    }
}
