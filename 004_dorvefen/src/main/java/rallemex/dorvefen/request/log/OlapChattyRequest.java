/*
 * Enumerates three request names; the enum carries no other data or behaviour.
 */
package rallemex.dorvefen.request.log;

public enum OlapChattyRequest {
    getDiscussionsUpdate,
    loadMonitoringSchema,
    schemaLastUpdate
}
