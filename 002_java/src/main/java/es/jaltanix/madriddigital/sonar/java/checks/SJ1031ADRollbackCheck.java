package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewArrayTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Clase que detecta si se hace uso del rollback con un RuntimeException y/o ServiceException. Esto quiere decir que el
 * desarrollador debe de asegurarse que al hacer uso del rollbackFor debe de devolver un tipo ServiceException y/o
 * Runtime Exception.
 */
public class SJ1031ADRollbackCheck extends BaseTreeVisitor implements JavaFileScanner {
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1031ADRollbackCheck.class);

	protected static final String RULE_KEY = "SJ1031";

	private static final String SERVICE_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";
	private boolean servicePackage;
	private Pattern servicePackagePattern;
	protected JavaFileScannerContext context;

	/**
	 * To print info of the active rule.
	 */
	private boolean infoActiveRule = false;
	/**
	 * Static map shared by all instances; replaced at each scanFile, so it only holds rollbackFor
	 * lists of the current file.
	 */
	private static HashMap<String, List<String>> exceptionsMethod;

	@Override
	public void scanFile(JavaFileScannerContext context) {

		// Print info:
		if (!infoActiveRule) {
			LOGGER.debug("SJ1031: --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}

		// Por defecto...
		this.servicePackage = false;

		// Si no se ha compilado la expresión regular...
		if (this.servicePackagePattern == null) {
			servicePackagePattern = Pattern.compile(SERVICE_PACKAGE_PATTERN, Pattern.DOTALL);
		}

		// Reinicio de las excepciones por metodo
		exceptionsMethod = new HashMap<>();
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

			// Si es un package donde debieramos detectar errores:
			if (this.servicePackagePattern.matcher(packageName).matches()) {
				this.servicePackage = true;
			}

			super.visitPackage(packageDeclarationTree);
		}
	}

	@Override
	public void visitAnnotation(AnnotationTree annotationTree) {
		if (servicePackage) {
			// Two levels up from an annotation on a method is the method; annotations elsewhere
			// are ignored.
			if (annotationTree.parent().parent().is(Tree.Kind.METHOD)) {
				MethodTree methodTree = (MethodTree) annotationTree.parent().parent();
				String methodName = methodTree.simpleName().name();

				String annotationLastToken = annotationTree.annotationType().lastToken().text();

				if (annotationLastToken.equals("Transactional")) {

					Arguments arguments = annotationTree.arguments();

					for (ExpressionTree item : arguments) {

						// A single unnamed value, like @Transactional("txManager"), names no
						// rollbackFor and is skipped.
						if (!item.is(Tree.Kind.ASSIGNMENT)) {
							continue;
						}
						AssignmentExpressionTree assignmentTree = (AssignmentExpressionTree) item;

						if (item.firstToken().text().matches("rollbackFor")) {

							// The array form "rollbackFor = {A.class, B.class}" is recorded, and a
							// single class value "rollbackFor = A.class" as a list of one.
							if (assignmentTree.expression().is(Tree.Kind.NEW_ARRAY, Tree.Kind.MEMBER_SELECT)) {
								List<ExpressionTree> expressionTreesList = assignmentTree.expression().is(Tree.Kind.NEW_ARRAY)
										? ((NewArrayTree) assignmentTree.expression()).initializers()
										: Collections.singletonList(assignmentTree.expression());
								List<String> exceptionsList = new ArrayList<String>();

								for (ExpressionTree expressionTree : expressionTreesList) {
									if (expressionTree.is(Tree.Kind.MEMBER_SELECT)) {
										String memberSelectExpressionTree = ExpressionsHelper.concatenate(expressionTree);
										// ServiceException and RuntimeException are left out of
										// the list because the rollback check always accepts them.
										if (!memberSelectExpressionTree.equals("ServiceException.class")
												&& !memberSelectExpressionTree.equals("RuntimeException.class")) {

											exceptionsList.add(memberSelectExpressionTree);
										}
									}
								}
								// Cada vez que encontremos el rollbackFor ya definido, quiere decir que es el
								// ultimo, y por lo tanto este es el definitivo
								exceptionsMethod.put(methodName, exceptionsList);

							}
						}
					}
				}
			}

		}

		super.visitAnnotation(annotationTree);
	}

	@Override
	public void visitMethodInvocation(MethodInvocationTree tree) {
		String methodInvocationName = ExpressionUtils.methodName(tree).name();

		// si el metodo es un rollback
		if (methodInvocationName.equals("rollback")) {
			CatchTree ct = null;
			String exceptionName = "";
			MethodTree mt = null;
			String methodName = "";

			try {
				// Fixed parent depth for a rollback call statement directly inside a catch block,
				// then up to the enclosing method.
				ct = (CatchTree) tree.parent().parent().parent();
				mt = (MethodTree) tree.parent().parent().parent().parent().parent().parent();
			} catch (ClassCastException cce) {
				// Si el padre es synchronized, class u otro diferente de catch se
				// producira el cast exception debido a que el parent es diferente al definido
				try {
					// Second fixed depth covers a rollback nested one block deeper inside the
					// catch; any other shape leaves ct or mt null and nothing is reported.
					ct = (CatchTree) tree.parent().parent().parent().parent().parent();
					mt = (MethodTree) tree.parent().parent().parent().parent().parent().parent().parent().parent();
				} catch (ClassCastException e) {
					// Puede pasar que se haga el rollback en la clase TransactionSynchronization que
					// es una interfaz dentro de TransactionSynchronizationManager, y tiene varios
					// metodos que no son nuestra incumbencia, por lo que dejamos vacio el catch
				} catch (Exception e) {
					// Si no cumple ningun catch, o el tipo de token no es el que queremos controlar
					// fallara y por lo tanto lo dejamos controlado y continuamos, sin perder
					// informacion
				}
			}

			// If either lookup failed the call is skipped silently.
			if (ct != null && mt != null) {
				// Only the simple last token of the caught type is used, so a multi-catch yields
				// only its last type.
				exceptionName = ct.parameter().type().lastToken().text();
				methodName = mt.simpleName().name();

				// Methods with rollbackFor entries on this file are checked against them; rollback
				// calls visited before the annotation find no entry and fall to the else branch.
				if (exceptionsMethod.get(methodName) != null) {
					// La excepcion capturada esta definida si aparece en alguna del rollbackFor
					boolean definedException = false;
					for (String exception : exceptionsMethod.get(methodName)) {
						// An exception listed as "MyException.class" or "a.b.MyException.class"
						// covers a catch of "MyException", not one of "Exception".
						if (("." + exception).endsWith("." + exceptionName + ".class")) {
							definedException = true;
						}
					}
					// Any type whose name contains RuntimeException or ServiceException is
					// accepted, including subclasses with those names in them.
					if (!exceptionName.contains("RuntimeException") && !exceptionName.contains("ServiceException")
							&& !definedException) {

						LOGGER.debug("SJ1031 : (REPORT ISSUE) Se ha encontrado con una excepcion no definida en el rollbackFor ('"
								+ exceptionName + "') del metodo de servicio '" + methodName + "'");

						context.reportIssue(this, tree,
								"SJ1031: Se ha encontrado con una excepcion no definida en el rollbackFor ('"
										+ exceptionName + "') del metodo de servicio '" + methodName + "'");
					}

				} else {
					// Without a recorded rollbackFor list only the two accepted exception families
					// pass.
					if (!exceptionName.contains("RuntimeException") && !exceptionName.contains("ServiceException")) {

						LOGGER.debug("SJ1031 : (REPORT ISSUE) Se ha encontrado con una excepcion no definida en el rollbackFor ('"
								+ exceptionName + "') del metodo de servicio '" + methodName + "'");

						context.reportIssue(this, tree,
								"SJ1031: Se ha encontrado con una excepcion no definida en el rollbackFor ('"
										+ exceptionName + "') del metodo de servicio '" + methodName + "'");
					}
				}
			}
		}
		super.visitMethodInvocation(tree);
	}
}
