/*
 * Adds a one-time created flag to S_ObjectRef: create throws on a second call, and toString
 * appends " (created)" once the flag is set.
 */
package rallemex.dorvefen.cluster.shared.common;

public abstract class S_ContextRef extends S_ObjectRef {

    /**
     * volatile makes a set flag visible to other threads calling isCreated.
     */
    protected volatile boolean m_created = false;

    public S_ContextRef( final String __debug, final long uid ) {
        super( __debug, uid );
    }

    public void create() {
        if ( m_created ) {
            throw new RuntimeException( "internal error: duplicated create context [" + this + "]" );
        }
        m_created = true;
    }

    public boolean isCreated() {
        return m_created;
    }

    @Override
    public String toString() {
        return super.toString() + ( m_created ? " (created)" : "" );
    }
}
