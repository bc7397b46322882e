/*
 * Holds one selector that maps users, tenants or roles to a named MDX evaluation profile and is
 * filled from an XML "selector" element. The "for" attribute is a prefix plus a regular
 * expression, such as "role:admin.*". validate() must run first: it checks both attributes, picks
 * the kind from the prefix and compiles the rest as a pattern. isAccepting(principal) then picks
 * the principal's name, tenant name or role name by that kind and tests it against the whole
 * pattern.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "selector")
public class OlapEngineMdxEvalProfileSelector {

    @XmlAttribute(name = "profile", required = true)
    private String profileName;

    @XmlAttribute(name = "for", required = true)
    private String expression;

    /**
     * Set by validate() from the prefix of the expression. It stays null until then, so every
     * isForXxx() returns false before validation.
     */
    @XmlTransient
    private Kind exprKind;

    /**
     * Compiled from the text after the first colon. Null until validate() succeeds, which
     * isAccepting checks for.
     */
    @XmlTransient
    private Pattern exprPattern;

    //
    // ctors
    //

    public OlapEngineMdxEvalProfileSelector() {}

    /**
     * Builds a selector without validating it; validate() must still be called before isAccepting.
     */
    public OlapEngineMdxEvalProfileSelector(String profileName, String expression) {
        this.profileName = profileName;
        this.expression = expression;
    }

    //
    // public
    //

    public void validate() throws OlapConfigurationException {

        if (CdStringUtils.isEmpty(profileName)) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "mdxEvalConfiguration.selector.profile"
            );
        }

        if (CdStringUtils.isEmpty(expression)) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    "mdxEvalConfiguration.selector.for"
            );
        }

        // The prefix is case-sensitive, so "User:x" falls through to the error below. The kind is
        // stored before the pattern is compiled, so a bad pattern leaves exprKind set and
        // exprPattern null.
        if (expression.startsWith("user:")) {
            exprKind = Kind.USER;
        } else if (expression.startsWith("tenant:")) {
            exprKind = Kind.TENANT;
        } else if (expression.startsWith("role:")) {
            exprKind = Kind.ROLE;
        } else {// unexpected
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.GENERAL_ERROR,
                    "mdxEvalConfiguration (dorveFen.xml) : unexpected selector expression (" + expression + ")"
            );
        }
        try {
            // Only the first colon splits, so "user:a:b" gives the pattern "a:b".
            int pos = expression.indexOf(":");
            String expr = expression.substring(pos + 1);
            exprPattern = Pattern.compile(expr);
        } catch (RuntimeException ex) {
            throw new OlapConfigurationException(
                    OlapConfigurationErrorCode.GENERAL_ERROR,
                    "mdxEvalConfiguration (dorveFen.xml) : unexpected selector expression (" + expression + ")",
                    ex
            );
        }
    }

    //
    // getters
    //

    public String getProfileName() {
        return profileName;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isForUsers() {
        return exprKind == Kind.USER;
    }

    public boolean isForTenants() {
        return exprKind == Kind.TENANT;
    }

    public boolean isForRoles() {
        return exprKind == Kind.ROLE;
    }

    //
    // internal
    //

    public boolean isAccepting(OlapPrincipal principal) {
        if (exprPattern == null) {
            throw new RuntimeException("internal error: missing MDX evaluation profile selector regular expression");
        }
        // With "tenant:acme.*", a principal whose tenant is "acme-eu" matches, while a principal
        // with no tenant is rejected rather than failing.
        switch (exprKind) {
            case USER:
                return isAccepting(principal.getName());
            case TENANT: {
                OlapTenant tenant = principal.getTenant();
                return tenant != null && isAccepting(tenant.getName());
            }
            case ROLE:
                return isAccepting(principal.getRoleNameForMdxExecutionProfile());
            default:
                throw new RuntimeException("internal error: unexpected MDX evaluation profile selector kind");
        }
    }

    private boolean isAccepting(String input) {
        Matcher matcher = exprPattern.matcher(input);
        // matches() needs the whole input to match. So "role:admin" accepts "admin" but not
        // "sysadmin", while find() would accept both.
        boolean accepting = matcher.matches();
        return accepting;
    }

    //
    // inner classes
    //

    enum Kind {
        USER,
        TENANT,
        ROLE
    }

}
