package rallemex.dorvefen.olap.entity.properties;


public class OlapMemberPropertiesValues {
}
