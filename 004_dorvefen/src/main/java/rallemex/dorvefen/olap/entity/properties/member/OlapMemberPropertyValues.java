package rallemex.dorvefen.olap.entity.properties.member;


public class OlapMemberPropertyValues {
}
