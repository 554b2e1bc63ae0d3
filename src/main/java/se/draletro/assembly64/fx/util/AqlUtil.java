/*
 * Builds query fragments of the form tag:value, with optional parentheses and double quotes around
 * them, and collapses the whitespace in a finished query. Callers choose the wrapping by passing a
 * set of directives to the three-argument aqlCommand, usually one of the two preset sets.
 */
package se.draletro.assembly64.fx.util;

import java.util.Collections;
import java.util.Set;

public class AqlUtil {

    public static final String SPACE = " ";
    public static final String COLON = ":";
    public static final String ESCAPED_DQ = "\"";

    public static final String AQL_OPEN = " (";
    public static final String AQL_CLOSE = ") ";
    public static final String AQL_AND = " & ";
    public static final String AQL_OR = " | ";

    public static String aqlCommand(String tag, String val) {
        return aqlCommand(tag, val, Collections.emptySet());
    }

    public static Set<AQL_DIRECTIVE> aqlDirectiveParanthesis() {
        return Set.of(AQL_DIRECTIVE.PARANTHESIS);
    }

    public static Set<AQL_DIRECTIVE> aqlDirectiveParanthesisAndDoubleQuotes() {
        return Set.of(AQL_DIRECTIVE.PARANTHESIS, AQL_DIRECTIVE.DOUBLEQUOTES);
    }

    /**
     * The directives set must not be null, because contains is called on it. For example, tag
     * "name", value "foo" and both directives give ` (name:"foo") `, which has a leading and a
     * trailing space from AQL_OPEN and AQL_CLOSE.
     */
    public static String aqlCommand(String tag, String val, Set<AQL_DIRECTIVE> directives) {
        StringBuilder builder = new StringBuilder();

        if(addParanthesis(directives))
            builder.append( AQL_OPEN );

        builder.append(tag);
        builder.append(COLON);

        if(addDoubleQuotes(directives))
            builder.append(ESCAPED_DQ);

        builder.append(val);

        if(addDoubleQuotes(directives))
            builder.append(ESCAPED_DQ);

        if(addParanthesis(directives))
            builder.append(AQL_CLOSE);

        return builder.toString();
    }

    private static boolean addParanthesis(Set<AQL_DIRECTIVE> directives) {
        return directives.contains(AQL_DIRECTIVE.PARANTHESIS);
    }

    private static boolean addDoubleQuotes(Set<AQL_DIRECTIVE> directives) {
        return directives.contains(AQL_DIRECTIVE.DOUBLEQUOTES);
    }

    /**
     * Every run of whitespace becomes a single space and then the ends are trimmed, so " (a:1)  &
     * (b:2) " becomes "(a:1) & (b:2)".
     */
    public static String aqlFormat(String aql) { return aql.replaceAll("\\s+", " ").trim(); }

    public enum AQL_DIRECTIVE {
        PARANTHESIS, DOUBLEQUOTES
    }
}
