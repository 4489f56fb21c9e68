/*
 * Reports REST resource implementation classes whose URL is not versioned. The tree walk reaches
 * visitPackage before the file's classes, and it stores in isResourcesPackage whether the package
 * ends in a versioned resources segment. visitClass checks only classes named like "XxxImpl" in
 * such a package. It reports each @Path annotation where no "/"-separated piece of any argument
 * contains "v" and a digit, and it reports the class name when there is no @Path at all.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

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

public class SJ358RESTVersionadoUrlCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ358RESTVersionadoUrlCheck.class);

	/**
	 * The pattern must match the whole package name, so the name has to end in "resources", any
	 * one character, "v" and a single digit: "es.a.rest.resources.v1" matches, while
	 * "resources.v10" and "resources.v1.dto" do not.
	 */
	private static final String RESOURCES_PACKAGE = ".*(resources.v)[0-9]";
	private static final String VERSION_REGEXP = ".*(v)[0-9].*";
	/**
	 * The name starts with an upper-case letter, uses only letters and digits, and ends in "Impl",
	 * e.g. "UsersResourceImpl".
	 */
	private static final String IMPLEMENTATION_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Impl)$";
	protected JavaFileScannerContext context;

	/**
	 * Reset per file by scanFile and set by visitPackage; a file with no package declaration is
	 * never a resources package.
	 */
	private boolean isResourcesPackage = false;

	/**
	 * Metodo que devuelve si en el paquete actual existe resources
	 * 
	 * @param packageDeclarationTree
	 * @return true en caso de que exista resources en el paqute y sea un rest
	 */
	private boolean isResourcesPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ358: package name: {}", packageName);
			if (packageName.matches(RESOURCES_PACKAGE)) {
				LOGGER.debug("SJ358: is a resources package");
				return true;
			}
		}
		return false;
	}

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		// Cleared for each file, so that a file with no package declaration is not judged by the
		// previous file's package.
		isResourcesPackage = false;
		scan(context.getTree());
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			isResourcesPackage = isResourcesPackage(packageDeclarationTree);
			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitClass(ClassTree tree) {
		// The early return also skips super.visitClass, so nothing nested inside an unnamed class
		// is visited.
		if (tree == null || tree.simpleName() == null) {
			return;
		}
		String className = tree.simpleName().name();
		if (className.matches(IMPLEMENTATION_CLASS_NAMING_REGEXP) & isResourcesPackage) {
			boolean hasPathAnnotation = false;
			List<AnnotationTree> classAnnotationTreeList = tree.modifiers().annotations();
			for (AnnotationTree classAnnotationTree : classAnnotationTreeList) {
				boolean hasPathVersioned = false;
				String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();
				LOGGER.debug("SJ358: variable annotationLastToken: {}", annotationLastToken);
				if (annotationLastToken.equals("Path")) {
					hasPathAnnotation = true;
					Arguments arguments = classAnnotationTree.arguments();
					for (ExpressionTree argument : arguments) {
						// The token text of a string literal keeps its quotes, so
						// "\"/api/v1/users\"" splits into "\"", "api", "v1" and "users\""; "v1"
						// sets the flag.
						String[] values = argument.lastToken().text().split("/");

						for (String path : values) {
							LOGGER.debug("SJ358: path argument: {}", path);
							if (path.matches(VERSION_REGEXP)) {
								LOGGER.debug("SJ358: @Path annotation have version");
								hasPathVersioned = true;
							}
						}

					}
					// The flag is reset for each annotation, so every unversioned @Path gets its
					// own issue.
					if (!hasPathVersioned) {
						LOGGER.debug("SJ358: Path version not found, reporting issue...");
						context.reportIssue(this, classAnnotationTree,
								"SJ358: La anotación @Path no tiene url versionada");
					}
				}
			}
			if (!hasPathAnnotation) {
				LOGGER.debug("SJ358: @Path annotatin not found, reporting issue...");
				context.reportIssue(this, tree.simpleName(),
						"SJ358: La clase no tiene la anotación @Path para poder versionar el servicio REST por url");
			}

		}
		super.visitClass(tree);
	}
}
