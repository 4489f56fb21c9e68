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
 * <i>NO se permite importar las clases deprecadas CryptService/CryptServiceImp/CryptServiceImpl</i>
 */
public class SJ1006SICryptServiceDeprecadoCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = //
            LoggerFactory.getLogger(SJ1006SICryptServiceDeprecadoCheck.class);

    private static final String USER_CHECK_MESSAGE =
            "SJ1006: Se prohibe el uso de las clases CryptService/CryptServiceImp [Deprecadas].";

    private static final String JAVA_CRYPTSERVICE_PACKAGE ="CryptService";
    private static final String JAVA_CRYPTSERVICEIMPL_PACKAGE ="CryptServiceImpl";
    private static final String JAVA_CRYPTSERVICEIMP_PACKAGE ="CryptServiceImp";

    private JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitImport(ImportTree tree) {
        // The qualified identifier is joined back into dotted text, e.g. "a.b.CryptServiceImpl".
        String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());

        // This is a suffix match on the whole import, so it also catches names like
        // "MyCryptService" and any import whose last segment ends in CryptService. A wildcard
        // import ending in "*" never matches. Each suffix is tested separately.
        if (importName.endsWith(JAVA_CRYPTSERVICE_PACKAGE) 
        		||  importName.endsWith(JAVA_CRYPTSERVICEIMP_PACKAGE) 
        		|| importName.endsWith(JAVA_CRYPTSERVICEIMPL_PACKAGE)) {

            LOGGER.debug("SJ1006: import of deprecated class (CryptService/CryptServiceImpl):  {} ", importName);

            context.reportIssue(this, tree, USER_CHECK_MESSAGE);
        }
        super.visitImport(tree);
    }

}
