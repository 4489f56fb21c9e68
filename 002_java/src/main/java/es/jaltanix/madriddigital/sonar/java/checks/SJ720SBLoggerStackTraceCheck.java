/*
 * Reports calls to any method named printStackTrace, with at most one issue per method. scanFile
 * stores the context and starts the walk. visitClass hands each method member of a class to
 * checkMethod. checkMethod runs a fresh MethodInvocationVisitor over that method and reports the
 * last matching invocation the visitor recorded. Nested classes are reached through
 * super.visitClass and checked the same way.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.Tree;

@Rule(key = "SJ720", name = "El método printStackTrace no está permitido",
        description = "El método printStackTrace no está permitido.")
public class SJ720SBLoggerStackTraceCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ720SBLoggerStackTraceCheck.class);

    /**
     * Assigned in scanFile before the scan starts; checkMethod reports through it.
     */
    protected JavaFileScannerContext context;

    /*
     * (non-Javadoc)
     *
     * @see org.sonar.plugins.java.api.JavaFileScanner#scanFile(
     * org.sonar.plugins.java.api.JavaFileScannerContext)
     */
    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.context = context;

        scan(context.getTree());
    }

    /**
     * Checks each method of the class.
     */
    @Override
    public void visitClass(final ClassTree classTree) {
        if ((classTree != null) && (classTree.simpleName() != null)) {

            final String className = classTree.simpleName().name();
            LOGGER.debug("SJ720: Visit class: {}", className);

            // Only direct members are examined here; methods of nested classes are handled when
            // super.visitClass reaches those classes.
            for (final Tree member : classTree.members()) {
                if (member.is(Tree.Kind.METHOD)) {
                    final MethodTree methodTree = (MethodTree) member;
                    final String methodName = methodTree.simpleName().name();
                    LOGGER.debug("SJ720: -----------  Visit method: {}", methodName);

                    checkMethod(methodTree);

                    LOGGER.debug("SJ720: -----------  Leave method: {}", methodName);
                }

            }

            super.visitClass(classTree);
        }
    }

    /**
     * Reports the last printStackTrace invocation found in the method body.
     */
    private void checkMethod(final MethodTree methodTree) {
        // Only methods with a body
        if ((!methodTree.symbol().isInterface()) && (methodTree.block() != null)) {
            // Look for printStackTrace invocations
            final MethodInvocationVisitor methodInvocationVisitor = new MethodInvocationVisitor();
            // Accepting on the whole method tree visits every invocation in its body, including
            // ones inside lambdas or anonymous classes declared there.
            methodTree.accept(methodInvocationVisitor);

            final boolean printStackTraceInvoked = methodInvocationVisitor.isCalledPrintStackTraceMethod;

            LOGGER.debug("SJ720: ------------------------------- method summary: ");
            LOGGER.debug("SJ720: ------------------------------------- printStackTrace is invoked? {}",
                    printStackTraceInvoked);

            // When a method calls printStackTrace several times, only the one recorded last is
            // reported; for e1.printStackTrace() followed by e2.printStackTrace(), the single
            // issue lands on the second call.
            if (printStackTraceInvoked) {
                context.reportIssue(this, methodInvocationVisitor.invokedMethod,
                        "SJ720: El método printStackTrace no está permitido.");
            }
        }
    }

    /**
     * A new instance is created for each method in checkMethod, so the flag and the recorded
     * invocation never carry over from one method to the next.
     */
    private class MethodInvocationVisitor extends BaseTreeVisitor {

        private boolean isCalledPrintStackTraceMethod = false;
        private MethodInvocationTree invokedMethod;

        @Override
        public void visitMethodInvocation(final MethodInvocationTree methodInvocationTree) {
            // Matching uses only the invoked name, so a printStackTrace declared on any type is
            // reported too, whatever its arguments.
            final String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();
            // The owning type name is used only in the debug log below.
            final String methodTypeName = ExpressionUtils.methodName(methodInvocationTree).symbol().type().name();

            if ("printStackTrace".equals(methodInvocationName)) {
                LOGGER.debug("SJ720: ------------------------------- invocation: {}.{}", methodTypeName,
                        methodInvocationName);
                isCalledPrintStackTraceMethod = true;
                // Each match overwrites the previous one, which is why checkMethod ends up with
                // the last invocation in visiting order.
                invokedMethod = methodInvocationTree;
            }

            // Descends into the receiver and the arguments so invocations nested inside this call
            // are also found; they are visited after this one, so a match there overwrites the
            // recorded invocation.
            super.visitMethodInvocation(methodInvocationTree);
        }
    }
}
