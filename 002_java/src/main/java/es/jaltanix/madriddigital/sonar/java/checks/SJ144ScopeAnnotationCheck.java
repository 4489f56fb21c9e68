/*
 * Reports each @Scope annotation on a class in a file whose package does not end in ".jsf".
 * scanFile resets the package flag and stores the context. visitPackage then sets the flag from
 * the dotted package name before any class is visited. visitClass reports every class annotation
 * whose type name ends in Scope, outside a jsf package.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * [SJ144] Los beans de Spring son singleton: solo los managed beans JSF (paquetes terminados en
 * ".jsf", revisados por SJ716) pueden llevar la anotación @Scope.
 */
@Rule(key = "SJ144", name = "Los beans de Spring deben ser singleton",
        description = "Los beans de Spring deben ser singleton: la anotación @Scope solo se permite en los managed beans JSF (paquetes terminados en .jsf).")
public class SJ144ScopeAnnotationCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ144ScopeAnnotationCheck.class);

    protected static final String RULE_KEY = "SJ144";

    /**
     * Applied with endsWith, as in SJ716.
     */
    private static final String JSF_PACKAGE_PATTERN = ".jsf";

    protected JavaFileScannerContext context;

    private boolean jsfPackage;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        jsfPackage = false;
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
        // endsWith on the full dotted name: org.app.jsf matches, while org.app.jsfbeans and
        // org.jsf.app do not.
        jsfPackage = PackageUtils.packageName(packageDeclarationTree, ".").endsWith(JSF_PACKAGE_PATTERN);
        super.visitPackage(packageDeclarationTree);
    }

    @Override
    public void visitClass(ClassTree tree) {
        for (AnnotationTree annotationTree : tree.modifiers().annotations()) {
            // Compared by the last token only, so @Scope and a fully qualified ...Scope both
            // match, whatever their import.
            if (!jsfPackage && "Scope".equals(annotationTree.annotationType().lastToken().text())) {
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Anotación @Scope fuera de un paquete jsf");
                context.reportIssue(this, annotationTree, RULE_KEY + ": Solo los managed beans JSF pueden modificar el ámbito singleton con @Scope.");
            }
        }
        // Continuing the visit reaches nested and anonymous classes, whose annotations are checked
        // with the same file-wide flag.
        super.visitClass(tree);
    }
}
