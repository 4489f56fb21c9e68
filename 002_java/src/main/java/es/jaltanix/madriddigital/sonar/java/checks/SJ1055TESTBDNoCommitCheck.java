package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * [SJ1055] JAVA: Tests de integración BBDD. En ningún Test con BBDD se permite commitear datos.
 */
public class SJ1055TESTBDNoCommitCheck extends BaseTreeVisitor implements JavaFileScanner {

    /**
     * Attributes
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1055TESTBDNoCommitCheck.class);
    protected static final String RULE_KEY = "SJ1055";
    protected JavaFileScannerContext context;
    private boolean infoActiveRule = false;

    /**
     * Flag para determinar si existe alguna anotación dentro de un método de tipo “@ActiveProfiles”, en donde tenga declarada
     * entre sus propiedades a “baseDatosEnReal”.
     */
    private static boolean hasActiveProfBaseDatosAnnotation;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        if (!infoActiveRule) {
            LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }
        // Clearing here stops a profile found in one file from causing reports in the next one.
        hasActiveProfBaseDatosAnnotation = false;
        this.context = context;
        scan(context.getTree());
    }

    /**
     * 1. Buscamos cualquier anotación declarada sobre un METHOD.
     * 2. Cuando se encuentra alguna anotación bajo un bloque de metodo, se verifica en primer lugar si esa anotación tiene
     * un propiedad "baseDatosEnReal" en caso afirmativo, se marca el flag "hasActiveProfBaseDatosAnnotation" para que así en otra iteración se verifique si en el codigo en algun momento existe la inclusión
     * de las palabras "commit" ya sea como anotacion o como metodo afectando a algún objeto.
     *
     * @param annotationTree anotacion a analizar
     */
    @Override
    public void visitAnnotation(AnnotationTree annotationTree) {

        // Cuando la anotación este declarada sobre un "METHOD"
        if (annotationTree.parent().parent().is(Tree.Kind.METHOD)) {
            String annotationLastToken = annotationTree.annotationType().lastToken().text();

            if (annotationLastToken.toUpperCase().equals("ACTIVEPROFILES")) { // Para le busqueda de la anotación ActiveProfiles

                // En este caso, verificamos si las propiedades contiene la palabra "baseDatosEnReal".
                Arguments arguments = annotationTree.arguments();
                for (ExpressionTree item : arguments) {
                    String ftkn = item.firstToken().text();
                    // This matches a profile whose first token contains the text in any case,
                    // including quoted string literals such as "baseDatosEnReal".
                    if (ftkn.toUpperCase().contains("BASEDATOSENREAL")) {
                        hasActiveProfBaseDatosAnnotation = true;
                    }
                }
            }

            // En cambio, ya sea que se requiera o no la determinación anterior, aplicamos este analisis por separado.
            if (annotationLastToken.toUpperCase().contains("COMMIT") && hasActiveProfBaseDatosAnnotation) {
                LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Está prohibido la realización de COMMIT en cualquier test unitario.");
                context.reportIssue(this, annotationTree, RULE_KEY + ": Está prohibido la realización de COMMIT en cualquier test unitario.");
            }
        }
        super.visitAnnotation(annotationTree);
    }

    @Override
    public void visitMethodInvocation(MethodInvocationTree tree) {

        /*
        3.  en caso de que el flag "hasActiveProfBaseDatosAnnotation" este en true, se verifica si se invoca algun
            metodo llamado "commit".
         */
        String methodInvocationName = ExpressionUtils.methodName(tree).name();
        // This uses the same order dependency: commit() calls visited before the profile
        // annotation are not reported, and the match is on the exact lowercase name.
        if (methodInvocationName.equals("commit") && hasActiveProfBaseDatosAnnotation) {
            LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Está prohibido la realización de COMMIT en cualquier test unitario.");
            context.reportIssue(this, tree, RULE_KEY + ": Está prohibido la realización de COMMIT en cualquier test unitario.");
        }

        super.visitMethodInvocation(tree);
    }
}
