/*
 * Reports methods in services-layer packages that declare a thrown type without one of the
 * accepted exception suffixes. scanFile clears the two package flags, compiles the package
 * patterns on first use, keeps the context and starts the tree scan. visitPackage sets the flags
 * from the package declaration, which is visited before the classes, so visitMethod sees them
 * already set for the file. visitMethod then checks every type in each method's throws clause and
 * raises one issue on the method name for each rejected type. A file with no package declaration
 * keeps both flags false and gets no issues.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 *
 * SJ145 Validar tipado de las excepciones en la capa de servicios
 *
 */

@Rule(key = "SJ145", name = "Validar tipado de las excepciones en la capa de servicios",
		description = "Las excepciones lanzadas por los métodos de la capa de servicios deben ser de tipo ServiceException o JapiException.")
public class SJ145ServicesMethodsServiceExceptionCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "SJ145";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ145ServicesMethodsServiceExceptionCheck.class);

	// Patrones de las clases a tratar:
	private static final String SERVICES_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

	/**
	 * Its dots are unescaped, so each one matches any character; a package such as
	 * es.app.services.facade.impl matches.
	 */
	private static final String SERVICES_FACADE_PACKAGE_PATTERN = "(.+).services.facade(.)*";

	private static final String SERVICE_EXCEPTION = "ServiceException";

	private static final String JAPI_EXCEPTION = "JapiException";

	private static final String DERIVATE_SERVICE_EXCEPTION_1 = "AsfResultadoException";

	private static final String DERIVATE_SERVICE_EXCEPTION_2 = "UsignerResultadoException";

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
		// The flags are reset for each file because the same instance scans many files; without
		// this, one services file would mark the next.
		this.servicesFacadePackage = false;

		// Patterns are compiled once per instance and reused for later files.
		if (this.servicesPackagePattern == null) {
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
		// Anonymous classes have a null simple name, so their bodies and methods are not
		// traversed.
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

		if ((this.servicesPackage || this.servicesFacadePackage) && !methodTree.throwsClauses().isEmpty()) {

			final String methodName = methodTree.simpleName().name();

			LOGGER.debug("{}: Checking method: {}", RULE_KEY, methodName);

			final List<TypeTree> throwsClauses = methodTree.throwsClauses();

			for (final TypeTree throwClause : throwsClauses) {

				// Only the first token is compared; for a plain name like ServiceException, that
				// token is the whole name.
				final String exceptionTypeName = throwClause.firstToken().text();

				LOGGER.debug("{}: Checking exception: {}", RULE_KEY, exceptionTypeName);

				// Suffix matching also accepts derived names: CustomServiceException passes, while
				// IOException is reported.
				if (exceptionTypeName.endsWith(SERVICE_EXCEPTION) || exceptionTypeName.endsWith(JAPI_EXCEPTION)
						|| exceptionTypeName.endsWith(DERIVATE_SERVICE_EXCEPTION_1)
						|| exceptionTypeName.endsWith(DERIVATE_SERVICE_EXCEPTION_2)) {

					LOGGER.debug("{}: Exception type: {} is ServiceException or JapiException, nothing to do", RULE_KEY,
							exceptionTypeName);
				} else {
					LOGGER.debug("{}: reporting issue...", RULE_KEY);
					// One issue is raised per rejected type, all on the method name, so throws
					// IOException, SQLException yields two.
					context.reportIssue(this, methodTree.simpleName(),
							"SJ145: La excepción lanzada no es de tipo ServiceException o JapiException");
				}
			}
		}

		// Always descends, so methods of nested named classes are checked as well.
		super.visitMethod(methodTree);

	}
}
