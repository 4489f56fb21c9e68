/*
 * Reports @Configuration annotations on classes as issues by walking the compilation unit as a
 * Sonar tree visitor. scanFile stores the context and starts the walk. visitPackage runs before
 * any class declaration is reached and sets the isInitPackage flag, which visitClass then reads to
 * skip ApplicationContex* classes. A class annotated with both Configuration and
 * HabilitarStandAloneTest is not reported. Nested classes are checked on their own through the
 * recursive visit.
 */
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

/**
 * SJ717: No está permitido el uso de @Configuration en una librería.
 */
public class SJ717SpringJarNoContextConfigurationCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ717SpringJarNoContextConfigurationCheck.class);

    /**
     * Set in scanFile before scanning starts; visitClass relies on it to report issues.
     */
    protected JavaFileScannerContext context;

    /**
     * Written by visitPackage and read by visitClass to decide whether ApplicationContex* classes
     * are excluded.
     */
    private boolean isInitPackage = false;

    /*
     * (non-Javadoc)
     *
     * @see
     * org.sonar.plugins.java.api.JavaFileScanner#scanFile(org.sonar.plugins.java.
     * api.JavaFileScannerContext)
     */
    @Override
    public void scanFile(final JavaFileScannerContext context) {
        // Must be stored before scan, because reportIssue in visitClass goes through this field.
        this.context = context;

        scan(context.getTree());
    }

    /**
     * Returns true when the package name ends with "init".
     */
    private boolean isInitPackage(final PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {
            // The name is joined with dots, so endsWith below tests the full dotted name; both
            // com.app.init and com.app.myinit end with init and count as init packages.
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ717: package name: {}", packageName);
            if (packageName.endsWith("init")) {
                LOGGER.debug("SJ717: is a INI package");
                return true;
            }
        }

        return false;
    }

    /**
     * Records whether the file belongs to an init package, for example:
     * <pre>
     * com.app.init
     * </pre>
     */
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            this.isInitPackage = isInitPackage(packageDeclarationTree);
            super.visitPackage(packageDeclarationTree);
        }
    }

    @Override
    public void visitClass(ClassTree classTree) {
        if ((classTree != null) && (classTree.simpleName() != null)) {

            if (isInitPackage) {
                // Las clases ApplicationContex* de un paquete init no se revisan
                if (classTree.simpleName().name().startsWith("ApplicationContex")) {
                    // Returning here also skips super.visitClass, so classes nested inside an
                    // excluded class are not checked either.
                    return;
                }
            }
            boolean hasHabilitarStandAloneTestAnnotation = false;
            AnnotationTree aTreeConfiguration = null;

            final String className = classTree.simpleName().name();
            LOGGER.debug("SJ717: checking class: {}", className);
            final List<AnnotationTree> classAnnotationTreeList = classTree.modifiers().annotations();
            // The whole list is read before deciding, so HabilitarStandAloneTest suppresses the
            // issue whether it comes before or after Configuration.
            for (final AnnotationTree classAnnotationTree : classAnnotationTreeList) {

                // Only the last token of the annotation type is compared, so a simple
                // Configuration and any qualified name ending in .Configuration match alike,
                // whatever package they come from.
                final String annotationLastToken =  classAnnotationTree.annotationType().lastToken().text();
                LOGGER.debug("SJ717: class annotationLastToken: {}", annotationLastToken);

                if (annotationLastToken.equals("Configuration")) {
                    // If Configuration appears more than once, the issue is placed on the last one
                    // found.
                    aTreeConfiguration = classAnnotationTree;
                }

                if (annotationLastToken.equals("HabilitarStandAloneTest")) {
                    hasHabilitarStandAloneTestAnnotation = true;
                }
            }

            if ((aTreeConfiguration != null) && !hasHabilitarStandAloneTestAnnotation) {
                LOGGER.debug("SJ717: @Configuration annotation found, reporting issue");
                this.context.reportIssue(this, aTreeConfiguration,
                        "SJ717: No está permitido el uso de @Configuration en una librería.");
            }

            // Continues into the class members so nested classes get their own visitClass call and
            // are judged by their own annotations.
            super.visitClass(classTree);
        }
    }
}
