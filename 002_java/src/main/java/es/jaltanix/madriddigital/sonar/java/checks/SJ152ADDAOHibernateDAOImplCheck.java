/*
 * Checks class and interface naming in dao packages. Interfaces must be named like "XxxDAO", and
 * concrete classes must not be named that way. A class also has to implement an interface whose
 * name its own name starts with once the last four characters are dropped. visitPackage sets
 * daoPackage, and visitClass acts only when that flag is true. scanFile resets the flag and
 * compiles the package pattern once per instance.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.TypeTree;

public class SJ152ADDAOHibernateDAOImplCheck extends BaseTreeVisitor implements JavaFileScanner {

    /** Constants representing rule key for this check. */
    protected static final String RULE_KEY = "SJ152";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ152ADDAOHibernateDAOImplCheck.class);
    
    /**
     * Full-name match with at least one segment before "dao", for example "com.app.dao" or
     * "com.app.dao.impl".
     */
    private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
    /**
     * An uppercase first letter followed by letters or digits and ending in "DAO", for example
     * "UserDAO".
     */
    private static final String DAO_INTERFACE_REGEXP = "^[A-Z][a-zA-Z0-9]*(DAO)$";
    private static final String WORK_INTERFACE_REGEXP = "^Work$";
    /**
     * Same pattern as the interface rule; here it is used to report concrete classes whose names
     * end in "DAO".
     */
    private static final String DAO_IMPLEMENTATION_REGEXP = "^[A-Z][a-zA-Z0-9]*(DAO)$";

    private JavaFileScannerContext context;
    private Pattern daoPackagePattern;
    private boolean daoPackage;
    
    @Override
    public void scanFile(final JavaFileScannerContext context) {
        // Reset for each file so a dao package in an earlier file does not carry over.
        this.daoPackage = false;

        if (daoPackagePattern == null) {
            daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
        }
        
        this.context = context;
        scan(context.getTree());
    }
    
    @Override
    public void visitClass(ClassTree tree) {
        // Outside a dao package the super call below is never reached, so nested classes there are
        // not visited either.
        if (tree != null && tree.simpleName() != null && daoPackage) {
            
            String className = tree.simpleName().name();
            // Uses the resolved symbol to tell an interface from a class.
            boolean isInterface = tree.symbol().isInterface();
            
            LOGGER.debug("{} - Checking class:  {}", RULE_KEY, className);
            
            // Check if is interface and has correct name
            if (isInterface && !className.matches(DAO_INTERFACE_REGEXP)) {
                LOGGER.debug("{} - Is interface with wrong name, reporting issue...", RULE_KEY);
                context.reportIssue(this, tree.simpleName(), RULE_KEY + " : El nombre de la interfaz no es válido.");
            }
                
            // Check if is class and has correct name
            if (!isInterface && className.matches(DAO_IMPLEMENTATION_REGEXP)) {
                LOGGER.debug("{} - Is class with wrong name, reporting issue...", RULE_KEY);
                context.reportIssue(this, tree.simpleName(), RULE_KEY + " : El nombre de la clase no es válido.");
            }
            // Check if is class and implements its interface
            else if (!isInterface && !className.equals("BaseDAOImpl")) {
                List<TypeTree> classInterfacesList = tree.superInterfaces();
                // A class that implements no interface at all is reported once.
                if (classInterfacesList.isEmpty()) {
                    LOGGER.debug("{} - Is class but not implements interface, reporting issue...", RULE_KEY);
                    context.reportIssue(this, tree.simpleName(), RULE_KEY + " : La clase no implementa su interfaz.");

                } else {
                    boolean hasCorrectInterface = false;
                    for (TypeTree classInterface : classInterfacesList) {

                        // Only the first token of each implemented type is taken, so a qualified
                        // reference yields its leading identifier.
                        String interfaceName = classInterface.firstToken().text();
                        LOGGER.debug("{} - Checking implementations interface {}", RULE_KEY, interfaceName);
                        
                        // Drops the last four characters, so "UserDAOImpl" becomes "UserDAO".
                        // Math.max keeps the end index at zero or above for names shorter than
                        // four characters, giving an empty string.
                        String classWithoutImpl = className.substring(0, Math.max(0, className.length()-4));
                        // For example "UserDAO" equals interface "UserDAO" and passes. startsWith
                        // also accepts a shorter interface name, such as "User", as a prefix.
                        if (classWithoutImpl.equals(interfaceName) || classWithoutImpl.startsWith(interfaceName)) {
                            LOGGER.debug("{} - Implementation of dao class founded!!!", RULE_KEY);
                            hasCorrectInterface = true;
                        }
                        
                    }

                    if (!hasCorrectInterface) {
                        LOGGER.debug("{} - Class doesn't implements correct interface, reporting issue...", RULE_KEY);
                        context.reportIssue(this, tree.simpleName(), RULE_KEY + " : La clase no implementa su interfaz.");
                    }                    
                }                
            }

            LOGGER.debug("\n\n");
            // Recurses into nested types with the same package flag.
            super.visitClass(tree);
        }       
        
    }
    
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("{}: packageName: {}", RULE_KEY, packageName);
            // Sets the flag only on a match and never clears it here; clearing happens in
            // scanFile.
            if (daoPackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("{}: Is service package", RULE_KEY);
                this.daoPackage = true;
            }
            super.visitPackage(packageDeclarationTree);
        }

    }
    
    
}
