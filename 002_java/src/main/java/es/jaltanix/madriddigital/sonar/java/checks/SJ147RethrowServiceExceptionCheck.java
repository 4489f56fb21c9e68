/*
 * Reports throw statements inside methods of services-layer packages that create an exception
 * whose type name does not end in ServiceException. scanFile resets the package flags, compiles
 * the patterns on first use and scans; visitPackage sets the flags from the package declaration
 * before any class is visited. For each method in a matching file, visitMethod records its throws
 * types and runs a fresh TryCatchVisitor over the method. That visitor remembers the latest catch
 * parameter name and reports each qualifying throw new expression on the throw statement itself.
 * In other files visitMethod stops at the method, so method bodies are not traversed.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ThrowStatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 *
 * Entregar a la capa superior una excepción relanzada que no sea de tipo
 * "ServiceException"
 *
 */

public class SJ147RethrowServiceExceptionCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "SJ147";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ147RethrowServiceExceptionCheck.class);

	// Patrones de las clases a tratar:

	private static final String SERVICES_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

	private static final String SERVICES_FACADE_PACKAGE_PATTERN = "(.+).services.facade(.)*";

	private static final String SERVICE_EXCEPTION = "ServiceException";

	/**
	 * Appended to for every method in a matching file and not cleared by scanFile, so it keeps
	 * growing across files.
	 */
	private List<String> EXCEPTIONS_IN_METHODS = new ArrayList<>();

	private JavaFileScannerContext context;

	private Pattern servicesPackagePattern;

	private Pattern servicesFacadePackagePattern;

	private boolean servicesPackage;

	private boolean servicesFacadePackage;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		/**
		 *
		 * Inicializa las condiciones:
		 *
		 * 1. Debe existir y cumplir el patrón definido la declaracion del paquete
		 *
		 */

		this.servicesPackage = false;
		// Reset for each file since the instance is reused; otherwise one services file would mark
		// the next.
		this.servicesFacadePackage = false;

		if (servicesPackagePattern == null) {
			servicesPackagePattern = Pattern.compile(SERVICES_PACKAGE_PATTERN, Pattern.DOTALL);
		}
		if (servicesFacadePackagePattern == null) {
			servicesFacadePackagePattern = Pattern.compile(SERVICES_FACADE_PACKAGE_PATTERN, Pattern.DOTALL);
		}

		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitClass(ClassTree tree) {
		// Anonymous classes have a null simple name, so their methods are never checked.
		if (tree != null && tree.simpleName() != null) {
			LOGGER.debug("{} - Checking class:  {}", RULE_KEY, tree.simpleName());
			super.visitClass(tree);
		}
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {

		if (packageDeclarationTree != null) {

			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");

			LOGGER.debug("{}: packageName: {}", RULE_KEY, packageName);

			if (servicesPackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("{}: Is service package", RULE_KEY);
				this.servicesPackage = true;
			}

			if (servicesFacadePackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("{}: Is service facade package", RULE_KEY);
				this.servicesFacadePackage = true;
			}

			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitMethod(MethodTree methodTree) {

		// Unlike SJ145, descent into the method happens only inside this branch.
		if (methodTree != null && (this.servicesPackage || this.servicesFacadePackage)) {
			final String methodName = methodTree.simpleName().name();

			for (TypeTree throwClause : methodTree.throwsClauses()) {
				LOGGER.debug("{}: Method throws Exception: {}", RULE_KEY, throwClause.toString());
				EXCEPTIONS_IN_METHODS.add(throwClause.toString());
			}

			LOGGER.debug("{}: Checking method: {}", RULE_KEY, methodName);

			// A new visitor is created per method, so the catch parameter name from one method
			// does not carry into the next.
			TryCatchVisitor tryCatchVisitor = new TryCatchVisitor();

			methodTree.accept(tryCatchVisitor);
			super.visitMethod(methodTree);
		}

	}

	private class TryCatchVisitor extends BaseTreeVisitor {

		/**
		 * Starts empty and holds the most recent catch parameter name; it is not reset when the
		 * catch block ends.
		 */
		private String exceptionVariableName = "";

		/**
		 *
		 * Visita el bloque catch
		 *
		 * @see org.sonar.plugins.java.api.tree.BaseTreeVisitor#visitCatch(org.sonar.plugins.java.api.tree.CatchTree)
		 */
		@Override
		public void visitCatch(CatchTree tree) {
			if (tree != null) {
				exceptionVariableName = tree.parameter().simpleName().name();
				super.visitCatch(tree);
			}
		}

		/**
		 *
		 * Visita las excepciones lanzadas para comprobar de que tipo son
		 *
		 * @see org.sonar.plugins.java.api.tree.BaseTreeVisitor#visitThrowStatement(org.sonar.plugins.java.api.tree.ThrowStatementTree)
		 */
		@Override
		public void visitThrowStatement(ThrowStatementTree tree) {

			// Only throw new ... is examined; rethrowing a variable, as in throw e;, produces no
			// issue.
			if (tree != null && tree.expression().is(Tree.Kind.NEW_CLASS)) {

				NewClassTree newClassTree = (NewClassTree) tree.expression();
				// For new ServiceException(msg, e) this is ServiceException; the later suffix test
				// also accepts names such as DaoServiceException.
				String exceptionTypeName = newClassTree.identifier().firstToken().text();
				Arguments arguments = newClassTree.arguments();

				for (ExpressionTree argument : arguments) {
					String argumentName = argument.firstToken().text();
					if (exceptionVariableName.equals(argumentName)) {

					}
				}

				// TODO validar que argumenta es usado por lo metodos

				if (!exceptionTypeName.endsWith(SERVICE_EXCEPTION)) {
					LOGGER.debug("{}: Exception is not SERVICE_EXCEPTION type", RULE_KEY);
					LOGGER.debug("{}: reporting issue...", RULE_KEY);
					// The outer instance is passed because reportIssue needs the check rather than
					// this inner visitor; the issue is placed on the throw statement.
					context.reportIssue(SJ147RethrowServiceExceptionCheck.this, tree,
							"SJ147: La excepci\u00c3\u00b3n lanzada no es de tipo \u00e2\u20ac\u0153ServiceException\u00e2\u20ac\ufffd");
				}
				super.visitThrowStatement(tree);
			}
		}
	}

}
