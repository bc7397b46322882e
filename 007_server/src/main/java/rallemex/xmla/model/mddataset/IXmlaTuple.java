package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The members of one tuple; getMember addresses them by position.
 */
public interface IXmlaTuple {
    IXmlaMember getMember(int idx);

    List<? extends IXmlaMember> getMembers();
}
