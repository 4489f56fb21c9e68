/*
 * Flags manual thread creation in two forms. One is any new expression whose type name ends in
 * Thread. The other is any named class whose superclass name ends in Thread. Both visits continue
 * into children, so nested occurrences are found as well.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.NewClassTree;

/**
 * [SJ297] No se deben crear hilos manualmente: ni con new Thread(...) ni con clases que extiendan
 * de Thread.
 */
@Rule(key = "SJ297", name = "No se deben crear hilos manualmente",
        description = "No se deben crear hilos manualmente: ni con new Thread(...) ni con clases que extiendan de Thread.")
public class SJ297ThreadCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ297ThreadCheck.class);

    protected static final String RULE_KEY = "SJ297";

    private static final String THREAD = "Thread";

    protected JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitNewClass(NewClassTree tree) {
        // Compared by the last token of the type, so new java.lang.Thread(...) counts as well.
        if (THREAD.equals(tree.identifier().lastToken().text())) {
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Se crea un hilo con new Thread");
            context.reportIssue(this, tree, RULE_KEY + ": No está permitido crear hilos manualmente (new Thread).");
        }
        // Continuing the visit reaches an anonymous class body and any thread created inside the
        // arguments.
        super.visitNewClass(tree);
    }

    @Override
    public void visitClass(ClassTree tree) {
        // An anonymous new Thread() { } has a null simple name, so it is reported once by
        // visitNewClass and not again here.
        if (tree.simpleName() != null && tree.superClass() != null && THREAD.equals(tree.superClass().lastToken().text())) {
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La clase {} extiende de Thread", tree.simpleName().name());
            // The issue is placed on the class name, not on the whole class body.
            context.reportIssue(this, tree.simpleName(), RULE_KEY + ": No está permitido crear hilos manualmente (la clase extiende de Thread).");
        }
        super.visitClass(tree);
    }
}
