package rallemex.dorvefen.olap.entity.cmember;

/**
 * The calculated members of a statement (WITH MEMBER).
 */
public class OlapSelectCalculatedMemberManager extends OlapCalculatedMemberManager {
}
