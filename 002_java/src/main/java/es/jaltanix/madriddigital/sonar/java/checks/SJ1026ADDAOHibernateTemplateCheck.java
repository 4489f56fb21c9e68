package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * Clase que genera un aviso en las clases DAO si se usa getSessionFactory fuera de
 * una invocacion de doWork o de getHibernateTemplate en la misma linea.
 */
public class SJ1026ADDAOHibernateTemplateCheck extends BaseTreeVisitor implements JavaFileScanner {
	protected static final String RULE_KEY = "SJ1026";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1026ADDAOHibernateTemplateCheck.class);
	protected JavaFileScannerContext context;

	/**
	 * To print info of the active rule.
	 */
	private boolean infoActiveRule = false;

	/**
	 * Needs at least one package segment before "dao"; a package named just "dao" does not match.
	 * Example: "a.b.dao" and "a.dao.impl" match, "a.daos" does not.
	 */
	private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
	private Pattern daoPackagePattern;
	private boolean daoPackage;
	private boolean hasDoWork = false;
	private boolean callHibernateTemplate = false;
	/**
	 * Line of the first call seen on the current source line; hasDoWork and callHibernateTemplate
	 * only describe calls on that same line.
	 */
	private int actualInvocationLine = 0;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Por defecto...
		this.daoPackage = false;

		// Print info:
		if (!this.infoActiveRule) {
			LOGGER.debug("SJ1026: --------> ### Active Rule & Scanning code... ###");
			this.infoActiveRule = true;
		}

		// Si no se ha compilado la expresión regular...
		if (this.daoPackagePattern == null) {
			// Compiled lazily once and then reused by every later file this instance scans.
			this.daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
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

			// matches() requires the whole package name to fit the pattern, not just part of it.
			if (this.daoPackagePattern.matcher(packageName).matches()) {
				this.daoPackage = true;
			}

			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {

		String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();

		if (this.daoPackage) {
			// Files whose path contains this name are never checked, whatever their package.
			if (!context.getInputFile().uri().getPath().contains("ClienteDAOImpl.java")) {

				// Calls on a line already seen only update state; once a doWork is found there, a
				// later getSessionFactory on that line is not reported.
				if (methodInvocationTree.firstToken().line() == this.actualInvocationLine) {
					if (methodInvocationName.equals("doWork")) {
						this.hasDoWork = true;
					} else if (methodInvocationName.equals("getSessionFactory") && !this.hasDoWork) {
						LOGGER.debug(
								"SJ1026: (REPORT ISSUE line {} ) Solo se permite usar getSessionFactory para la invocacion de doWork()",
								methodInvocationTree.firstToken().line());

						context.reportIssue(this, methodInvocationTree,
								"SJ1026: Solo se permite usar getSessionFactory para la invocacion de doWork()");
					}
				}
				// Nueva linea: si la invocacion es a doWork o a getHibernateTemplate activamos
				// hasDoWork para no reportar el getSessionFactory de esa linea
				else {
					// First call seen on a new line starts fresh state for that line.
					this.actualInvocationLine = methodInvocationTree.firstToken().line();
					this.callHibernateTemplate = false;
					// This tests the first token of the whole call expression, so
					// "getHibernateTemplate().x()" counts when the chain begins with it.
					if (methodInvocationTree.firstToken().text().equals("getHibernateTemplate")) {
						this.callHibernateTemplate = true;
					}
					this.hasDoWork = false;
					// hasDoWork was just cleared, so a getSessionFactory that opens a line is
					// always reported unless the line began with getHibernateTemplate.
					if (methodInvocationName.equals("doWork") || callHibernateTemplate) {
						this.hasDoWork = true;
					} else if (methodInvocationName.equals("getSessionFactory") && !this.hasDoWork) {
						LOGGER.debug(
								"SJ1026: (REPORT ISSUE line {} ) Solo se permite usar getSessionFactory para la invocacion de doWork()",
								methodInvocationTree.firstToken().line());

						context.reportIssue(this, methodInvocationTree,
								"SJ1026: Solo se permite usar getSessionFactory para la invocacion de doWork()");
					}
				}
			}
		}

		super.visitMethodInvocation(methodInvocationTree);
	}
}
