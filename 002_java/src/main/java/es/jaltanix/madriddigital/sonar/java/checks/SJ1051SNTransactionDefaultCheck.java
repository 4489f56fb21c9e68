package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 *  [SJ1051] JAVA: No se deben modificar los valores por defecto de '@Transactional' (isolation, timeout)
 */

@Rule(key = "SJ1051", name = "No se deben modificar los valores por defecto de @Transactional",
        description = "No se deben modificar los valores por defecto de '@Transactional' (isolation, timeout).")
public class SJ1051SNTransactionDefaultCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1051SNTransactionDefaultCheck.class);

    protected static final String RULE_KEY = "SJ1051";

    protected JavaFileScannerContext context;

    private static final String VALORES_PROHIBIDOS = "(isolation|timeout)";

    private boolean infoActiveRule = false;


    @Override
    public void scanFile(JavaFileScannerContext context) {
        if (!infoActiveRule) {
            LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }

        // Inicializa el contexto
        this.context = context;
        scan(context.getTree());
    }

    /**
     * Comprueba las propiedades de la anotacion @Transactional declarada a nivel de clase.
     *
     * @param annotationTree anotacion a analizar
     */
    @Override
    public void visitAnnotation(AnnotationTree annotationTree) {

        /*
        1. Buscamos la existencia de la anotación @Transactional.
        2. Si existe, verificamos sus propiedades.
        3. Si existe alguna de las propiedades no permitidas, se lanza una nota en el reportIssue.
         */

        if (annotationTree != null) {

            // The annotation's parent is the modifiers list, and that list's parent is the
            // declaration, so only class-level annotations pass; interface or enum declarations do
            // not.
            if (annotationTree.parent().parent().is(Tree.Kind.CLASS)) {

                // Busqueda de la anotación por medio del ultimo token.
                String annotationLastToken = annotationTree.annotationType().lastToken().text();

                if (annotationLastToken.equals("Transactional")) {

                    // Ahora se obtiene la lista de sus PROPIEDADES si es que tiene alguna.
                    Arguments arguments = annotationTree.arguments();
                    String itemAnotation;
                    for (ExpressionTree item : arguments) {
                        // For a named argument such as timeout = 30, the first token is the
                        // property name "timeout".
                        itemAnotation = item.firstToken().text();

                        // Analisis de los items de la lista
                        if (item.firstToken().text().matches(VALORES_PROHIBIDOS)) {

                            // Si coincide con algunos de los valores prohibidos, se debe lanzar la nota en el reportIssue.
                            LOGGER.debug(RULE_KEY + ":  (REPORT ISSUE) No se puede modificar el valor por defecto de la propiedad \"" + itemAnotation + "\" en el fichero " + context.getInputFile().filename() + ", se procede a lanzar un reportIssue, dado que dicha anotacion no debe ser modificada.");
                            context.reportIssue(this, item, RULE_KEY + ": No se puede modificar el valor por defecto de la propiedad " + itemAnotation + ".");
                        }
                    }
                }
            }
            // Sub-annotations are visited only when the annotation is not null.
            super.visitAnnotation(annotationTree);
        }
    }
}
