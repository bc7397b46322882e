package rallemex.dorvefen.cluster.shared.common;

import org.jetbrains.annotations.Nullable;

public interface S_MemberList {

    int getMemberCount();

    /**
     * Returns the index of the hierarchy the member belongs to, which is the value passed to
     * getHierName.
     */
    int getHierIdx( int memberIdx );

    /**
     * May be null when no level index applies to the member.
     */
    @Nullable
    Integer getLevelIdx( int memberIdx );

    @Nullable
    String getHierName( int hierIdx );

    /**
     * Get the raw index for a member
     *
     * @param memberIdx index of the member (from 0 to n)
     * @return raw index of the member
     */
    int getMemberIdx( int memberIdx );

    @Nullable
    String getMemberName( int memberIdx );

}
