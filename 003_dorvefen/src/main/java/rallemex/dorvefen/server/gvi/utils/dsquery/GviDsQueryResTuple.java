/*
 * Holds an ordered list of result members as one tuple of an axis. The single-member constructor
 * wraps that member in a one-element list. Member access goes straight to the list, so positions
 * are zero-based and an out-of-range position throws from List.get.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GviDsQueryResTuple implements IResTuple {
    private final List<IResMember> members;

    public GviDsQueryResTuple(IResMember member) {
        this(Collections.singletonList(member));
    }

    public GviDsQueryResTuple(List<IResMember> members) {
        this.members = members;
    }

    public boolean isMember() {
        return false;
    }

    @Override
    public int getMemberCount() {
        return this.members.size();
    }

    @Override
    public IResMember getMember(int pos) {
        return this.members.get(pos);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        int membersCount = this.members.size();
        for (int idx = 0; idx < membersCount; idx++) {
            IResMember member = this.members.get(idx);

            // A comma precedes every member after the first, because once a member is written the
            // buffer holds more than "(". Members A and B with null keys print as
            // (A<null>,B<null>).
            if (sb.length() > 1) {
                sb.append(",");
            }

            sb.append(member.getCaption(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES));
            sb.append("<").append(member.getKey()).append(">");
        }
        sb.append(")");

        return sb.toString();
    }
}
