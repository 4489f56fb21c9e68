/*
 * Flags classes in services packages whose @Transactional annotation does not set both readOnly =
 * true and propagation = REQUIRED. scanFile clears state and starts the walk. visitPackage decides
 * whether the file is in a services package, and visitClass then reads each class-level
 * @Transactional annotation. It collects the two attributes and reports the class if either is
 * missing or has another value. Classes without the annotation, and types that are not plain
 * classes, are not reported.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

public class SJ154ADTransactionServiceCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ154ADTransactionServiceCheck.class);

    /* Default package pattern to services */
    private static final String SERVICE_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

    /* Flag to check if service package */
    private boolean servicePackage;
    
    /* Flag to check arguments in the annotation @Transactional */
    private boolean transactionalReadOnlyArgument;
    /**
     * True only when propagation is written with REQUIRED as its last token.
     */
    private boolean transactionalPropagationRequiredArgument;
    

    /**
     * Compiled once per instance on first use.
     */
    private Pattern servicePackagePattern;

    /**
     * Archivo en análisis.
     */
    protected JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.servicePackage = false;
        // Both flags are also reset for every @Transactional annotation, so values found on one
        // class do not carry over to later classes in the same file.
        this.transactionalReadOnlyArgument = false;
        this.transactionalPropagationRequiredArgument = false;

        // Lazy compile; the same Pattern serves every later file.
        if (servicePackagePattern == null) {
            servicePackagePattern = Pattern.compile(SERVICE_PACKAGE_PATTERN, Pattern.DOTALL);
        }        

        this.context = context;
        scan(context.getTree());
    }
    
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ154_1: packageName: {}", packageName);
            // matches() tests the full package name.
            if (servicePackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("SJ154_1: package is services");
                this.servicePackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }

    }

    
    @Override
    public void visitClass(ClassTree tree) {

        // When this flag is false, no annotation is checked but nested classes are still visited
        // through the super call.
        if (servicePackage == true) {
            
            // Check if is class
            if (tree.simpleName() != null && tree.is(Tree.Kind.CLASS)) {
                /* Exclude BaseServiceImpl */
                String className = tree.simpleName().name();
                LOGGER.debug("SJ154_1: className: {}", className);
                // BaseServiceImpl returns before super.visitClass, so its nested classes are
                // skipped as well.
                if ("BaseServiceImpl".equals(className)) 
                    return;

                /* Check annotations in the class */
                List<AnnotationTree> annotationTreeList = tree.modifiers().annotations();

                for (AnnotationTree annotationTree : annotationTreeList) {
                    // Only the last token of the annotation type is compared, so @Transactional
                    // matches with or without a package prefix.
                    if (annotationTree.annotationType().lastToken() != null) {
                        String annotationLastToken = annotationTree.annotationType().lastToken().text();

                        if ("Transactional".equals(annotationLastToken)) {
                            LOGGER.debug("SJ154_1: annotation in class:  @{}", annotationLastToken);
                            // Both flags are cleared per annotation; the reset in scanFile alone
                            // would let earlier results leak.
                            this.transactionalReadOnlyArgument = false;
                            this.transactionalPropagationRequiredArgument = false;
                                
                            Arguments arguments = annotationTree.arguments();
                            //Map recorre anotación
                            for (ExpressionTree argument : arguments) {
                                if (argument.is(Tree.Kind.ASSIGNMENT)) {
                                    //Check readOnly and propagation parameters
                                    
                                    String firstToken = argument.firstToken().text();
                                    // The value's last token: "true" for readOnly = true, or
                                    // "REQUIRED" for propagation = Propagation.REQUIRED.
                                    String lastToken = argument.lastToken().text();

                                    if (firstToken.equals("readOnly")) {
                                        LOGGER.debug("SJ154_1: **** Transactional annotation with readOnly = {}", lastToken);
                                        // Boolean.valueOf yields true only for the text "true",
                                        // ignoring case, so readOnly = false or a constant name
                                        // sets false.
                                        this.transactionalReadOnlyArgument = Boolean.valueOf(lastToken);
                                    }
                                    if (firstToken.equals("propagation") && lastToken.equals("REQUIRED")) {
                                        LOGGER.debug("SJ154_1: **** Transactional annotation with propagation = {}", lastToken);
                                        this.transactionalPropagationRequiredArgument = true;
                                    }
                                    
                                }
                            }

                            // For example readOnly = true with propagation = Propagation.REQUIRED
                            // passes. readOnly = true alone, or propagation =
                            // Propagation.REQUIRES_NEW, is reported.
                            if (transactionalReadOnlyArgument == true && transactionalPropagationRequiredArgument == true)
                                continue;

                            // One issue per failing @Transactional annotation, placed on the class
                            // name.
                            context.reportIssue(this, tree.simpleName(), "SJ154: Todas las clases de los servicios deben estar anotadas conforme a la normativa");                                            
                        }
                    }
                }
            }
        }

        // Recurses so nested classes are checked.
        super.visitClass(tree);
    }
    
}
