package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MDX completion: the name being typed at the cursor ([A].[B].[pre...) is completed with the
 * names the context knows after [A].[B], starting with the typed prefix (case ignored).
 */
public final class OlapCodeCompletion {

    private OlapCodeCompletion() {
    }

    public static List<OlapCodeCompletionSuggestion> getSuggestions(OlapRolePermissions permissions,
                                                                    OlapNameContext nameContext,
                                                                    int maxCount,
                                                                    OlapCodeCompletionContextInfo contextInfo,
                                                                    String mdx,
                                                                    int cursorPos) {
        int end = Math.max(0, Math.min(cursorPos, mdx.length()));
        int start = end;
        boolean inBrackets = false;
        // Scans up to the cursor to learn whether it sits inside an open bracket. Inside brackets,
        // ]] is an escaped ] and does not close the name.
        for (int ii = 0; ii < end; ii++) {
            char cc = mdx.charAt(ii);
            if (!inBrackets && cc == '[') {
                inBrackets = true;
            } else if (inBrackets && cc == ']') {
                if (ii + 1 < end && mdx.charAt(ii + 1) == ']') {
                    ii++;
                } else {
                    inBrackets = false;
                }
            }
        }
        // Walks back from the cursor over the token. Inside brackets any character is taken;
        // outside, only letters, digits, _, . and &. Going back, ] enters a bracketed name and [
        // leaves it. E.g. SELECT [Time].[Ye gives the token [Time].[Ye.
        while (start > 0) {
            char cc = mdx.charAt(start - 1);
            if (cc == ']') {
                inBrackets = true;
            } else if (cc == '[') {
                inBrackets = false;
            } else if (!inBrackets && !(Character.isLetterOrDigit(cc) || cc == '_' || cc == '.' || cc == '&')) {
                break;
            }
            start--;
        }
        List<String> path = splitNames(mdx.substring(start, end));
        // The last name is the prefix being typed and the rest is the path: [Time] and Ye.
        String prefix = path.isEmpty() ? "" : path.remove(path.size() - 1);

        List<OlapCodeCompletionSuggestion> suggestions = new ArrayList<>();
        // With nothing typed and nothing before, suggestions come only where the context allows an
        // empty token.
        if (prefix.isEmpty() && path.isEmpty() && !contextInfo.isEmptyToken()) {
            return suggestions;
        }
        List<OlapCodeCompletionSuggestion> candidates = new ArrayList<>();
        contextInfo.addCandidates(permissions, nameContext, path, candidates);
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        // Candidates keep their order. At most maxCount are returned, none when maxCount is 0 or
        // less.
        for (OlapCodeCompletionSuggestion candidate : candidates) {
            if (suggestions.size() >= maxCount) {
                break;
            }
            if (candidate.getCaption().toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                suggestions.add(candidate);
            }
        }
        return suggestions;
    }

    /**
     * [A].[B].Cc gives A, B, Cc (an unclosed last bracket gives the text typed so far).
     */
    private static List<String> splitNames(String token) {
        List<String> names = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inBrackets = false;
        for (int ii = 0; ii < token.length(); ii++) {
            char cc = token.charAt(ii);
            if (inBrackets) {
                if (cc == ']' && ii + 1 < token.length() && token.charAt(ii + 1) == ']') {
                    current.append(']');
                    ii++;
                } else if (cc == ']') {
                    inBrackets = false;
                } else {
                    current.append(cc);
                }
            } else if (cc == '[') {
                inBrackets = true;
            } else if (cc == '.') {
                names.add(current.toString());
                current.setLength(0);
            } else if (cc != '&') {
                current.append(cc);
            }
        }
        // Always adds the last name, so at least one name is returned, possibly empty.
        names.add(current.toString());
        return names;
    }
}
