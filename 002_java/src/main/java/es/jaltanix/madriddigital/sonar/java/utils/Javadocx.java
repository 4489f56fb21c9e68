package es.jaltanix.madriddigital.sonar.java.utils;

import java.util.List;
import java.util.regex.Pattern;

import org.sonar.java.ast.visitors.PublicApiChecker;
import org.sonar.java.checks.helpers.Javadoc;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * The Javadoc helper of java-checks (a final class, so it is wrapped), plus the @author tag.
 */
public class Javadocx {

    /**
     * An @author tag followed by some text on the same line.
     */
    private static final Pattern AUTHOR_PATTERN = Pattern.compile("@author[ \\t]+[^\\s*]");

    private final Javadoc javadoc;
    private final String javadocText;

    public Javadocx(Tree tree) {
        javadoc = new Javadoc(tree);
        javadocText = PublicApiChecker.getApiJavadoc(tree);
    }

    public boolean noMainDescription() {
        return javadoc.noMainDescription();
    }

    public boolean noAuthor() {
        // No API Javadoc counts as no author. "@author x" matches; "@author" at the end of a line
        // does not, since a newline is not among [ \t].
        return javadocText == null || !AUTHOR_PATTERN.matcher(javadocText).find();
    }

    public boolean noReturnDescription() {
        return javadoc.noReturnDescription();
    }

    public List<String> undocumentedParameters() {
        return javadoc.undocumentedParameters();
    }

    public List<String> undocumentedThrownExceptions() {
        return javadoc.undocumentedThrownExceptions();
    }
}
