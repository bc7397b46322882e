package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * What identifies a result within a result cache (the MDX and the request options); subclasses
 * define equals and hashCode on them.
 */
public abstract class OlapResultStoreReferenceKey {
    public abstract String getMdx();

    public abstract int getMdxSize();

    /**
     * Estimated memory used by this key.
     */
    public abstract long sizeOf();

    public abstract OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache);

    /**
     * SHA-256 of the MDX (hex), identifying the MDX text in logs and result information.
     */
    public String getHash() {
        try {
            // A new digest per call, because MessageDigest is not thread-safe and a key may be
            // read by several threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(getMdx().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
