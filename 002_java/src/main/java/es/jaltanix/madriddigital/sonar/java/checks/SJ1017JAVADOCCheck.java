/*
 * Reports missing Javadoc on named classes, on named methods and constructors, and on class
 * fields. Each visit builds a Javadocx over the tree and asks it whether the main description,
 * author or return text is missing, and which parameters or thrown exceptions are undocumented.
 * Every positive answer becomes an issue. scanFile must store the context before scanning, since
 * every visit reports through it, and each visitor calls its super method so that nested members
 * are reached.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import es.jaltanix.madriddigital.sonar.java.utils.Javadocx;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Todo elemento debe estar documentado.
 * Los metodos deberan tener valores de entrada (Parametros), que deberan tambien estar documentados.
 * Las propiedades de clase deberan estar documentadas.
 * Los valores de retorno deberan estar documentados.
 * Las excepciones deberan estar documentadas.
 *
 */

public class SJ1017JAVADOCCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1017JAVADOCCheck.class);

    private JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {

        this.context = context;
        LOGGER.debug("SJ1017: Scanning file {}", context.getInputFile().filename());
        this.scan(context.getTree());
    }

    @Override
    public void visitClass(final ClassTree tree) {

        // A class symbol with an empty name is skipped, but the super call below still runs, so
        // the members of such a class are still checked.
        if (tree != null && !tree.symbol().name().equals("")) {
            final Symbol symbol = tree.symbol();
            // A fresh Javadocx is built per tree, and nothing about the comment is kept between
            // visits.
            final Javadocx javadoc = new Javadocx(tree);

            /* Descripcion General */
            if (javadoc.noMainDescription()) {

                LOGGER.debug("SJ1017: Class {} hasn't Javadoc main description, reporting issue...", symbol.name());
                context.reportIssue(this, tree.simpleName(),
                        "SJ1017: La clase debe estar documentantada con una descripcion general (JAVADOC)");
            }
            /* Author */
            if (javadoc.noAuthor()) {

                LOGGER.debug("SJ1017: Class {} hasn't Javadoc Author tag, reporting issue...", symbol.name());
                // Checked independently of the description test, so a class without any Javadoc
                // gets two issues.
                context.reportIssue(this, tree.simpleName(), "SJ1017: El Autor debe estar documentado (JAVADOC)");
            }
        }

        super.visitClass(tree);
    }

    @Override
    public void visitMethod(final MethodTree tree) {

        if (tree != null && !tree.symbol().name().contentEquals("")) {

            final Symbol symbol = tree.symbol();
            final Javadocx javadoc = new Javadocx(tree);
            /* Descripcion General */
            if (javadoc.noMainDescription()) {

                LOGGER.debug("SJ1017: Method {} hasn't Javadoc main description, reporting issue...", symbol.name());
                context.reportIssue(this, tree.simpleName(),
                        "SJ1017: El metodo debe estar documentantado con una descripcion general (JAVADOC)");
            }
            /* Return */
            if (!tree.is(Tree.Kind.CONSTRUCTOR) && javadoc.noReturnDescription()
                    && !tree.returnType().symbolType().isVoid()) {
                // Reached only for a non-constructor whose Javadoc lacks return text and whose
                // declared return type is not void. The constructor test comes first because a
                // constructor's returnType() is null, and the short-circuit keeps the type lookup
                // from running on it.
                LOGGER.debug("SJ1017: Method {} hasn't Javadoc return tag, reporting issue...", symbol.name());
                context.reportIssue(this, tree.simpleName(),
                        "SJ1017: La etiqueta Return debe estar documentantada (JAVADOC)");
            }
            /* Params */
            final List<String> undocumentedParameters = javadoc.undocumentedParameters();
            // Parameters and exceptions are reported on the whole method tree rather than its
            // name, with names joined by ", ": undocumented parameters a and b give "Los
            // Parametros: a, b deben ...". Constructors are checked here too.
            if (!undocumentedParameters.isEmpty()) {
                LOGGER.debug("SJ1017: Method {} has undocumented parameters: ( {} ), reporting issue...", symbol.name(),
                        undocumentedParameters.stream().collect(Collectors.joining(", ")));
                context.reportIssue(this, tree, "SJ1017: Los Parametros: "
                        + undocumentedParameters.stream().collect(Collectors.joining(", ")) + " deben estar documentados (JAVADOC)");
            }
            /* Thrown Exceptions */
            final List<String> undocumentedThrownExceptions = javadoc.undocumentedThrownExceptions();
            if (!undocumentedThrownExceptions.isEmpty()) {
                LOGGER.debug("SJ1017: Method {} has undocumented exceptions: ( {} ), reporting issue...", symbol.name(),
                        undocumentedThrownExceptions.stream().collect(Collectors.joining(", ")));
                context.reportIssue(this, tree, "SJ1017: Thrown Exception(s): "
                        + undocumentedThrownExceptions.stream().collect(Collectors.joining(", ")) + " deben estar documentados (JAVADOC)");
            }
        }
        super.visitMethod(tree);
    }

    @Override
    public void visitVariable(final VariableTree tree) {

        // Only variables whose parent is a class body are checked, so method parameters and local
        // variables are left out.
        if (tree != null && tree.parent().is(Tree.Kind.CLASS)) {

            final Symbol symbol = tree.symbol();
            final Javadocx javadoc = new Javadocx(tree);
            /* Descripcion General */
            if (javadoc.noMainDescription()) {
                LOGGER.debug("SJ1017: Property {} hasn't Javadoc main description, reporting issue...", symbol.name());
                // The field name goes into the message text as well as marking the issue's
                // location.
                context.reportIssue(this, tree.simpleName(), "SJ1017: Las Propiedades de Clases " + symbol.name()
                        + " deben estar documentados con una descripcion general (JAVADOC)");
            }
        }
        super.visitVariable(tree);
    }

}
