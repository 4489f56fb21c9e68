/*
 * Reports each call to gc() with no arguments on System or Runtime. The calls are matched by
 * resolved type, so Runtime.getRuntime().gc() is caught through its Runtime receiver. The visit
 * continues into arguments and chained calls.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.MethodMatchers;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;

/**
 * [SJ349] No se debe invocar al recolector de basura: System.gc() ni Runtime.getRuntime().gc().
 */
@Rule(key = "SJ349", name = "No se debe invocar al recolector de basura",
        description = "No se debe invocar al recolector de basura: System.gc() ni Runtime.getRuntime().gc().")
public class SJ349GarbageCollectorCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ349GarbageCollectorCheck.class);

    protected static final String RULE_KEY = "SJ349";

    /**
     * Matched semantically by owner type, name gc and an empty parameter list; a user method named
     * gc on another type is not matched.
     */
    private static final MethodMatchers GC_METHOD_MATCHERS = MethodMatchers.create()
            .ofTypes("java.lang.System", "java.lang.Runtime").names("gc").addWithoutParametersMatcher().build();

    protected JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitMethodInvocation(MethodInvocationTree tree) {
        // Relies on resolved symbols; a call whose owner type cannot be resolved does not match.
        if (GC_METHOD_MATCHERS.matches(tree)) {
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Llamada al recolector de basura");
            context.reportIssue(this, tree, RULE_KEY + ": No está permitido invocar al recolector de basura (System.gc() o Runtime.getRuntime().gc()).");
        }
        // Continuing the visit checks calls nested in the receiver or in the arguments.
        super.visitMethodInvocation(tree);
    }
}
