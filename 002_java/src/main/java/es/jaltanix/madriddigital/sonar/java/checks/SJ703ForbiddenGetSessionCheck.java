/*
 * Reports every method invocation named getSession, whatever its receiver or arguments. The issue
 * covers the whole invocation, and nested calls are visited too.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;

/**
 * [SJ703] No se permite el uso del método getSession().
 */
@Rule(key = "SJ703", name = "No se permite el uso del método getSession()",
        description = "No se permite el uso del método getSession().")
public class SJ703ForbiddenGetSessionCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ703ForbiddenGetSessionCheck.class);

    protected static final String RULE_KEY = "SJ703";

    protected JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitMethodInvocation(MethodInvocationTree tree) {
        // Matched by name only, whatever the receiver and the arguments.
        if ("getSession".equals(ExpressionUtils.methodName(tree).name())) {
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Invocación de getSession()");
            // The issue spans the full invocation tree, receiver included.
            context.reportIssue(this, tree, RULE_KEY + ": No está permitido el uso del método getSession().");
        }
        // Continuing the visit reports each getSession in a chain such as
        // a.getSession().getSession().
        super.visitMethodInvocation(tree);
    }
}
