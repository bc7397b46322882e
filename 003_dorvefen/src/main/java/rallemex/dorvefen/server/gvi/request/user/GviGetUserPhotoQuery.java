/*
 * Returns a named user's photo as a binary response. It walks from the query context to the
 * request context, then the session context, then the application context to reach the
 * authentication service. It declares no schema and no schema write. When the service has no photo
 * for the user, OlapPrincipalPhoto.BLANK is sent instead, so the response always carries a content
 * type and content bytes.
 */
package rallemex.dorvefen.server.gvi.request.user;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviPhotoResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;

import org.jetbrains.annotations.Nullable;

public class GviGetUserPhotoQuery extends GviQuery {

    private final String userName;

    public GviGetUserPhotoQuery(DataSourceParameters dsParameters, String uuid, String userName) {
        super(dsParameters, uuid);
        this.userName = userName;
    }

    /**
     * A null schema means the query is not bound to any schema; isSchemaWrite reports false to
     * match.
     */
    @Nullable
    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get User Photo";
    }

    @Override
    public GviResponse execute(GviQueryContext queryContext) {
        DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
        DorveFenServerApplicationContext applicationContext = sessionContext.getApplicationContext();

        IOlapAuthenticationService service = applicationContext.getAuthenticationService();
        OlapPrincipalPhoto photo = service.getUserPhoto(userName);

        // A user without a photo still gets a well-formed response built from the blank photo
        // instead of a null-content response.
        if (photo == null) {
            photo = OlapPrincipalPhoto.BLANK;
        }

        return new GviPhotoResponse(dsParameters, photo.getContentType(), photo.getContent());
    }
}
