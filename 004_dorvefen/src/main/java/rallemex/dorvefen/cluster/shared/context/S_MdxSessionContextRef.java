/*
 * Session-level ref whose uid comes from a counter private to this class and whose debug text
 * comes from the session; its init data carries nothing but the ref.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;

import java.util.concurrent.atomic.AtomicLong;

public class S_MdxSessionContextRef extends S_ContextRef {
    private static final AtomicLong NEXT_UID = new AtomicLong( 0 );

    public S_MdxSessionContextRef( OlapEngineSessionContext session ) {
        super( session.__debug(), NEXT_UID.getAndIncrement() );
    }

    public S_MdxSessionContextInitData createObjectInitData() {
        return new S_MdxSessionContextInitData( this );
    }

}
