package rallemex.dorvefen.server.gvi.utils;

import rallemex.dorvefen.olap.entity.result.model.IResMember;

/**
 * A member of a result axis and its depth relative to the other members of its position.
 */
public interface MemberAccessor {

	IResMember getMember();

	int getRelativeDepth();
}
