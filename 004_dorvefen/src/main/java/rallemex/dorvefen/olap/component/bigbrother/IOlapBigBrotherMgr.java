package rallemex.dorvefen.olap.component.bigbrother;

import rallemex.dorvefen.olap.component.mdx.OlapMdxAuditManager;

/**
 * The monitoring (big brother) manager of the server, as known by the engine: once started with
 * its audit on, it listens to the MDX statements the engine executes.
 */
public interface IOlapBigBrotherMgr extends OlapMdxAuditManager.Listener {
}
