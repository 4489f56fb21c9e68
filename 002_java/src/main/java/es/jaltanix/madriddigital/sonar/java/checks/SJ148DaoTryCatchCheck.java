package es.jaltanix.madriddigital.sonar.java.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ListTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ThrowStatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TryStatementTree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 *
 * SJ148 Envolver las llamadas a dao con un try-catch
 *
 */

public class SJ148DaoTryCatchCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "SJ148";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ148DaoTryCatchCheck.class);

	// Patrones de las clases a tratar:
	private static final String SERVICES_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

	/**
	 * Accepts names starting with an uppercase letter and ending exactly in DAO, for example
	 * UserDAO; UserDao does not match.
	 */
	private static final String DAO_OBJECT_REGEXP = "^[A-Z][a-zA-Z0-9]*(DAO)$";

	private JavaFileScannerContext context;

	private List<String> daoVariablesList;

	private Pattern servicesPackagePattern;

	private boolean servicesPackage;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// The DAO name list is recreated per file so names from one file do not apply to another.
		this.daoVariablesList = new ArrayList<>();

		/**
		 *
		 * Inicializa las condiciones:
		 *
		 * 1. Debe existir y cumplir el patrón definido la declaracion del paquete
		 *
		 */

		this.servicesPackage = false;

		if (this.servicesPackagePattern == null) {
			servicesPackagePattern = Pattern.compile(SERVICES_PACKAGE_PATTERN, Pattern.DOTALL);
		}

		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitClass(ClassTree tree) {
		if (tree != null && tree.simpleName() != null) {
			LOGGER.debug("{} - Checking class:  {}", RULE_KEY, tree.simpleName());
			final VariableDaoClassVisitor variableDaoClassVisitor = new VariableDaoClassVisitor();
			// The class is walked for DAO fields before its methods are visited, so fields
			// declared after a method still count; local variables of DAO type are collected too.
			tree.accept(variableDaoClassVisitor);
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

			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitMethod(MethodTree methodTree) {

		if (this.servicesPackage && !this.daoVariablesList.isEmpty()) {

			final String methodName = methodTree.simpleName().name();
			// Methods that declare ServiceException in their throws clause are exempt from the
			// try-catch requirement.
			final boolean serviceExceptionThrow = checkThrowServiceException(methodTree.throwsClauses());

			LOGGER.debug("{}: Checking method: {}", RULE_KEY, methodName);

			// 1. Comprobación de que el metodo tiene invocaciones a las variables DAO
			final VariableDaoMethodVisitor variableDaoMethodVisitor = new VariableDaoMethodVisitor();
			methodTree.accept(variableDaoMethodVisitor);
			if (variableDaoMethodVisitor.daoVariableUsed) {

				// 2. Comprobación de que tiene al menos un try/catch alrededor de las llamadas a
				// los metodos DAO
				final TryCatchVisitor tryCatchVisitor = new TryCatchVisitor();
				methodTree.accept(tryCatchVisitor);
				// One try with any catch anywhere in the method satisfies the rule; it does not
				// have to surround the DAO call.
				if (!tryCatchVisitor.hasTryCatch && !serviceExceptionThrow) {
					context.reportIssue(this, methodTree.simpleName(),
							"SJ148: Aparece un objeto DAO y no se ha incluido dentro de un bloque try-catch");
				}
			}
		}

		super.visitMethod(methodTree);
	}

	private class TryCatchVisitor extends BaseTreeVisitor {

		private boolean hasTryCatch = false;
		private boolean hasDataAccessException = false;

		/**
		 *
		 * Visita el bloque try-catch y continua la visita al contenido del bloque
		 * comprobando si tiene una excepcion de tipo DataAccessException
		 *
		 * @see org.sonar.plugins.java.api.tree.BaseTreeVisitor#visitTryStatement(org.sonar.plugins.java.api.tree.TryStatementTree)
		 */
		@Override
		public void visitTryStatement(TryStatementTree tree) {
			if (tree != null) {
				LOGGER.debug("{}: Checking try with  {} catches", RULE_KEY, tree.catches().size());

				// Once a try with catches is seen, a later try with only finally keeps it set.
				hasTryCatch = hasTryCatch || !tree.catches().isEmpty();

				if (hasTryCatch) {
					final List<CatchTree> catches = tree.catches();
					for (final CatchTree catchTree : catches) {
						// The last token of the catch type is read, so qualified names still
						// match; for a multi-catch only the last alternative is seen.
						String exceptionName = catchTree.parameter().type().lastToken().text();
						LOGGER.debug("{}: Exception type: {}", RULE_KEY, exceptionName);
						// Once set, this stays true for the rest of the method, including throws
						// in later try blocks.
						if (exceptionName.equals("DataAccessException")) {
							hasDataAccessException = true;
						}
					}
				}

				super.visitTryStatement(tree);
			}
		}

		/**
		 *
		 * Visita la expresion lanzada dentro del bloque try-catch
		 *
		 * @see org.sonar.plugins.java.api.tree.BaseTreeVisitor#visitThrowStatement(org.sonar.plugins.java.api.tree.ThrowStatementTree)
		 */
		@Override
		public void visitThrowStatement(ThrowStatementTree tree) {

			// A throw is only checked after some try with catches has been seen, and only when it
			// creates a new instance.
			if (tree != null && tree.expression().is(Tree.Kind.NEW_CLASS) && hasTryCatch) {

				final NewClassTree newClassTree = (NewClassTree) tree.expression();
				String exceptionTypeName = newClassTree.identifier().firstToken().text();
				LOGGER.debug("{}: *** Cheking Exception type: {} ", RULE_KEY, exceptionTypeName);

				// Plain ServiceException is accepted only if a DataAccessException catch was
				// found; a subclass is accepted through the file lookup alone.
				if (exceptionTypeName.equals("ServiceException") && hasDataAccessException) {
					LOGGER.debug("{}: Exception type: {} is ServiceException and Catch exception is DataAccessException, nothing to do",
							RULE_KEY, exceptionTypeName);
				} else if (ExcepcionAMedidaCorrecta(exceptionTypeName)){
					LOGGER.debug("{}: Exception type: {} is not ServiceException but heritage of it and Catch exception is DataAccessException, nothing to do",
							RULE_KEY, exceptionTypeName);
				}else {
					LOGGER.debug("{}: reporting issue...", RULE_KEY);
					context.reportIssue(SJ148DaoTryCatchCheck.this, tree,
							"SJ148: La excepción relanzada no es de tipo ServiceException ni hereda de esta.");
				}
				super.visitThrowStatement(tree);

			}
		}
	}
	
	/**
	 * 
	 * Permite comprobar si una excepcion heredada dentro del proyecto hereda de ServiceException
	 * 
	 * @param exceptionName
	 */
	public boolean ExcepcionAMedidaCorrecta(String exceptionName) {
		// The lookup is a plain text search for this exact phrase, so extra spaces, generics or a
		// qualified supertype make it fail.
		String regex = exceptionName + " extends ServiceException";

		String pathAdHocException="";
		String fileOriginal = context.getInputFile().filename().toString();
		// The file name is used as a regex, so dots in it match any character; the result is the
		// directory part of the path.
		String baseDir = context.getInputFile().uri().getPath().toString().replaceAll("(" + fileOriginal + ")","");
		if (baseDir.contains("services")) {
			// The exception is expected at the path before the first "services", plus
			// exceptions/Name.java; for /p/app/services/x/ this is /p/app/exceptions/Name.java.
			pathAdHocException = baseDir.split("services")[0] + "exceptions" + File.separator + exceptionName + ".java";
		}

		// A missing file, including the empty path when no "services" appears, lands in the catch
		// and counts as not a subclass.
		try {
			InputStream in = new FileInputStream(pathAdHocException);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// The first matching line returns true; the reader is only closed through the
				// underlying stream.
				if (line.contains(regex)) {
					in.close();
					return true;

				}
			}
			in.close();
			return false;

		} catch (IOException ioEx) {
			LOGGER.debug("SJ135-NewMethod: unable to process file " + pathAdHocException + ":" + ioEx);
			return false;
		}
	}

	/**
	 *
	 * Recorre las declaraciones de variables de la clase para almacenar las
	 * declaraciones de objetos DAO
	 *
	 */
	private class VariableDaoClassVisitor extends BaseTreeVisitor {

		@Override
		public void visitVariable(VariableTree tree) {

			if (tree != null && tree.type().firstToken() != null) {

				String variableType = tree.type().firstToken().text();
				String variableName = tree.simpleName().name();

				if (variableType.matches(DAO_OBJECT_REGEXP) && !daoVariablesList.contains(variableName)) {
					daoVariablesList.add(variableName);
				}

				super.visitVariable(tree);
			}
		}
	}

	/**
	 *
	 * Recorre las invocaciones a metodos para comprobar que se llama a un metodo
	 * DAO
	 *
	 */
	private class VariableDaoMethodVisitor extends BaseTreeVisitor {

		private boolean daoVariableUsed = false;

		@Override
		public void visitMethodInvocation(MethodInvocationTree tree) {

			if (tree != null && tree.methodSelect() != null && tree.methodSelect().is(Tree.Kind.MEMBER_SELECT)) {

				final MemberSelectExpressionTree memberSelectExpressionTree = (MemberSelectExpressionTree) tree
						.methodSelect();

				final String identifier = memberSelectExpressionTree.identifier().name();
				final String expression = ExpressionsHelper.concatenate(memberSelectExpressionTree);

				LOGGER.debug("{}: identifier:  {}", RULE_KEY, identifier);
				LOGGER.debug("{}: expression:  {}", RULE_KEY, expression);

				List<String> variableExpression = new ArrayList<String>(Arrays.asList(expression.split("\\.")));

				for (final String daoVariable : daoVariablesList) {
					// The call chain is split on dots and each part compared with DAO names, so
					// userDAO.find() and this.userDAO.find() both match.
					if (variableExpression.contains(daoVariable)) {
						daoVariableUsed = true;
					}
				}

				final String firstInvocation = tree.methodSelect().firstToken().text();
				LOGGER.debug("{}: first invocation: {}", RULE_KEY, firstInvocation);
				// A chain starting with getDao counts as DAO use whatever its return type.
				if ("getDao".equals(firstInvocation)) {
					daoVariableUsed = true;
				}

				// A call whose own type name looks like a DAO type also counts as DAO use.
				if (tree.methodSelect().symbolType() != null) {
					String returnType = tree.methodSelect().symbolType().name();
					LOGGER.debug("{}: return type: {}", RULE_KEY, returnType);
					if (returnType.matches(DAO_OBJECT_REGEXP)) {
						daoVariableUsed = true;
					}
				}

			}

			super.visitMethodInvocation(tree);
		}
	}


	/**
	 * Se comprueba si el metodo tiene entre sus "throws" la clase ServiceException
	 * La ServiceException se usa en la capa superior para la gestion de los errores de DAO (sustituyendo al try-catch)
	 * @param lista
	 * @return boolean
	 */
	public static boolean checkThrowServiceException(ListTree lista) {

		// se pasa de ListTree a Array
		Object[] array = lista.toArray();

		// se hace un foreach el array para recorrer toda la lista
		for (Object obj : array) {

			// se compara el objeto con el string que queremos saber si esta o no
			if (obj.toString().equals("ServiceException")) {
				return true;
			}
		}
		return false;
	}
}
