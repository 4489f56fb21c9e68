/*
 * Reports each @Table(name = "...") on a class whose table name
 * SJ300EntityIdentifierCheck.isTablaCatalogosGenerales accepts. The name is read from the string
 * literal, stripped of its quotes, and the issue is placed on that name = argument.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.LiteralTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * [SJ335] Las entidades no deben mapear las tablas de catálogos generales (la lista de
 * SJ300EntityIdentifierCheck).
 */
@Rule(key = "SJ335", name = "No se deben mapear las tablas de catálogos generales",
        description = "Las entidades no deben mapear con @Table las tablas de catálogos generales (DUAL, GAT, USU, CATA, SUCA, EXPE, SIS, TRAZ, DOMI...).")
public class SJ335ADCatalogosCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ335ADCatalogosCheck.class);

    protected static final String RULE_KEY = "SJ335";

    protected JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitClass(ClassTree tree) {
        for (AnnotationTree annotationTree : tree.modifiers().annotations()) {
            if ("Table".equals(annotationTree.annotationType().lastToken().text())) {
                // Only the name = "..." element of @Table is read.
                for (ExpressionTree argument : annotationTree.arguments()) {
                    // Requires an assignment whose first token is name and whose value is a plain
                    // string literal; a constant or a concatenation is not examined.
                    if (argument.is(Tree.Kind.ASSIGNMENT) && "name".equals(argument.firstToken().text())
                            && ((AssignmentExpressionTree) argument).expression().is(Tree.Kind.STRING_LITERAL)) {
                        String literal = ((LiteralTree) ((AssignmentExpressionTree) argument).expression()).value();
                        // Drops the surrounding quotes: the literal "DUAL" becomes DUAL.
                        String tableName = literal.substring(1, literal.length() - 1);
                        // The list of catalogue tables is kept only in SJ300EntityIdentifierCheck,
                        // so both rules share it.
                        if (SJ300EntityIdentifierCheck.isTablaCatalogosGenerales(tableName)) {
                            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La entidad mapea la tabla de catálogos generales {}", tableName);
                            context.reportIssue(this, argument, RULE_KEY + ": La entidad mapea la tabla de catálogos generales '" + tableName + "'.");
                        }
                    }
                }
            }
        }
        // Continuing the visit checks nested entity classes too.
        super.visitClass(tree);
    }
}
