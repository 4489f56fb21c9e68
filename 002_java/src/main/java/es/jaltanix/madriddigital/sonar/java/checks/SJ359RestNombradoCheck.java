/*
 * Reports naming problems in the @Path value of REST resource implementation classes. visitPackage
 * sets isResourcesPackage from the package name, and visitClass uses that flag together with the
 * "XxxImpl" name pattern to choose the classes to check. A @Path with no arguments is reported.
 * Otherwise each argument's text is reduced to one word, which is reported when it ends like a
 * Spanish infinitive, or else when isPlural rejects it. One annotation can thus receive one issue
 * per argument.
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

public class SJ359RestNombradoCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ359RestNombradoCheck.class);

	/**
	 * Must match the whole package name, which has to end in "resources", any character, "v" and
	 * one digit, e.g. "es.a.rest.resources.v2".
	 */
	private static final String RESOURCES_PACKAGE = ".*(resources.v)[0-9]";

	private static final String IMPLEMENTATION_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Impl)$";
	protected JavaFileScannerContext context;

	/**
	 * Set only by visitPackage, which the walk reaches before the file's classes.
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
			if (packageName.matches(RESOURCES_PACKAGE)) {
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
			isResourcesPackage = isResourcesPackage(packageDeclarationTree);
			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitClass(ClassTree tree) {
		// An unnamed class yields "", which fails the naming pattern, so the class is skipped
		// while its body is still visited below.
		String className = tree.simpleName() != null ? tree.simpleName().name() : "";
		if (className.matches(IMPLEMENTATION_CLASS_NAMING_REGEXP) & isResourcesPackage) {
			List<AnnotationTree> classAnnotationTreeList = tree.modifiers().annotations();
			for (AnnotationTree classAnnotationTree : classAnnotationTreeList) {
				String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();
				if (annotationLastToken.equals("Path")) {
					if (classAnnotationTree.arguments() == null || classAnnotationTree.arguments().isEmpty()) {
						LOGGER.debug("SJ359:(REPORT ISSUE) @Path arguments is empty");
						context.reportIssue(this, classAnnotationTree,
								"SJ359: El nombre del recurso REST debe ser un nombre, no verbo y definirse en plural");
					} else {
						Arguments arguments = classAnnotationTree.arguments();
						for (ExpressionTree argument : arguments) {
							// Quotes and every "/" are removed rather than split on, so
							// "\"/v1/usuarios\"" becomes "v1usuarios".
							String argumentValueTemp = argument.lastToken().text().replace("\"", "").replace("/", "");
							String argumentValue;
							// Only the part before the first "-" is tested, so "pacientes-activos"
							// is checked as "pacientes".
							if(argumentValueTemp.contains("-")) {
								argumentValue = argumentValueTemp.split("-")[0];
							}else{
								argumentValue = argumentValueTemp;
							}
							
							// Case-sensitive, unlike the plural test: "gestionar" is reported as a
							// verb, while "GESTIONAR" goes on to the plural test.
							boolean isVerb = argumentValue.endsWith("ar") || argumentValue.endsWith("er")
									|| argumentValue.endsWith("ir");
							if (isVerb) {
								LOGGER.debug("SJ359: (REPORT ISSUE) @Path argument is a verb");
								context.reportIssue(this, classAnnotationTree,
										"SJ359: Los nombres de los recursos REST no pueden ser verbos");
							} else {
								if (!this.isPlural(argumentValue.toLowerCase())) {
									LOGGER.debug("SJ359: (REPORT ISSUE) @Path argument is not plural word");
									context.reportIssue(this, classAnnotationTree,
											"SJ359: Los nombres de los recursos REST deben ser nombres y definirse en plural");
								}
							}

						}
					}
				}
			}
		}
		super.visitClass(tree);
	}

	private boolean isPlural(String palabra) {
		// Needs at least three characters, a vowel, an optional "t" and a final "s": "usuarios"
		// and "clientes" pass, "users" fails because "r" precedes the "s", and "mes" is too short.
		String regex = "^.{3,}[aeiou]t?s$";
		return palabra.matches(regex);
	}
}
