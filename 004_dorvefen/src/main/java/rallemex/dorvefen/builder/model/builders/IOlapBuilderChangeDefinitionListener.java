package rallemex.dorvefen.builder.model.builders;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * Told of the entities added to a dimension while it is (re)built.
 */
public interface IOlapBuilderChangeDefinitionListener
{
    /**
     * One callback per entity added: hierarchy, level or member.
     */
    void onNewHierarchy( OlapHierarchy hierarchy );

    void onNewLevel( OlapLevel level );

    void onNewMember( OlapMember member );
}
