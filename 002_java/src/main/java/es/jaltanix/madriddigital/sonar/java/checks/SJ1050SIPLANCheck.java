/*
 * Reports every invocation of a method named "exec" found in the bodies of methods declared in
 * named classes. visitClass goes over a class's members and, for each method, checkMethod runs a
 * fresh inner visitor over that method, which reports matching calls through the outer check's
 * context. The name alone decides the match, with no check of the receiver or its type. visitClass
 * then calls the default traversal so that member classes are also reached.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * [SJ1050] El proyecto no debe realizar ninguna invocación que ejecute procesos, se critica el uso de "exec"
 */

public class SJ1050SIPLANCheck extends BaseTreeVisitor implements JavaFileScanner {

    /* -- Definiciones -- */
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1050SIPLANCheck.class);

    protected static final String RULE_KEY = "SJ1050";

    /**
     * Shared text for every issue this rule raises.
     */
    public static final String ISSUE_MESSAGE = RULE_KEY + " Invocacion no permitida.";

    /* -- Attributes -- */

    protected JavaFileScannerContext context;
    private boolean infoActiveRule = false;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        // Inicializa el contexto
        this.context = context;
        if (!infoActiveRule) {
            LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }

        scan(context.getTree());
    }

    /* -- Methods -- */
    @Override
    public void visitClass(ClassTree classTree) {
        // An anonymous class has no simple name, so its body is neither checked nor descended into
        // from here.
        if (classTree != null && classTree.simpleName() != null) {
            for (Tree member : classTree.members()) {
                if (member.is(Tree.Kind.METHOD)) {
                    MethodTree methodTree = (MethodTree) member;
                    checkMethod(methodTree);
                }
            }
            super.visitClass(classTree);
        }
    }

    /**
     * Check the methodTree passed as a parameter
     *
     * @param methodTree
     */
    private void checkMethod(MethodTree methodTree) {
        // Methods without a body are skipped because there is nothing to scan.
        if (!methodTree.symbol().isInterface() && methodTree.block() != null) {
            MethodInvocationVisitor methodInvocationVisitor = new MethodInvocationVisitor();
            methodTree.accept(methodInvocationVisitor);
        }
    }

    /**
     * Class to check if a method named "exec" is invoked.
     */
    private class MethodInvocationVisitor extends BaseTreeVisitor {
        @Override
        public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {
            // methodName yields the invoked identifier for plain and qualified calls alike, e.g.
            // "exec" for Runtime.getRuntime().exec("ls").
            String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();
            if (methodInvocationName.equals("exec")) {
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Invocación no permitida.");
                // The outer instance is passed as the reporting check, since this inner visitor is
                // not itself a scanner.
                context.reportIssue(SJ1050SIPLANCheck.this, methodInvocationTree, ISSUE_MESSAGE);
            }
            // Descending further finds calls nested in arguments, such as the inner call in
            // foo(p.exec(x)).
            super.visitMethodInvocation(methodInvocationTree);
        }
    }
}
