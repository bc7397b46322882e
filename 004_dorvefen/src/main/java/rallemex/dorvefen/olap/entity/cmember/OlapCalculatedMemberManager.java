package rallemex.dorvefen.olap.entity.cmember;


public class OlapCalculatedMemberManager {
}
