/*
 * Reports each import whose qualified name contains one of a few cryptography or mail-encoding
 * package prefixes, placing the issue on the import statement. scanFile stores the context, then
 * walks the tree, and visitImport lower-cases each import name and compares it with the list.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;

/**
 * [SJ1048] Las operaciones con certificados digitales y/o criptográficas se deben hacer a través del Servicio de AFC de Atlas.
 */

public class SJ1048SICriptografiaCheck extends BaseTreeVisitor implements JavaFileScanner {

    /* -- Definiciones -- */
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1048SICriptografiaCheck.class);
    private static final String RULE_KEY = "SJ1048";

    /**
     * Entries match by substring containment after both sides are lower-cased, so "javax.crypto."
     * catches "javax.crypto.Cipher" as "javax.crypto.cipher", and any deeper subpackage as well.
     */
    private static final List<String> IMPORT_ENCRYPT_LIST = new ArrayList<>(Arrays.asList("java.security.", "javax.mail.internet.MimeUtility", "javax.crypto."));

    protected JavaFileScannerContext context;

    private boolean infoActiveRule = false;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        /*
        Visitamos el arbol sintactico del codigo en java indicado
		 */
        this.context = context;
        // The flag is per instance, so this debug line appears once per check object, not once per
        // file.
        if (!infoActiveRule) {
            LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }
        scan(context.getTree());
    }

    /**
     * Comprueba si existe encryp y/o certificados digitales en el fichero iterado.
     */
    @Override
    public void visitImport(ImportTree tree) {

        String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier()).toLowerCase();
        System.out.println(importName);

        for (String importItem : IMPORT_ENCRYPT_LIST) {
            if (importName.contains(importItem.toLowerCase())) {
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE line {}) Las operaciones con certificados digitales y/o criptograficas se deben hacer a traves del Servicio de AFC de Atlas.", tree.firstToken().line());
                context.reportIssue(this, tree, RULE_KEY + ": Las operaciones con certificados digitales y/o criptográficas se deben hacer a través del Servicio de AFC de Atlas.");
                // Stops at the first matching entry so one import never yields more than one
                // issue.
                break;
            }
        }
        // Keeps the default traversal going after the check.
        super.visitImport(tree);
    }

}
