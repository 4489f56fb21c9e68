/*
 * Flags classes in dao packages whose @Transactional annotation does not set propagation to
 * SUPPORTS. scanFile resets state and walks the tree. visitPackage sets daoPackage, and visitClass
 * reads it to examine each class-level @Transactional annotation. A class without @Transactional
 * is not reported, and interfaces, enums and records are skipped because only the CLASS kind is
 * tested.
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

public class SJ154ADTransactionDaoCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ154ADTransactionDaoCheck.class);

    /* Default package pattern to dao */
    private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";

    /* Flag to check if dao package */
    private boolean daoPackage;
        
    /* Flag to check arguments in the annotation @Transactional */
    private boolean transactionalPropagationSupportsArgument;
    
    /**
     * Compiled once per instance on first use and reused across files.
     */
    private Pattern daoPackagePattern;

    /**
     * Archivo en análisis.
     */
    protected JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.daoPackage = false;
        // Also reset for every @Transactional annotation, so each class is judged on its own.
        this.transactionalPropagationSupportsArgument = false;

        // Lazy compile so the pattern is built only once.
        if (daoPackagePattern == null) {
            daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
        }        

        this.context = context;
        scan(context.getTree());
    }
    
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ154_2: packageName: {}", packageName);
            // The whole name must match, so "com.app.daos" does not count as a dao package.
            if (daoPackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("SJ154_2: package is dao");
                this.daoPackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }

    }

    
    @Override
    public void visitClass(ClassTree tree) {

        // Nested classes are still visited through the super call even when this flag is false.
        if (daoPackage == true) {
            
            // Check if is class
            if (tree.simpleName() != null && tree.is(Tree.Kind.CLASS)) {
                /* Exclude BaseDaoImpl */
                String className = tree.simpleName().name();
                LOGGER.debug("SJ154_2: className: {}", className);
                // BaseDaoImpl returns before super.visitClass, so its nested classes are not
                // visited.
                if ("BaseDaoImpl".equals(className)) 
                    return;

                /* Check annotations in the class */
                List<AnnotationTree> annotationTreeList = tree.modifiers().annotations();

                for (AnnotationTree annotationTree : annotationTreeList) {
                    // Comparing only the last token of the type accepts both simple and qualified
                    // @Transactional.
                    if (annotationTree.annotationType().lastToken() != null) {
                        String annotationLastToken = annotationTree.annotationType().lastToken().text();

                        if ("Transactional".equals(annotationLastToken)) {
                            LOGGER.debug("SJ154_2: annotation in class:  @{}", annotationLastToken);
                            // Cleared per annotation so a SUPPORTS value from an earlier
                            // annotation cannot satisfy this one.
                            this.transactionalPropagationSupportsArgument = false;
                                
                            Arguments arguments = annotationTree.arguments();
                            //Map recorre anotación
                            for (ExpressionTree argument : arguments) {
                                if (argument.is(Tree.Kind.ASSIGNMENT)) {
                                    //Check propagation parameter
                                    
                                    String firstToken = argument.firstToken().text();
                                    // For propagation = Propagation.SUPPORTS the last token is
                                    // "SUPPORTS", so any qualifier in front of the constant is
                                    // ignored.
                                    String lastToken = argument.lastToken().text();

                                    // Both tests are needed. For example, propagation =
                                    // Propagation.REQUIRED leaves the flag false and leads to a
                                    // report.
                                    if (firstToken.equals("propagation") && lastToken.equals("SUPPORTS")) {
                                        LOGGER.debug("SJ154_2: **** Transactional annotation with propagation = {}", lastToken);
                                        this.transactionalPropagationSupportsArgument = true;
                                    }
                                    
                                }
                            }

                            // One issue per @Transactional annotation without SUPPORTS, placed on
                            // the class name.
                            if (transactionalPropagationSupportsArgument == false) {
                                context.reportIssue(this, tree.simpleName(), "SJ154: Todas las clases DAO deben estar anotadas conforme a la normativa");
                            }
                        }
                    }
                }
            }
        }

        // Recurses so nested classes are checked too.
        super.visitClass(tree);
    }
    
}
