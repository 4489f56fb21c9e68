/*
 * Reports reflection use: imports from java.lang.reflect, variables typed Method or Field, and
 * calls listed in REFLECTION_METHODS whose result type is Class, Field or Method. visitPackage
 * runs first and sets ignorar_paquete when the package matches the ws.client pattern, and every
 * other check then does nothing for that file. Method bodies are searched by a separate
 * MethodInvocationVisitor started from visitClass, while the main walk handles imports, variables
 * and nested classes. The package flag and the compiled pattern are static, so all instances of
 * this check share them.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "SJ059", name = "Uso de la Reflectividad",
		description = "No está permitido el uso de la Reflectividad sin autorización previa de Madrid Digital.")
public class SJ059ReflexionCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ059ReflexionCheck.class);

	/**
	 * Compared with the invoked method's simple name only, and only when the call's result type
	 * passes isClass, isField or isMethod.
	 */
	private static final String[] REFLECTION_METHODS = { "getField", "getFields", "getDeclaredFields", "getMethod",
			"getMethods", "getInterfaces", "getDeclaredInterfaces", "getDeclaredMethod", "getDeclaredMethods",
			"getDeclaredConstructors", "getConstructors", "getName", "getType", "get", "set", "getParameterTypes",
			"getExceptionTypes", "getReturnType", "invoke", "forName" };

	public static final String ISSUE_MESSAGE = "SJ059: No está permitido el uso de la Reflectividad sin autorización previa de Madrid Digital.";

	/** Contexto */
	protected JavaFileScannerContext context;
	
	private static final String REFLECTION_IMPORT = "java.lang.reflect";

	/**
	 * Matches "es.app.ws.client" and "es.app.ws.client.impl" but not "ws.client" on its own,
	 * because a dot must come before "ws".
	 */
	private static final String PATTERN = ".*\\.ws\\.client(\\..*)?";

	/**
	 * Reset at the start of every file and set in visitPackage. Once it is true, each visit method
	 * skips its report.
	 */
	private static boolean ignorar_paquete = false;
	private static boolean infoActiveRule = false;
	
	/** Rule Key */
	private static final String RULE_KEY = "SJ059";
	
	private static Pattern patron;
	
	@Override
	public void scanFile(JavaFileScannerContext context) {
		ignorar_paquete = false;	
		patron = Pattern.compile(PATTERN);
		
		if (!infoActiveRule) {
		    LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
		    infoActiveRule = true;
		}
		this.context = context;		
		scan(context.getTree());
	}
	
	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			if (patron.matcher(packageName).matches()) {
				ignorar_paquete = true;
			}
		}
		super.visitPackage(packageDeclarationTree);
	}

	@Override
	public void visitClass(ClassTree classTree) {
		// When the package is ignored, super.visitClass is not called either, so variables and
		// nested classes below this class are never visited.
		if (classTree != null && classTree.simpleName() != null && !ignorar_paquete) {
			String className = classTree.simpleName().name();
			LOGGER.debug("SJ059: Visit class: {}", className);

			// recorremos los miembros de la clase para ver si hay métodos
			for (Tree member : classTree.members()) {
				if (member.is(Tree.Kind.METHOD)) {
					// comprobamos los métodos
					MethodTree methodTree = (MethodTree) member;
					String methodName = methodTree.simpleName().name();
					LOGGER.debug("SJ059: -----------  Visit method: {}", methodName);
					checkMethod(methodTree);
					LOGGER.debug("SJ059: -----------  Leave method: {}", methodName);
				}
			}
			super.visitClass(classTree);
		}
	}

	private void checkMethod(MethodTree methodTree) {
		// Methods without a body, such as abstract ones, have a null block and are skipped.
		if (!methodTree.symbol().isInterface() && methodTree.block() != null && !ignorar_paquete) {
			// nada que hacer si method es interfaz, le dejamos que tenga reflection!
			MethodInvocationVisitor methodInvocationVisitor = new MethodInvocationVisitor();
			methodTree.accept(methodInvocationVisitor);
		}
	}

	@Override
	public void visitVariable(VariableTree variableTree) {
		// Uses the simple type name, so a variable of any class named Method or Field is reported,
		// whatever its package.
		String variableType = variableTree.type().symbolType().name();
		String simpleName = variableTree.simpleName().name();

		if (("Method".equals(variableType) || "Field".equals(variableType) || "Field[]".equals(variableType)) && !ignorar_paquete) {
			LOGGER.debug("SJ059: ------------------------------- Variable type : {} no puede ser usado", variableType);
			this.context.reportIssue(this, variableTree, ISSUE_MESSAGE);
		}

		super.visitVariable(variableTree);
	}

	@Override
	public void visitImport(ImportTree tree) {
		String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
		// Substring test, so both "java.lang.reflect.Method" and the wildcard import of that
		// package are reported.
		if (importName.contains(REFLECTION_IMPORT) && !ignorar_paquete) {
			LOGGER.debug("Class imports java.lang.reflect.*:  {}", importName.contains(REFLECTION_IMPORT));
			LOGGER.debug("Class package has reflextion import");
			context.reportIssue(this, tree, ISSUE_MESSAGE);
		}
		super.visitImport(tree);
	}

	/**
	 * These three helpers compare the fully qualified type name taken in MethodInvocationVisitor,
	 * and they also accept the short forms.
	 */
	private boolean isClass(String type) {
		return type.equals("Class") || type.equals("Class[]") || type.equals("java.lang.Class") || type.equals("java.lang.Class[]");
	}

	private boolean isMethod(String type) {
		return type.equals("Method") || type.equals("Method[]") || type.equals("java.lang.reflect.Method") || type.equals("java.lang.reflect.Method[]");
	}

	private boolean isField(String type) {
		return type.equals("Field") || type.equals("Field[]") || type.equals("java.lang.reflect.Field") || type.equals("java.lang.reflect.Field[]");
	}

	private class MethodInvocationVisitor extends BaseTreeVisitor {

		private MethodInvocationTree invokedMethod;

		@Override
		public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {
			boolean isReflexionMethodInvoked = false;
			if (!ignorar_paquete) {
				LOGGER.debug("SJ059: ------------------------------- method summary: ");
				String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();
				// This is the type of the invocation expression, meaning the called method's
				// return type, not the receiver's type. Example: clazz.getMethod("m") returns
				// java.lang.reflect.Method and its name is listed, so it is reported;
				// obj.getClass().getName() returns String and is not.
				String methodTypeName = methodInvocationTree.symbolType().fullyQualifiedName();
				
				LOGGER.debug("SJ059: ------------------------------- invocation: {}.{}", methodTypeName, methodInvocationName);
	
				// comprobamos si la llamada al método es de tipo Class, Field o Method
				if ((isClass(methodTypeName) || isField(methodTypeName) || isMethod(methodTypeName))
						&& Arrays.asList(REFLECTION_METHODS).contains(methodInvocationName)) {
					isReflexionMethodInvoked = true;
					invokedMethod = methodInvocationTree;
				}
				LOGGER.debug("SJ059: ------------------------------------- reflexion method is invoked? {}", isReflexionMethodInvoked);
				if (isReflexionMethodInvoked) {
					LOGGER.debug("SJ059: ------------------------------------- reflexion method invoked, reporting issue...");
					context.reportIssue(SJ059ReflexionCheck.this, methodInvocationTree, ISSUE_MESSAGE);
				}
				// Reached only when the package is not ignored, so invocations nested in arguments
				// and chained receivers are examined too.
				super.visitMethodInvocation(methodInvocationTree);
			}
		}
	}
}
