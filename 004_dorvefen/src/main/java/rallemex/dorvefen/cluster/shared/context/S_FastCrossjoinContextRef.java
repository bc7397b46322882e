/*
 * Wraps an OlapFastCrossjoinContext under a uid from a counter private to this class, so
 * fast-crossjoin refs are numbered 0, 1, 2 apart from other ref types. createObjectInitData pairs
 * this ref with the cluster ref of the context's statement. setUsingReverseIndexForNonEmpty
 * forwards directly to the wrapped context.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.concurrent.atomic.AtomicLong;

public class S_FastCrossjoinContextRef extends S_ContextRef {
    /**
     * getAndIncrement is atomic, so refs built at the same time on different threads still get
     * distinct uids.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong( 0 );

    // May be modified after creation, do not use except during context init data creation
    private final OlapFastCrossjoinContext m_fastCrossjoinContext;

    /**
     * Same object as m_fastCrossjoinContext, kept in a second field that serves only the
     * forwarding setter.
     */
    private final OlapFastCrossjoinContext context;

    public S_FastCrossjoinContextRef( OlapFastCrossjoinContext context ) {
        super( context.__debug(), NEXT_UID.getAndIncrement() );
        this.m_fastCrossjoinContext = context;
        this.context = context;
    }

    public S_FastCrossjoinContextInitData createObjectInitData() {
        OlapMdxStatementExecutionContext statementContext = m_fastCrossjoinContext.getStatementContext();
        return new S_FastCrossjoinContextInitData( statementContext.getClusterContextRef(), this );
    }

    public void setUsingReverseIndexForNonEmpty( Integer setIndex, OlapHierarchy hierarchy ) {
        context.setUsingReverseIndexForNonEmpty( setIndex, hierarchy );
    }
}
