/*
 * Reports package declarations that break rule JAPI0003. scanFile stores the context and scans the
 * tree, and visitPackage runs three checks on the dotted package name. The first requires the
 * prefix "org.madrid.". The second runs only when the first passes and requires the next segment
 * to equal the first alphanumeric run of the project key. The third allows only lowercase letters,
 * digits, dots and underscores. getModuleName reads the context field set in scanFile, so scanFile
 * must run before visitPackage.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.annotations.VisibleForTesting;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * Esta clase implementa el cumplimiento de la regla JAPI0003
 *
 */
@Rule(key = "JAPI0003", name = "Paquete base del módulo",
		description = "El paquete debe comenzar por org.madrid.&lt;CodigoPoaps&gt; según el project Key, y solo se permiten letras minúsculas y dígitos (sin acentos y sin ñ).")
public class JAPI0003JAPIPaqueteBaseCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "JAPI0003";

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0003JAPIPaqueteBaseCheck.class);

	private static final String STARTING_PACKAGE = "org.madrid.";
	private static final String PACKAGE_PATTERN = "[a-z0-9._]*";

	protected JavaFileScannerContext context;
	/**
	 * Makes the debug message appear only on the first file scanned by this instance, not on every
	 * file.
	 */
	private boolean infoActiveRule = false;

	/**
	 * isCorrectStartingPacking
	 * 
	 * @param packageDeclarationTree paquete
	 * @return boolean
	 */
	private boolean isCorrectStartingPacking (PackageDeclarationTree packageDeclarationTree) {
		// A null declaration yields false.
		boolean isCorrectStart = false;
		if (null != packageDeclarationTree) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			if (packageName.startsWith(STARTING_PACKAGE)) {
				isCorrectStart = true;
			}
		}
		return isCorrectStart;
	}
	
	/**
	 * isValidPackingChars
	 * 
	 * @param packageDeclarationTree paquete
	 * @return boolean
	 */
	private boolean isValidPackingChars(PackageDeclarationTree packageDeclarationTree) {
		boolean isValidChars = false;
		if (null != packageDeclarationTree) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			// matches() needs the whole name to fit the pattern. For example, "org.madrid.ab12"
			// passes, while "org.madrid.Ab12" fails on the capital letter.
			if(packageName.matches(PACKAGE_PATTERN)) {
				isValidChars = true;
			}
		}
		return isValidChars;
	}

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		if (!infoActiveRule) {
			LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		scan(context.getTree());
	}


	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		// A null declaration reports nothing and stops the visit here.
		if(null!=packageDeclarationTree) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			boolean isCorrectStartingPackage = isCorrectStartingPacking(packageDeclarationTree);
			boolean isValidPackageChars = isValidPackingChars(packageDeclarationTree);
			// Example: the project key "ab12-web" becomes "ab12.web", so the pattern is "ab12" and
			// the package must be "org.madrid.ab12" or start with "org.madrid.ab12." ("org.madrid.ab123"
			// does not pass).
			String packagePattern = getPackagePattern(getModuleName());
	
			//check 1
			if(!isCorrectStartingPackage) {
				LOGGER.debug("JAPI0003: El paquete NO comienza correctamente con \"org.madrid\" ");
				context.reportIssue(this, packageDeclarationTree,  "JAPI0003: El paquete NO comienza correctamente con \"org.madrid\" ");

				//check-whithin check 2
			}else if(!packagePattern.isEmpty() && !(packageName + ".").startsWith(STARTING_PACKAGE + packagePattern + ".")) {
				LOGGER.debug("{}: PAOPs package encontrado en la tercera posicion {} no coincide con la Key del modulo : {}", RULE_KEY,packageName,packagePattern);
				context.reportIssue(this, packageDeclarationTree,  "JAPI0003: El nombre del paquete del modulo no es correcto segun el project Key, "
						+ "debe seguir la nomeclatura: org.madrid.<CodigoPoaps>.xxx");
			}
			
			//check 3
			if(!isValidPackageChars) {
				LOGGER.debug("JAPI0003: El paquete contiene caracteres NO permitidos, solo se permite letras minusculas y digitos (sin acentos y sin ñ)");
				context.reportIssue(this, packageDeclarationTree,  "JAPI0003: El paquete contiene caracteres no permitidos, solo se permite letras minusculas y digitos (sin acentos y sin ñ)");
			}
			// Continues the visit into the declaration's children once the checks are done.
			super.visitPackage(packageDeclarationTree);
		}
	}
	
	/**
	 * Return the module name getting the javascanner context
	 * @return
	 */
	@VisibleForTesting
	protected String getModuleName() {
		// Depends on the context stored by scanFile; the project key is the input to
		// getPackagePattern.
		return this.context.getProject().key();
	}
	
	/**
	 * Return the poapsind value retriving the paops from the ModuleName/Key
	 * @param moduleName
	 * @return
	 */
	private String getPackagePattern(String moduleName) {
		String result = moduleName.replaceAll("[^a-zA-Z0-9]", ".");
		// Only the text before the first non-alphanumeric character is kept. For example, "-x"
		// becomes ".x" and splits to "" and "x", so the pattern is empty and visitPackage skips
		// check 2.
		return result.split("\\.")[0];
	}
}
