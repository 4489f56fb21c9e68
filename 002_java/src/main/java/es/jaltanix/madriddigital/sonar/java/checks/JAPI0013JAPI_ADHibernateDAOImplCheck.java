/*
 * Checks the first class declared in each Java file against DAO rules and reports issues on that
 * class. scanFile resets the per-file flags. The tree walk reaches visitPackage before visitClass,
 * so the package flag is already set when the class is examined. A class whose name contains "DAO"
 * must match the naming pattern and sit in a package whose name contains "dao", and if its name
 * contains "DAOImpl" it must extend JapiBaseDAOImpl. Any other class in such a package is reported
 * as not being a DAO. Files are scanned only when a semantic model is present.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

@Rule(key = "JAPI0013", name = "Nomenclatura de los DAO",
		description = "Las clases DAO deben seguir la nomenclatura de la norma (&lt;nombre&gt;DAO o &lt;nombre&gt;DAOImpl), encontrarse dentro de un paquete 'dao', que solo contendrá clases de tipo DAO, y las DAOImpl deben heredar de 'JapiBaseDAOImpl'.")
public class JAPI0013JAPI_ADHibernateDAOImplCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0013JAPI_ADHibernateDAOImplCheck.class);

	protected static final String RULE_KEY = "JAPI0013";

	/**
	 * Instance-level, so the activation debug message is logged once per check instance, not once
	 * per file.
	 */
	private boolean infoActiveRule = false;

	/** Contexto */
	protected JavaFileScannerContext context;

	private boolean daoPackage;

	/**
	 * True until the first class of the file is visited, which means nested and later classes are
	 * never checked.
	 */
	private boolean mainClassName;

	/**
	 * "UserDAO" and "UserDAOImpl" match, while "DAOUser" and a bare "DAO" do not, since at least
	 * one word character must come before the suffix.
	 */
	private static final String DAO_CLASS_PATTERN = "^\\w+(DAO|DAOImpl)$";

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		if (!infoActiveRule) {
			LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}

		mainClassName = true;
		daoPackage = false;

		if (context.getSemanticModel() != null) {
			scan(context.getTree());
		}
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			// Substring test, so any package name containing "dao" anywhere sets the flag.
			if (packageName.contains("dao")) {
				daoPackage = true;
			}
			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitClass(ClassTree classTree) {
		if (classTree != null && classTree.simpleName() != null) {
			if (mainClassName) {
				String className = classTree.simpleName().name();
				String extendsOf = "";
				try {
					// With no extends clause superClass() gives null and the empty default
					// remains. Only the first token is kept, so "JapiBaseDAOImpl<T>" yields
					// "JapiBaseDAOImpl", while a qualified superclass yields its first package
					// segment.
					extendsOf = classTree.superClass().firstToken().text();
				} catch (NullPointerException e) {

				}
				mainClassName = false;
				if (className.contains("DAO")) {
					if (!className.matches(DAO_CLASS_PATTERN)) {
						LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) El nombre de la clase '" + className
								+ "' no corresponde con la nomenclatura de la norma.");
						context.reportIssue(this, classTree,
								RULE_KEY + ": El nombre de la clase '" + className
										+ "' no corresponde con la nomenclatura de la norma.");
					}
					if (!daoPackage) {
						LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La clase '" + className
								+ "' no se encuentra dentro de un paquete 'dao'.");
						context.reportIssue(this, classTree,
								RULE_KEY + ": La clase '" + className + "' no se encuentra dentro de un paquete 'dao'.");
					}
					if (className.contains("DAOImpl") && !extendsOf.contentEquals("JapiBaseDAOImpl")) {
						LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La clase '" + className
								+ "' no contiene la herencia de 'JapiBaseDAOImpl'.");
						context.reportIssue(this, classTree,
								RULE_KEY + ": La clase '" + className
										+ "' no contiene la herencia de 'JapiBaseDAOImpl'.");
					}
				} else if (daoPackage) {
					LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La clase '" + className
							+ "' no es de tipo 'dao' y se encuentra dentro de un paquete 'dao'.");
					context.reportIssue(this, classTree,
							RULE_KEY + ": La clase '" + className + "' no es de tipo 'dao' y se encuentra dentro de un paquete 'dao'.");
				}
			}
		}
		// Runs whether or not the class was checked, so nested classes are still walked, but
		// mainClassName keeps them from being checked.
		super.visitClass(classTree);
	}
}
