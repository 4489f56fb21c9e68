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
 * Checks that a "resources.vN" package starts with the project key and ends in "resources.vN" or
 * "resources.vN.dto".
 */
public class SJ360RestVersionadoPaquetesCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ360RestVersionadoPaquetesCheck.class);

	private static final String RESOURCES_PACKAGE = ".*(resources.v)[0-9].*";

	/**
	 * \d{1,} allows several digits and ".dto" is optional; it is tested on every package that
	 * RESOURCES_PACKAGE matched, which is any package containing "resources.v" and a digit.
	 */
	private static final String PACKAGE_PATTERN = "((.+)\\.)+resources.v\\d{1,}(\\.dto)?";

	protected JavaFileScannerContext context;

	/**
	 * Metodo que devuelve si en el paquete actual existe resources
	 * 
	 * @param packageDeclarationTree
	 * @return true en caso de que exista resources en el paqute y sea un rest
	 */
	private boolean isResourcesPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ360: package name: {}", packageName);
			if (packageName.matches(RESOURCES_PACKAGE)) {
				LOGGER.debug("SJ360: is a resources package");
				return true;
			}
		}
		return false;
	}

	/**
	 * Metodo que devuelve si en el paquete actual tiene versión
	 * 
	 * @param packageDeclarationTree
	 * @return true en caso de que exista resources en el paqute y sea un rest
	 */
	private boolean isValidPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ360: package name: {}", packageName);
			if (packageName.matches(PACKAGE_PATTERN)) {
				LOGGER.debug("SJ360: is a dto package");
				return true;
			}
		}
		return false;
	}

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			boolean isResourcesPackage = isResourcesPackage(packageDeclarationTree);
			boolean isValidPackage = isValidPackage(packageDeclarationTree);

			if (isResourcesPackage) {
				String packagePattern = getPackagePattern(this.getModuleName());
				// Every non-alphanumeric character becomes "."; element [2] is the third segment,
				// so a package with fewer than three segments throws
				// ArrayIndexOutOfBoundsException.
				String poaps_package = getPackagePattern(packageName).split("\\.")[2];
				// Element [0] of the project key, lowercased as packages are: for the key
				// "Poaps-gestion" this is "poaps", compared with the third package segment, as in
				// "es.comunidad.poaps.rest...".
				String poaps_projectKey = packagePattern.split("\\.")[0].toLowerCase();
				if (!poaps_package.equals(poaps_projectKey)) {
					LOGGER.debug("SJ360: resource package {} and not contains : {}", packageName,
							packagePattern);
					// The issue wording depends only on ".dto" appearing anywhere in the name.
					if (packageName.contains(".dto")) {
						context.reportIssue(this, packageDeclarationTree,
								"SJ360: El nombre del paquete de un dto no es correcto, debe seguir la nomeclatura: "
										+ "xxxx.rest[.yyyy].resources.vN.dto");
					} else {
						context.reportIssue(this, packageDeclarationTree,
								"SJ360: El nombre del paquete de un recurso no es correcto, debe seguir la nomeclatura: "
										+ "xxxx.rest[.yyyy].resources.vN");
					}
				} else if (!isValidPackage) {
					context.reportIssue(this, packageDeclarationTree,
							"SJ360: Las clases de recursos y dto's de un servicio REST deben estar versionados en concordancia con el versionado de la url");
				}
			}
			super.visitPackage(packageDeclarationTree);
		}
	}

	@VisibleForTesting
	protected String getModuleName() {
		return context.getProject().key();
	}

	private String getPackagePattern(String input) {
		return input.replaceAll("[^a-zA-Z0-9]", ".");
	}
}
