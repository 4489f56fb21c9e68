/*
 * Checks test application-context classes that sit under a web test path. Each class whose simple
 * name starts with ApplicationContextPruebas must carry @Configuration and one of four context
 * annotations. It must also carry an @Import that names the matching production context class,
 * unless a web-services or REST context is used. scanFile records once per file whether the file's
 * URI path contains the test path, and visitClass reads that flag together with the stored
 * context. Annotations are matched by their last token only, and each missing element produces its
 * own issue.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.NewArrayTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Se debe revisar que las clases ApplicationContextPruebas* ubicadas en la ruta web/src/test
 * sean etiquetadas correctamente con @Configuration, una anotación de Contexto y @Import.
 */

public class SJ1009TESTConfigSpringCheck extends BaseTreeVisitor implements JavaFileScanner {

    /**
     * String.matches tests the whole name, so the name must start with the prefix and go on only
     * with letters, digits, underscores or hyphens: "ApplicationContextPruebasPedidos" matches and
     * "MyApplicationContextPruebas" does not.
     */
    protected static final String APP_CONTEXT_PRUEBAS_CLASS_NAMING_REGEXP = "^(ApplicationContextPruebas)[a-zA-Z0-9_-]*";

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1009TESTConfigSpringCheck.class);
    protected JavaFileScannerContext context;
    private static final String TEST_WEB_PATH = "web/src/test";

    private boolean testWebPath;

    @Override
    public void scanFile(final JavaFileScannerContext context) {

        this.context = context;
        // Computed once per file, so every class in a file shares the same verdict: a file under
        // ".../web/src/test/java/..." qualifies, and one under "src/main" does not.
        this.testWebPath = context.getInputFile().uri().getPath().toString().contains(TEST_WEB_PATH);

        scan(context.getTree());
    }

    @Override
    public void visitClass(final ClassTree classTree) {

        // The super call sits at the end of this block, so nested classes are only visited when
        // the file is under the test path.
        if (this.testWebPath && classTree != null && classTree.simpleName() != null) {

            final String className = classTree.simpleName().name();

            if (classTree.simpleName().name().matches(APP_CONTEXT_PRUEBAS_CLASS_NAMING_REGEXP)) {

                LOGGER.debug("SJ1009: ApplicationContextPruebas class found!: {}", className);

                final List<AnnotationTree> classAnnotationTreeList = classTree.modifiers().annotations();

                //Comprobaciones:
                boolean hasConfigurationAnnotation = false;
                boolean hasContexAnnotation = false;
                boolean hasImportAnnotation = false;
                boolean hasValidImportAttribute = false;
                // Stays true unless a web-services or REST context annotation is seen; with one of
                // those, a missing @Import is allowed.
                boolean isImportMandatory = true;

                //Import Atrribute Class Name que debería llevar el Application Context:
                final String validClassNameImport = className.replaceFirst("Pruebas", "") + ".class";

                //Recorremos todas las anotaciones de la Clase *Pruebas.java:
                for (final AnnotationTree classAnnotationTree : classAnnotationTreeList) {

                    // Takes the last token of the annotation type, so "@Configuration" and its
                    // fully qualified form both yield "Configuration".
                    final String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();

                    //Check Si tiene etiqueta Configuration
                    if (annotationLastToken.equals("Configuration")) {

                        hasConfigurationAnnotation = true;
                    }
                    // Con @HabilitarWebServicesTest o @HabilitarRestTest no es obligatoria la etiqueta Import
                    if (annotationLastToken.equals("HabilitarWebServicesTest") || annotationLastToken.equals("HabilitarRestTest")) {
                        isImportMandatory = false;
                    }
                    //Check Si tiene etiqueta de Contexto
                    if (annotationLastToken.equals("HabilitarWebTest") || annotationLastToken.equals("HabilitarWebServicesTest") || annotationLastToken.equals("HabilitarRestTest") || annotationLastToken.equals("HabilitarStandAloneTest")) {
                        // HabilitarWebServicesTest and HabilitarRestTest set this flag and also,
                        // above, lift the @Import requirement.
                        hasContexAnnotation = true;
                    }

                    //Check Si tiene etiqueta Import Y que el atributo contenga el nombre de clase que debería llevar
                    if (annotationLastToken.equals("Import")) {
                        hasImportAnnotation = true;

                        final Arguments arguments = classAnnotationTree.arguments();

                        for (final ExpressionTree argument : arguments) {

                            // Handles the array form @Import({A.class, B.class}); one matching
                            // element is enough.
                            if (argument.is(Tree.Kind.NEW_ARRAY)) {

                                final NewArrayTree newArrayTree = (NewArrayTree) argument;
                                final List<ExpressionTree> expressionTreesList = newArrayTree.initializers();
                                for (final ExpressionTree expressionTree : expressionTreesList) {

                                    if (expressionTree.is(Tree.Kind.MEMBER_SELECT)) {

                                        final String memberSelectExpressionTree = ExpressionsHelper.concatenate(expressionTree);
                                        // validClassNameImport drops the first "Pruebas" from the
                                        // class name and appends ".class". For
                                        // "ApplicationContextPruebasPedidos" the literal must read
                                        // "ApplicationContextPedidos.class"; a package-qualified
                                        // literal concatenates to a longer string and does not
                                        // match.
                                        if (memberSelectExpressionTree.equals(validClassNameImport)) {
                                            hasValidImportAttribute = true;
                                        }
                                    }
                                }
                            }
                            // Handles the single form @Import(A.class), whose argument type is
                            // named Class.
                            if (argument.symbolType().name().equals("Class")) {

                                final String memberSelectExpressionTree = ExpressionsHelper.concatenate(argument);
                                if (memberSelectExpressionTree.equals(validClassNameImport)) {
                                    hasValidImportAttribute = true;
                                }
                            }
                        }
                    }
                }

                //Report Issue x Configuration Annotation
                if (!hasConfigurationAnnotation) {

                    LOGGER.debug("SJ1009: Class hasn't @Configuration annotation, reporting issue...");
                    // Issues go on the class name token, so one class can collect up to three:
                    // missing @Configuration, missing context annotation and an @Import problem.
                    context.reportIssue(this, classTree.simpleName(), "SJ1009: La clase no tiene la anotación @Configuration");
                }

                //Report issue Contexto Annotation Detected
                if (!hasContexAnnotation) {

                    LOGGER.debug("SJ1009: Class hasn't @Contex annotation, reporting issue...");
                    context.reportIssue(this, classTree.simpleName(), "SJ1009: La clase no tiene la anotación de Contexto (@HabilitarWebTest, @HabilitarWebServicesTest, @HabilitarRestTest, @HabilitarStandAloneTest)");
                }
                //Report Issue x Import Annotation
                if ((!hasImportAnnotation && isImportMandatory)) {

                    // At most one of the two @Import issues fires. With @HabilitarRestTest and no
                    // @Import, neither fires. With an @Import whose literal does not match, the
                    // else branch reports even when @Import was optional.
                    LOGGER.debug("SJ1009: Class hasn't @Import annotation, reporting issue...");
                    context.reportIssue(this, classTree.simpleName(), "SJ1009: La clase no tiene la anotación @Import");

                } else if (!hasValidImportAttribute && hasImportAnnotation) {

                    LOGGER.debug("SJ1009: Class hasn't correct ClassName for @Import annotation, reporting issue...");
                    context.reportIssue(this, classTree.simpleName(), "SJ1009: No se ha asignado como atributo a la anotacion @Import el nombre de clase correcto (ApplicationContext[Modulo].class)");
                }

            }
            super.visitClass(classTree);
        }
    }

}
