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
 * Clase que genera un aviso si se está usando la clase AtlasProcesoBatchBD: tener en cuenta el tamaño del batch
 * para evitar que el resultado de la consulta no devuelva un número grande de datos no controlado.
 */
public class SJ1025ADConsultasBatchCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1025ADConsultasBatchCheck.class);

    protected static final String RULE_KEY = "SJ1025";

    protected JavaFileScannerContext context;

    /**
     * To print info of the active rule.
     */
    private boolean infoActiveRule = false;

    // Imports:
    private static final String BATCH_IMPORT = "atlas.core.batch.AtlasProcesoBatchBD";

    @Override
    public void scanFile(JavaFileScannerContext context) {

        // Print info:
        if (!infoActiveRule) {
            // infoActiveRule is per instance, so this debug line is written once for each scanner
            // object, on its first file, not once per file.
            LOGGER.debug("SJ1025: --------> ### Active Rule & Scanning code... ###");
            this.infoActiveRule = true;
        }

        this.context = context;

        // Init the visitor
        this.scan(context.getTree());

    }

    @Override
    public void visitImport(ImportTree tree) {

        // The import is flattened to its dotted text, so a wildcard or static import that still
        // holds the class path is caught by the substring test below.
        String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());

        // contains rather than equals: any import whose dotted name includes the batch class path,
        // such as a nested member of it, also raises the issue.
        if (importName.contains(BATCH_IMPORT)) {
            LOGGER.debug("{}: (REPORT ISSUE) Encontrado import de batch ({}), tener en cuenta la posibilidad "
                    + "de obtenci\u00F3n de un n\u00FAmero grande de registros en consultas, "
                    + "activar el batch_size en caso de no estar activado.", RULE_KEY, importName);
            // The issue is placed on the import itself, one per matching import line, since no
            // later use of the class is tracked.
            context.reportIssue(this, tree,
                    "SJ1025: Encontrado import de batch(" + importName + "), "
                            + "tener en cuenta la posibilidad de obtenci\u00F3n de un n\u00FAmero grande de "
                            + "registros en consultas, activar el batch_size en caso de no estar activado.");
        }

        super.visitImport(tree);
    }

}
