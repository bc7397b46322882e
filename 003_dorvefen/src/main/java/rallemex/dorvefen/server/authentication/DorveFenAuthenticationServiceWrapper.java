/*
 * Forwards every authentication-service call to a wrapped implementation supplied through
 * setService. The only thing it adds is an info log line for each successful authentication,
 * giving the user name, role and client IP address. The service field starts null, so setService
 * must be called before any other method, or each delegating call throws NullPointerException.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.http.OlapHttpUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class DorveFenAuthenticationServiceWrapper implements IOlapAuthenticationService {
    /**
     * The delegate that receives every call; it is null until setService assigns it.
     */
    private IOlapAuthenticationService service;

    @Override
    public void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        service.configure(configuration);
    }

    @Override
    public void clearExternalData(@Nullable String tenant) {
        service.clearExternalData(tenant);
    }

    @Override
    public void shutdownNow() {
        service.shutdownNow();
    }

    @Nullable
    @Override
    public String getLogoutRedirectUrl() {
        return service.getLogoutRedirectUrl();
    }

    @Override
    public boolean isUserDefinitionWithPassword() {
        return service.isUserDefinitionWithPassword();
    }

    @Override
    public boolean isUserNameCaseSensitive() {
        return service.isUserNameCaseSensitive();
    }

    @Override
    public int getPasswordMinLength() {
        return service.getPasswordMinLength();
    }

    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public boolean isEditable() {
        return service.isEditable();
    }

    @Override
    public int getRevisionNumber() {
        return service.getRevisionNumber();
    }

    @Nullable
    @Override
    public OlapPrincipalPhoto getUserPhoto(String user) {
        return service.getUserPhoto(user);
    }

    @Override
    public List<String> getUserNames() {
        return service.getUserNames();
    }

    @Override
    public List<OlapUserDefinition> getSortedUserDefinitions() {
        return service.getSortedUserDefinitions();
    }

    @Nullable
    @Override
    public OlapUserDefinition getUserDefinitionByUUID(String name) {
        return service.getUserDefinitionByUUID(name);
    }

    @Nullable
    @Override
    public OlapUserDefinition getUserDefinitionByName(String name) {
        return service.getUserDefinitionByName(name);
    }

    @Override
    public boolean isSameUser(OlapPrincipal principal, String userName) {
        return service.isSameUser(principal, userName);
    }

    @Override
    public boolean isNewOrUpdated(IOlapUserDefinition definition) {
        return service.isNewOrUpdated(definition);
    }

    @Override
    public void refresh(IOlapUserDefinitions userDefinitions) throws OlapAuthenticationServiceException {
        service.refresh(userDefinitions);
    }

    @Override
    public boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal) {
        return service.assertPrincipal(request, principal);
    }

    @Override
    public OlapPrincipal authenticate(IOlapProtocol protocol, HttpServletRequest request, boolean allowAnonymousLogon, @Nullable String userName, @Nullable String password, @Nullable String roleName) throws OlapPermissionsException {
        // The delegate's result is returned unchanged; a null result means no principal was
        // produced, and only non-null principals are logged.
        OlapPrincipal authUser = service.authenticate(protocol, request, allowAnonymousLogon, userName, password, roleName);
        if (authUser != null) {
            // The client address comes from OlapHttpUtils.getClientIpAddr for this request, so
            // each successful login is logged with its origin.
            OlapLoggers.AUTHENTICATION.info("[auth] user authenticated : " + authUser.getName() + " / " + authUser.getRoleName() + " / " + OlapHttpUtils.getClientIpAddr(request));
        }
        return authUser;
    }

    /**
     * Assigns the delegate that every other method forwards to; calling it again replaces the
     * implementation used for all later calls.
     */
    public void setService(IOlapAuthenticationService service) {
        this.service = service;
    }

    @Override
    public void logout(HttpSession session) {
        service.logout(session);
    }
}
