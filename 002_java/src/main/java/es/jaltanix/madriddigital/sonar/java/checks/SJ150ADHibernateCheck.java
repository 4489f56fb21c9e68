/*
 * Reports imports from org.hibernate.annotations or org.hibernate.type in files whose package
 * matches a domain pattern, unless the import is on an allowed list. visitPackage sets
 * domainPackage, which visitImport then reads, so the package declaration has to be visited before
 * the imports. scanFile clears the flag for each file.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

@Rule(key = "SJ150", name = "Imports de Hibernate en el dominio",
        description = "En los paquetes domain no deben aparecer imports de org.hibernate.annotations ni de org.hibernate.type, salvo NamedNativeQuery, GenericGenerator, Parameter, Cascade, NotFound, NotFoundAction, Cache, CacheConcurrencyStrategy e Immutable.")
public class SJ150ADHibernateCheck extends BaseTreeVisitor implements JavaFileScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ150ADHibernateCheck.class);

    /**
     * The whole package name must match, and at least one segment must come before "domain", as in
     * "com.app.domain.model".
     */
    private static final String TARGET_PACKAGE_PATTERN = "((.+)\\.)+domain(\\.(.)+)*";  
    private static final String IMPORT_TYPE_HIBERNATE = "org.hibernate.annotations.*";
    /**
     * Alternation of allowed fully qualified names, used with matches(), so an import must equal
     * one entry as a whole string.
     */
    private static final String ALLOWED_CLASSES_PATTERN = "(org.hibernate.annotations.NamedNativeQuery|" +  
                                                   "org.hibernate.annotations.GenericGenerator|" +
                                                   "org.hibernate.annotations.Parameter|" +
                                                   "org.hibernate.annotations.Cascade|" + 
                                                   "org.hibernate.annotations.NotFound|" +
                                                   "org.hibernate.annotations.NotFoundAction|" +                              
                                                   "org.hibernate.annotations.Cache|" +
                                                   "org.hibernate.annotations.CacheConcurrencyStrategy|" +
                                                   "org.hibernate.annotations.Immutable)"; 
    /**
     * Per-file flag set by visitPackage; imports are only checked while it is true.
     */
    private boolean domainPackage;
    private JavaFileScannerContext context;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        // Cleared for each file so one domain file does not cause imports in later files to be
        // checked.
        domainPackage = false;
        this.context = context;
        scan(context.getTree());        
    }

    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ150: packageName: {}", packageName);
            // String.matches recompiles the regex on every call and tests the full package name.
            if (packageName.matches(TARGET_PACKAGE_PATTERN)) {
                LOGGER.debug("SJ150: package is services");
                domainPackage = true;
            }
            super.visitPackage(packageDeclarationTree);
        }
    }
  
    @Override
    public void visitImport(ImportTree tree) {
        // Imports are left alone outside domain packages, though the super call still runs.
        if (domainPackage) {
            
            ExpressionTree qualifiedIdentifier = (ExpressionTree) tree.qualifiedIdentifier();
            // Rebuilds the dotted name of the import, such as "org.hibernate.annotations.Cache".
            String importName = ExpressionsHelper.concatenate(qualifiedIdentifier);
            
            LOGGER.debug("SJ150  - Checking import {}", importName);
            
            // The trailing .* accepts any suffix after each prefix. For example
            // "org.hibernate.annotations.Type" passes this test and reaches the allow-list check.
            if (importName.matches("(org.hibernate.annotations.*|org.hibernate.type.*)")) {
                // For example "org.hibernate.annotations.Cache" equals an allowed entry and is not
                // reported, while "org.hibernate.annotations.Type" matches no entry and is
                // reported.
                if (!importName.matches(ALLOWED_CLASSES_PATTERN)) {
                    // The issue is placed on the import statement and quotes the offending name.
                    context.reportIssue(this, tree, "SJ150: Aparece un import no válido: " + importName);
                }                    
            }                
        }
        super.visitImport(tree);
    }

}
