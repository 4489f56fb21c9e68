/*
 * Enforces where JSF custom validators live and how they are named. scanFile clears the package
 * flag, and visitPackage sets it when the package name ends in ".jsf.validators". visitClass runs
 * for every class, nested ones included, and decides from the declared interfaces whether the
 * class counts as a validator. A class in that package must implement such an interface and match
 * the naming pattern, and a class outside it that implements one is reported. Issues are placed on
 * the class's simple name.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.ListTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ParameterizedTypeTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

public class SJ062JSFCustomValidatorCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ062JSFCustomValidatorCheck.class);

    /**
     * "EmailValidator" and "AValidator" match, while "emailValidator" and a bare "Validator" do
     * not, since one leading capital plus the suffix is the minimum.
     */
    protected static final String CUSTOM_VALIDATOR_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Validator)$";

    /**
     * Used with endsWith as plain text, not as a regex: "es.app.jsf.validators" qualifies, but
     * "es.app.jsf.validators.impl" does not.
     */
    private static final String JSF_VALIDATORS_PACKAGE_PATTERN = ".jsf.validators";

    /** Contexto */
    protected JavaFileScannerContext context;

    /**
     * Reset for every file and set on its package declaration, so a file without a package
     * declaration is never taken as a validators package.
     */
    private boolean isjsfValidatorPackage = false;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        this.context = context;
        isjsfValidatorPackage = false;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(PackageDeclarationTree tree) {
        if (tree != null){
            isjsfValidatorPackage = isjsfValidatorPackage(tree);
            super.visitPackage(tree);
        }
    }

    @Override
    public void visitClass(ClassTree classTree) {
        if (classTree != null && classTree.simpleName() != null) {
            String className = classTree.simpleName().name();
            LOGGER.debug("SJ062: Visit class: {}",className);

            ListTree<TypeTree> interfaces = classTree.superInterfaces();
            boolean implementValidatorInterface = false;
            for (TypeTree interfaceTree : interfaces) {
                if (interfaceTree.is(Tree.Kind.IDENTIFIER)) {
                    String interfaceName = ((IdentifierTree) interfaceTree).name();
                    LOGGER.debug("SJ062: Interface name: {}",interfaceName);
                    // Any simple interface name containing "Validator" counts, for example
                    // "ConstraintValidator".
                    implementValidatorInterface = implementValidatorInterface || interfaceName.contains("Validator") || interfaceName.contains("javax.faces.validator.Validator");
                } else if (interfaceTree.is(Tree.Kind.PARAMETERIZED_TYPE)) {
                    String interfaceNameParam = ((ParameterizedTypeTree) interfaceTree).type().toString();
                    LOGGER.debug("SJ062: Interface name with Parameters: {}",interfaceNameParam);
                    // This branch requires an exact match on the string form of the raw type,
                    // unlike the substring test above.
                    implementValidatorInterface = implementValidatorInterface || interfaceNameParam.equals("Validator");
                }
            }

            // The three checks are independent, so one class in the package can get both an
            // interface issue and a naming issue.
            if (isjsfValidatorPackage && !implementValidatorInterface) {
                LOGGER.debug("SJ062: Custom validator not implements Validator Interface, reporting issue...");
                context.reportIssue(this, classTree.simpleName(), "SJ062: La clase no implementa el interfaz Validator");
            }

            if (!isjsfValidatorPackage && implementValidatorInterface) {
                LOGGER.debug("SJ062: Custom validator implements Validator Interface but not in jsf converter package, reporting issue...");
                context.reportIssue(this, classTree.simpleName(), "SJ062: La clase implementa interfaz Validator y su paquete no es válido");
            }

            if (isjsfValidatorPackage && !className.matches(CUSTOM_VALIDATOR_CLASS_NAMING_REGEXP)) {
                LOGGER.debug("SJ062: Custom validator {} has wrong name, reporting issue...",className);
                context.reportIssue(this, classTree.simpleName(), "SJ062: El nombre de la clase no es válido");
            }
            // Walked after the checks, so nested classes are visited with the same package flag.
            super.visitClass(classTree);
        }
    }

    /**
     * Check if the package ends in .jsf.validators
     *
     * @param packageDeclarationTree tree of package declaration
     */
    private boolean isjsfValidatorPackage(PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ062: package name: {}",packageName);
            if (packageName.endsWith(JSF_VALIDATORS_PACKAGE_PATTERN)) {
                LOGGER.debug("SJ062: is a jsf validators package");
                return true;
            }
        }
        return false;
    }
}
