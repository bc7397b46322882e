package rallemex.dorvefen.authentication.definition;

import rallemex.common.security.CdPasswordHash;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinition;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.Nullable;

/**
 * A user of the built-in authentication service: its roles (the first one is the default one),
 * tenant, locale, photo and password hash ("iterations:salt:hash", PBKDF2 with HMAC SHA-256,
 * Base64 salt and hash).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user")
public class OlapUserDefinition implements IOlapUserDefinition {

    /**
     * validatePassword recomputes hashes with this algorithm, so stored hashes must have been made
     * with it.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";

    /**
     * Without access rights (roles not licensed) every user gets this role.
     */
    private static final String COMMUNITY_ROLE = "administrator";

    @XmlAttribute(name = "uuid")
    @Nullable
    private String uuid;

    @XmlAttribute(name = "name")
    @Nullable
    private String name;

    @XmlAttribute(name = "tenant")
    @Nullable
    private String tenant;

    @XmlAttribute(name = "locale")
    @Nullable
    private String locale;

    @XmlElement(name = "password")
    @Nullable
    private String password;

    @XmlElement(name = "role")
    @Nullable
    private List<String> roles;

    @XmlElement(name = "photoContentType")
    @Nullable
    private String photoContentType;

    @XmlElement(name = "photo")
    @Nullable
    private byte[] photo;

    public OlapUserDefinition() {
    }

    /**
     * The roles list is copied, but the photo byte array is shared with the source.
     */
    public OlapUserDefinition(OlapUserDefinition other) {
        this.uuid = other.uuid;
        this.name = other.name;
        this.tenant = other.tenant;
        this.locale = other.locale;
        this.password = other.password;
        this.roles = other.roles != null ? new ArrayList<>(other.roles) : null;
        this.photoContentType = other.photoContentType;
        this.photo = other.photo;
    }

    /**
     * A copy without the password hash, for the user interfaces.
     */
    public OlapUserDefinition copyForUX() {
        final OlapUserDefinition copy = new OlapUserDefinition(this);
        // hasPassword() is then false, so sending this copy back unchanged keeps the stored hash
        // in copyToStore.
        copy.password = null;
        return copy;
    }

    /**
     * The definition to store for this one edited in a user interface: its password hashed, else
     * the hash of the stored definition (none for a new user); a new user gets its UUID.
     */
    public OlapUserDefinition copyToStore(@Nullable OlapUserDefinition stored) {
        final OlapUserDefinition copy = new OlapUserDefinition(this);
        // A plain password is hashed here. An absent or empty one keeps the stored hash. A new
        // user without a password gets none, and validatePassword then always returns false.
        if (hasPassword()) {
            copy.password = CdPasswordHash.encode(password);
        } else if (stored != null) {
            copy.password = stored.password;
        }
        // An empty UUID is treated like a missing one, so the user is handled as new.
        if (copy.uuid == null || copy.uuid.isEmpty()) {
            copy.uuid = UUID.randomUUID().toString();
        }
        return copy;
    }

    @Override
    @Nullable
    public String getUUID() {
        return uuid;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getTenant() {
        return tenant;
    }

    @Nullable
    public Locale getLocale() {
        // "en_US" and "en-US" give the same Locale. An absent or empty locale gives null.
        return locale != null && !locale.isEmpty() ? Locale.forLanguageTag(locale.replace('_', '-')) : null;
    }

    @Override
    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    @Override
    @Nullable
    public List<String> getRoles() {
        return roles;
    }

    /**
     * The roles of a user accepted by the service (never empty).
     */
    public List<String> getValidatedRoles() {
        return roles != null ? Collections.unmodifiableList(roles) : Collections.emptyList();
    }

    public void clearRolesForCommunity() {
        // A mutable list, so roles can still be added to it later.
        roles = new ArrayList<>(List.of(COMMUNITY_ROLE));
    }

    @Nullable
    public OlapPrincipalPhoto getUserPhoto() {
        // Both the content type and the bytes are needed. If either is missing, the user has no
        // photo.
        return photo != null && photoContentType != null ? new OlapPrincipalPhoto(photoContentType, photo) : null;
    }

    /**
     * null: the user has no photo anymore.
     */
    public void setUserPhoto(@Nullable OlapPrincipalPhoto userPhoto) {
        this.photoContentType = userPhoto != null ? userPhoto.getContentType() : null;
        this.photo = userPhoto != null ? userPhoto.getContent() : null;
    }

    /**
     * Hashes the password with the salt and iterations of the stored hash and compares.
     */
    public boolean validatePassword(String candidate) {
        if (password == null) {
            return false;
        }
        // For example, "10000:<salt>:<hash>" gives 10000 iterations. Any other number of parts is
        // rejected.
        final String[] parts = password.split(":");
        if (parts.length != 3) {
            return false;
        }
        try {
            final int iterations = Integer.parseInt(parts[0]);
            final Base64.Decoder b64 = Base64.getDecoder();
            final byte[] salt = b64.decode(parts[1]);
            final byte[] expected = b64.decode(parts[2]);
            // The key length comes from the stored hash: a 32-byte hash asks for 256 bits.
            final PBEKeySpec spec = new PBEKeySpec(candidate.toCharArray(), salt, iterations, expected.length * 8);
            final byte[] actual = SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
            // Clears the char copy of the candidate held by the spec.
            spec.clearPassword();
            // Constant-time comparison, so the time taken does not depend on where the bytes
            // differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OlapUserDefinition)) {
            return false;
        }
        final OlapUserDefinition that = (OlapUserDefinition) o;
        // The photo is compared by content. The hash code uses only uuid, name and tenant, a
        // subset of these fields, so equal definitions hash equal.
        return Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name) && Objects.equals(tenant, that.tenant)
            && Objects.equals(locale, that.locale) && Objects.equals(password, that.password) && Objects.equals(roles, that.roles)
            && Objects.equals(photoContentType, that.photoContentType) && java.util.Arrays.equals(photo, that.photo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, tenant);
    }

    @Override
    public String toString() {
        // Leaves out the password hash.
        return "user [" + name + "] " + roles;
    }
}
