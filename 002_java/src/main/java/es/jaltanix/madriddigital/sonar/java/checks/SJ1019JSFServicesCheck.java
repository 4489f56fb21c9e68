package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Una clase .JSF NO debe estar desarrollada como un servicio.
 *
 */
public class SJ1019JSFServicesCheck extends BaseTreeVisitor implements JavaFileScanner {

    protected static final String RULE_KEY = "SJ1019";

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1019JSFServicesCheck.class);

    private static final String JSF_VALIDATORS_PACKAGE_PATTERN = ".jsf";

    protected JavaFileScannerContext context;

    private boolean isJsfPackage;

    /**
     * Set per class by visitClass and read by visitVariable; visitClass puts back the outer class's
     * values after a nested or anonymous class, so they apply to the fields of the class being
     * visited.
     */
    boolean hasManagedBeanAnnotation;
    int contManagedProperty;

    @Override
    public void scanFile(final JavaFileScannerContext context) {

        // Reset because the check instance is reused across files and a file without a package
        // declaration never calls visitPackage.
        this.isJsfPackage = false;

        this.context = context;
        this.scan(context.getTree());
    }


    @Override
    public void visitPackage(final PackageDeclarationTree tree) {

        if (tree != null) {
            this.isJsfPackage = this.isJsfValidatorPackage(tree);
            super.visitPackage(tree);
        }
    }

    @Override
    public void visitVariable(final VariableTree tree) {

        final List<AnnotationTree> variableAnnotationTreeList = tree.modifiers().annotations();

        // Without @ManagedBean on the class nothing is counted, so only bean classes in a package
        // ending with ".jsf" are checked.
        if (this.hasManagedBeanAnnotation) {
            for (final AnnotationTree variableAnnotationTree : variableAnnotationTreeList) {

                final String annotationLastToken = variableAnnotationTree.annotationType().lastToken().text();
                LOGGER.debug("{}: variable annotationLastToken: {}", RULE_KEY, annotationLastToken.toLowerCase());

                //Llamada a metodos del servicio:
                if (annotationLastToken.toLowerCase().equals("managedproperty")) {
                    LOGGER.debug("{}: El contador estaba a : {}, reporting issue...", RULE_KEY, this.contManagedProperty);
                    // The first @ManagedProperty is allowed; every later one in the same class
                    // gets its own issue, e.g. three give two issues.
                    this.contManagedProperty++;

                    LOGGER.debug("{}: El contador ahora a pasado a : {}, reporting issue...", RULE_KEY, this.contManagedProperty);
                    if (this.contManagedProperty > 1) {
                        LOGGER.debug("{}: Se ha encontrado mas de una llamada a metodos de servicio desde una clase de bean: {}, reporting issue...", RULE_KEY, annotationLastToken);

                        //Issue Leyenda:
                        this.context.reportIssue(this, variableAnnotationTree, RULE_KEY + " : Se ha detectado mas de una llamada a metodos de servicio.");
                    }
                }
            }
        }
        super.visitVariable(tree);
    }


    @Override
    public void visitClass(final ClassTree classTree) {

        // Reset before any test so every class, nested ones included, starts with a zero count and
        // no bean flag; the outer class's values come back after it.
        final boolean outerHasManagedBeanAnnotation = this.hasManagedBeanAnnotation;
        final int outerContManagedProperty = this.contManagedProperty;
        this.hasManagedBeanAnnotation = false;
        this.contManagedProperty = 0;

        if (classTree != null && classTree.simpleName() != null) {

            if (this.isJsfPackage) {

                final String className = classTree.simpleName().name();
                LOGGER.debug("{}: checking class: {}", RULE_KEY, className);

                final List<AnnotationTree> classAnnotationTreeList = classTree.modifiers().annotations();

                //Recorremos todas las anotaciones de la Clase *JSF.java:
                for (final AnnotationTree classAnnotationTree : classAnnotationTreeList) {

                    final String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();
                    LOGGER.debug("{}: class annotationLastToken: {}", RULE_KEY, annotationLastToken.toLowerCase());
                    //Ante la anotación de @managedbean, se habilitan las reglas de escritura Jsf.
                    if (annotationLastToken.toLowerCase().equals("managedbean")) {
                        this.hasManagedBeanAnnotation = true;
                    }
                }
            }

        }
        super.visitClass(classTree);
        this.hasManagedBeanAnnotation = outerHasManagedBeanAnnotation;
        this.contManagedProperty = outerContManagedProperty;
    }

    private boolean isJsfValidatorPackage(final PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {

            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            // The package must end with ".jsf".
            if (packageName.endsWith(JSF_VALIDATORS_PACKAGE_PATTERN)) {
                LOGGER.debug("{}: is a jsf valid package: {}", RULE_KEY, packageName);
                return true;
            }
        }
        return false;
    }

}
