package rallemex.dorvefen.olap.entity.member;


public abstract class OlapCalculatedMember extends OlapMember {
}
