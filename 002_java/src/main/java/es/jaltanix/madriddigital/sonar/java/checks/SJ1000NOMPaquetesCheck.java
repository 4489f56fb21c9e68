/*
 * Checks each file's package declaration against naming rules and reports each failure on the
 * declaration. visitPackage requires the "org.madrid." prefix, and only when the prefix is present
 * does it compare the package's third segment with the first segment of the analysed project's
 * key, obtained through getModuleName. Independently, it requires the name to consist of lowercase
 * letters, digits, dots and underscores. A file with no package declaration gets no issue from
 * this check.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.annotations.VisibleForTesting;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * <i>Regla que comprueba que los paquetes de la aplicación siga el criterio establecido:
 * <ul>
 * <li> El paquete NO comienza correctamente con \"org.madrid\"</li>
 * <li> El paquete contiene caracteres NO permitidos, solo se permite letras minusculas y digitos (sin acentos y sin &ntilde;)</li>
 * <li> La nomenclatura debe contener el nombre de la App: org.madrid.<NombreApp>.xxx </li>
 * </ul></i>
 *
 */
public class SJ1000NOMPaquetesCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1000NOMPaquetesCheck.class);

    /**
     * Includes the trailing dot, so "org.madridx.app" and a bare "org.madrid" are both rejected.
     */
    private static final String STARTING_PACKAGE = "org.madrid.";
    /**
     * Applied with String.matches, so the whole name must fit. Dots and underscores are accepted
     * along with lowercase letters and digits, and any uppercase or accented character fails.
     */
    private static final String PACKAGE_PATTERN = "[a-z0-9._]*";


	protected JavaFileScannerContext context;

    /**
     * Returns false for a null declaration, which visitPackage never passes because it checks for
     * null first.
     */
    private boolean isCorrectStartingPacking(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            if (packageName.startsWith(STARTING_PACKAGE)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidPackingChars(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            if (packageName.matches(PACKAGE_PATTERN)) {
                return true;
            }
        }
        return false;
    }

    
    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ1000: package name: {}", packageName);
            
            final boolean isCorrectStartingPackage = isCorrectStartingPacking(packageDeclarationTree);
            final boolean isValidPackageChars = isValidPackingChars(packageDeclarationTree);
            // Computed for every package, even when the prefix check fails; getModuleName needs
            // context, which scanFile sets before scanning.
            final String packagePattern = getPackagePattern(getModuleName());
                        
            if (!isCorrectStartingPackage) {
            	LOGGER.debug("SJ1000: El paquete NO comienza correctamente con \"org.madrid\" ");
                context.reportIssue(this, packageDeclarationTree,
                		"SJ1000: El paquete NO comienza correctamente con \"org.madrid\" ");
            }else {
            	
            	// Non-alphanumeric characters become dots before the split, so
            	// "org.madrid.app_core.web" gives "app" at index 2.
            	final String poaps_package =getPackagePattern(packageName).split("\\.")[2];
            	// Packages are lowercase, so a project key like "App" expects the segment "app".
            	final String poaps_projectKey=packagePattern.split("\\.")[0].toLowerCase();            
				// A project key "App-web" becomes "App.web", giving "app", which matches package
				// "org.madrid.app.dao"; a key "shop" would not match, and the package would be
				// reported.
				if(!poaps_package.equals(poaps_projectKey)) {
					LOGGER.debug("SJ1000: PAOPs package should be in 3th position {} not match with key module : {}", packageName, packagePattern);
                	context.reportIssue(this, packageDeclarationTree,
                			"SJ1000: El nombre del paquete del modulo no es correcto segun el project Key, debe seguir la nomeclatura: org.madrid.<NombreApp>.xxx");
				}
            	
			}
            // Runs whatever the prefix result, so one package such as "com.Madrid" can get two
            // issues: a bad prefix and a disallowed character.
            if (!isValidPackageChars) {
                LOGGER.debug("SJ1000: El paquete contiene caracteres NO permitidos, solo se permite letras minusculas y digitos (sin acentos y sin ñ)");
                context.reportIssue(this, packageDeclarationTree,
                		"SJ1000: El paquete contiene caracteres no permitidos, solo se permite letras minusculas y digitos (sin acentos y sin ñ)");
            }
            
            
            
            super.visitPackage(packageDeclarationTree);
        }
    }

    /**
     * Overridable by subclasses to supply the project key; the default reads it from the scan
     * context, so scanFile must have run first.
     */
    @VisibleForTesting
    protected String getModuleName() {
        return context.getProject().key();
    }

    /**
     * Replaces each character that is not an ASCII letter or digit with a dot, e.g. "a-b_c"
     * becomes "a.b.c"; existing dots stay dots.
     */
    private String getPackagePattern(String str) {
        return str.replaceAll("[^a-zA-Z0-9]", ".");
    }
    
}
