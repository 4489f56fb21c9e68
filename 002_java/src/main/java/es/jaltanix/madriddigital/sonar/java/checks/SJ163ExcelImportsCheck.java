/*
 * Reports every import whose dotted name begins with one of the listed forbidden prefixes,
 * regardless of package. scanFile stores the context and walks the tree, and visitImport checks
 * each import on its own. visitClass only logs the class name and continues into the class body
 * when the class has a simple name.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;

public class SJ163ExcelImportsCheck extends BaseTreeVisitor implements JavaFileScanner {
    /* Constants representing rule key for this check. */
    protected static final String RULE_KEY = "SJ163";
        
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ163ExcelImportsCheck.class);
    
    /* Imports that are forbidden */
    private static final List<String> FORBIDDEN_IMPORTS = Arrays.asList(new String[] {
            "javax.jdo.",
            "jxl."});

    /* Issue message to report */
    private static final String ISSUE_MESSAGE = RULE_KEY
            + ": Para la gestión de documentos Excel se utilizará la librería Jakarta POI.";

    protected JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {

        // No per-file state besides the context, so nothing needs resetting between files.
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitClass(ClassTree tree) {

        // Classes without a simple name are neither logged nor descended into; imports are
        // unaffected because they sit outside class bodies.
        if (tree != null && tree.simpleName() != null) {

            LOGGER.debug("{} - Checking class:  {}", RULE_KEY, tree.simpleName());

            super.visitClass(tree);
        }

    }

    @Override
    public void visitImport(ImportTree tree) {

        if (tree != null) {
            
            boolean reportIssue = false;
            // Builds the dotted import name, for example "jxl.write.WritableWorkbook".
            String importName = ExpressionsHelper.concatenate((ExpressionTree)tree.qualifiedIdentifier());
            
            // For example "jxl.write.WritableWorkbook" starts with "jxl." and sets the flag, while
            // "jxlx.Foo" does not.
            for (String forbiddenImport : FORBIDDEN_IMPORTS) {
                if (importName.startsWith(forbiddenImport)) {
                    LOGGER.debug("{} - Class has forbidden import:  {}", RULE_KEY, forbiddenImport);
                    reportIssue = true;
                }
            }
            
            // The flag makes an import matching more than one prefix produce only one issue,
            // placed on the import statement.
            if (reportIssue) {
                LOGGER.debug("{} - Reporting issue...", RULE_KEY);
                context.reportIssue(this, tree, ISSUE_MESSAGE);
            }
            
            super.visitImport(tree);
        }
        
    }
    
    
   

}
