/*
 * Flags every import whose dotted name contains the Axis1 package prefix, and reports the issue on
 * the import tree itself. scanFile stores the context and then walks the tree. visitImport reports
 * through that context, so scanFile must run first.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;

/**
 * Se prohibe la utilización de Axis1. Se debe utilizar Axis2.
 *
 */
public class SJ1008WSAxis2Check extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1008WSAxis2Check.class);
    private static final String USER_CHECK_MESSAGE = "SJ1008: Se prohibe el uso de la libreria Axis1, se debe usar Axis2.";
    /**
     * The trailing dot keeps Axis2 imports out: "org.apache.axis2.client.Options" does not contain
     * "org.apache.axis.", while "org.apache.axis.client.Call" does.
     */
    private static final String JAVA_AXIS1_PACKAGE = "org.apache.axis.";
    private JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitImport(ImportTree tree) {
        // Joins the imported identifiers with dots into one string for the substring test.
        String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
        if (importName.contains(JAVA_AXIS1_PACKAGE)) {
            LOGGER.debug("SJ1008: import of AXIS1 library detected:  {} ", importName);
            context.reportIssue(this, tree, USER_CHECK_MESSAGE);
        }
        super.visitImport(tree);
    }

}
