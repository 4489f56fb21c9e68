package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Comprueba la nomenclatura de las clases DAO y de los metodos que usan executeUpdate.
 */
@Rule(key = "SJ1027", name = "Nomenclatura de las clases DAO y de los métodos que usan executeUpdate",
		description = "Las clases DAO deben finalizar por 'DAO' o 'DAOImpl', y los métodos que usan executeUpdate deben empezar por 'delete', 'insert' o 'update'.")
public class SJ1027ADDAONomenclaturaCheck extends BaseTreeVisitor implements JavaFileScanner {

	/**
	 * Context for the scanner.
	 */
	protected JavaFileScannerContext context;

	/**
	 * Key of the rule.
	 */
	protected static final String RULE_KEY = "SJ1027";

	/**
	 * Logger of the class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1027ADDAONomenclaturaCheck.class);

	/**
	 * To print info of the active rule.
	 */
	private static boolean infoActiveRule = false;

	/**
	 * Constants
	 */
	private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
	private static final String DAO_IMPL_NOMBRE_REGEXP = "^[A-Z]{1}[a-zA-Z0-9]*(DAOImpl)$";
	private static final String DAO_NOMBRE_REGEXP = "^[A-Z]{1}[a-zA-Z0-9]*(DAO)$";
	/**
	 * All state below is static, so it is shared across every instance of this check and is reset
	 * only by scanFile.
	 */
	private static Pattern daoPackagePattern;

	/**
	 * Estado de la visita
	 */
	private static boolean daoPackage;
	private static boolean isInterface;
	private static boolean isBaseDAOImpl;
	private static boolean cumplePatronNombreClase;
	private static String className;
	private static Tree classTree;
	private static boolean isClassNameToReported;
	private static String lastVisitedMethod;
	private static Tree lastVisitedMethodTree;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Por defecto...
		daoPackage = false;

		// Si no se ha compilado la expresión regular...
		if (daoPackagePattern == null) {
			// Compiled once per class load and then shared by all instances.
			daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
		}

		// Reinicio del estado:
		lastVisitedMethod = "";
		// Allows the class-name issue to be raised once per file.
		isClassNameToReported = true;
		// Reset per file; it is only ever set to true in visitClass, so a nested class that
		// matches makes the whole file pass.
		cumplePatronNombreClase = false;

		// Print info:
		if (!infoActiveRule) {
			LOGGER.debug("{}: --------> ### Active Rule & Scanning code... ###", RULE_KEY);
			infoActiveRule = true;
		}

		this.context = context;

		// Init the visitor
		this.scan(context.getTree());
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {

		// Sin declaracion de paquete no se comprueba nada
		if (packageDeclarationTree != null) {

			// Obtenemos todo el name como String
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");

			if (daoPackagePattern.matcher(packageName).matches()) {
				daoPackage = true;
			}

			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitClass(ClassTree tree) {

		if (tree != null && tree.simpleName() != null) {
			if (daoPackage) {
				// Each visited class overwrites these; a nested class replaces the outer class
				// name used in later reports.
				className = tree.simpleName().name();
				classTree = tree.simpleName();
				isInterface = tree.symbol().isInterface();
				// BaseDAOImpl is exempt from the naming pattern, so it counts as well named and its
				// executeUpdate calls give no class-name issue.
				isBaseDAOImpl = className.equals("BaseDAOImpl");

				if (!isBaseDAOImpl) {
					// Las implementaciones acaban en DAOImpl y los interfaces en DAO
					if (!isInterface) {
						// Example: "ClienteDAOImpl" matches, "clienteDAOImpl" or "ClienteDaoImpl"
						// do not.
						if (className.matches(DAO_IMPL_NOMBRE_REGEXP)) {
							cumplePatronNombreClase = true;
						}
					} else {
						if (className.matches(DAO_NOMBRE_REGEXP)) {
							cumplePatronNombreClase = true;
						}
					}
				} else {
					cumplePatronNombreClase = true;
				}

				// Classes outside DAO packages are not descended into, so their methods and calls
				// are never checked.
				super.visitClass(tree);
			}
		}
	}

	@Override
	public void visitMethod(MethodTree methodTree) {
		String methodName = methodTree.simpleName().name();

		lastVisitedMethod = methodName;
		// The issue is placed on the method body; it is null for abstract or interface methods,
		// which hold no executeUpdate call.
		lastVisitedMethodTree = methodTree.block();
		super.visitMethod(methodTree);
	}

	@Override
	public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {

		// The whole select expression is flattened, so only qualified calls like "q.executeUpdate"
		// match; an unqualified executeUpdate() call has no dot.
		String methodInvocationName = ExpressionsHelper.concatenate(methodInvocationTree.methodSelect());

		// Si se invoca executeUpdate
		if (methodInvocationName.contains(".executeUpdate")) {

			// Si el metodo donde estamos actualmente no empieza por 'update' o 'insert'
			// o 'delete' se indica un fallo.
			if (!lastVisitedMethod.startsWith("update") && !lastVisitedMethod.startsWith("insert")
					&& !lastVisitedMethod.startsWith("delete")) {
				LOGGER.debug(
						"SJ1027: (REPORT ISSUE) La nomenclatura del método '" + lastVisitedMethod
								+ "' no es la correcta, se está haciendo uso de funciones DAO y por tanto el método"
								+ " debe empezar por 'delete', 'insert' o 'update'.");

				context.reportIssue(this, lastVisitedMethodTree,
						"SJ1027: La nomenclatura del método '" + lastVisitedMethod
								+ "' no es la correcta, se está haciendo uso de funciones DAO y por tanto el método"
								+ " debe empezar por 'delete', 'insert' o 'update'.");

			}

			// Si aun no hemos reportado por estar mal definida la nomenclatura de la
			// clase...
			if (!cumplePatronNombreClase && isClassNameToReported) {

				// Set before reporting so later executeUpdate calls in the same file do not repeat
				// the class issue.
				isClassNameToReported = false; // No volvemos a reportar en la misma clase

				LOGGER.debug("SJ1027: (REPORT ISSUE) La nomenclatura de esta clase DAO '" + className
						+ "' está mal implementada y no está acorde a la normativa, debe finalizar por 'DAO' o 'DAOImpl'.");

				context.reportIssue(this, classTree,
						"SJ1027: La nomenclatura de esta clase DAO '" + className
								+ "' está mal implementada y no está acorde a la normativa, "
								+ "debe finalizar por 'DAO' o 'DAOImpl'.");

			}
		}

		super.visitMethodInvocation(methodInvocationTree);
	}
}
