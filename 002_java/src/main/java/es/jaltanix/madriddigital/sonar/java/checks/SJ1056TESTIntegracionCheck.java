package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * [SJ1056] Los test de integración debe ejecutarse sobre base de datos real - SNTEST- Izquierda
 */
public class SJ1056TESTIntegracionCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1056TESTIntegracionCheck.class);

    protected static final String RULE_KEY = "SJ1056";

    protected JavaFileScannerContext context;

    private boolean infoActiveRule = false;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        if (!infoActiveRule) {
            LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }

        this.context = context;
        scan(context.getTree());
    }

    /**
     * 1.- se recorren las clases hasta encontrar un extends de la clase AbstractTransactionalJUnit4SpringContextTests
     * 2.- Cuando la hemos encontrado nos fijamos en la ruta del fichero donde se ha declarado.
     * Si la clase que extiende esta AbstractTransactionalJUnit4SpringContextTests no se encuentra en la ruta "src/test"
     * lanzamos el reportIssue.
     *
     * @param tree arbol de hijos a recorrer
     */
    @Override
    public void visitClass(ClassTree tree) {
        if ((tree != null)) {
            // Only the simple name of the direct superclass is compared; indirect subclasses or a
            // qualified name are matched by the last token alone.
            if (getExtend(tree).equals("AbstractTransactionalJUnit4SpringContextTests")) {
                // se normalizan los separadores para aceptar rutas de cualquier sistema
                if (!context.getInputFile().toString().replace('\\', '/').contains("src/test/java")) {
                    LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) El fichero de TEST {} no se encuentra en el directorio /src/test, reporting issue...", context.getInputFile().filename());
                    // The issue is placed on the class name, so anonymous classes with such a
                    // superclass would have a null location.
                    context.reportIssue(this, tree.simpleName(), RULE_KEY + ": El fichero de TEST no se encuentra en el directorio /src/test");
                }
            }
        }
        super.visitClass(tree);
    }

    private String getExtend(ClassTree tree) {
        TypeTree superClassTree = tree.superClass();
        if (superClassTree == null) {
            // An empty string lets equals be called safely when there is no extends clause.
            return "";
        }
        return superClassTree.lastToken().text();
    }
}
