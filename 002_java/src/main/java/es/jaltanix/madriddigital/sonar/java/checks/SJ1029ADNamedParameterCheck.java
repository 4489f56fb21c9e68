package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Genera un aviso en las clases DAO con imports de Hibernate cuando una consulta
 * lleva valores literales entre comillas simples en lugar de parametros de Query.
 */
public class SJ1029ADNamedParameterCheck extends BaseTreeVisitor implements JavaFileScanner {

	/**
	 * Key of the rule.
	 */
	protected static final String RULE_KEY = "SJ1029";

	/**
	 * Logger of the class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1029ADNamedParameterCheck.class);

	private JavaFileScannerContext context;

	/**
	 * To print info of the active rule.
	 */
	private static boolean infoActiveRule = false;

	/**
	 * Non-final static fields; changing them at runtime would affect every instance.
	 */
	private static String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
	private static String ERROR = "Debe introducirse el valor de los parametros mediante las funciones de la clase Query.";

	private boolean isDAO = false;
	private boolean hasQueryImport = false;

	@Override
	public void scanFile(JavaFileScannerContext context) {

		// Print info:
		if (!infoActiveRule) {
			LOGGER.debug("SJ1029: --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}

		// Por defecto...
		isDAO = false;
		hasQueryImport = false;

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
			// String.matches compiles the pattern on each call; whole-name match as in the other
			// checks.
			if (packageName.matches(DAO_PACKAGE_PATTERN)) {
				isDAO = true;
			} else {
				isDAO = false;
			}
		}
		// Called even with a null declaration, unlike the other checks, so behaviour on a file
		// without a package rests on BaseTreeVisitor.
		super.visitPackage(packageDeclarationTree);
	}

	@Override
	public void visitImport(ImportTree tree) {
		// Non-short-circuit &: tree is read even when isDAO is false.
		if (isDAO & tree != null) {
			String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
			// Unescaped dots act as wildcards; "org.hibernate.*" matches any import starting with
			// "org.hibernate", so both branches set the same flag.
			if (importName.matches("org.hibernate.Query")) {
				hasQueryImport = true;
			} else if (importName.matches("org.hibernate.*")) {
				hasQueryImport = true;
			}
		}
		super.visitImport(tree);
	}

	@Override
	public void visitMethodInvocation(MethodInvocationTree tree) {

		if (hasQueryImport && isDAO) {
			String nombreMetodo = ExpressionsHelper.concatenate(tree.methodSelect());
			// Si se invoca createQuery
			if (nombreMetodo.substring(nombreMetodo.indexOf(".") + 1).equals("createQuery")) {
				// Only the first token of the first argument is read: a literal query is caught, a
				// concatenation only if its first piece holds the quote. A call with no arguments
				// throws here.
				String consulta = tree.arguments().listIterator().next().firstToken().text();
				if (consulta.contains("'")) {
					LOGGER.debug("{}: (REPORT ISSUE) " + ERROR, RULE_KEY);

					context.reportIssue(this, tree, "SJ1029: " + ERROR);

				}
			}
		}

		super.visitMethodInvocation(tree);
	}

	@Override
	public void visitVariable(VariableTree tree) {

		if (hasQueryImport && isDAO) {
			// Detectada la variable, si estoy en un DAO seleccionamos la variable y el
			// tipo, si cumple string y al inicio from "parametro" puedo
			// decir que hemos encontrado una query y por lo tanto indicamos fallo
			try{
				// initializer() is null for variables with no initializer; the catch below turns
				// that into a debug log instead of stopping the scan.
				String contVariable = tree.initializer().firstToken().text();

				// Token text keeps its quotes, so this matches literals starting exactly with
				// lower-case "from".
				if (contVariable.startsWith("\"from")) {
					if (contVariable.contains("'")) {
						LOGGER.debug("{}: (REPORT ISSUE) " + ERROR, RULE_KEY);

						context.reportIssue(this, tree, "SJ1029: " + ERROR);

					}
				}
			}catch(NullPointerException np) {
				LOGGER.debug("{}: NullPointerException" + ERROR, RULE_KEY);
			}
		}
		super.visitVariable(tree);
	}

}
