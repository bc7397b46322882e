package rallemex.dorvefen.olap.entity.member;


public abstract class OlapSchemaCalculatedMember extends OlapCalculatedMember {
}
