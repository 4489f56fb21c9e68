/*
 * Flags methods in DAO classes whose use of stored-procedure calls is incomplete. For each file
 * with semantic information, visitPackage records whether the package matches the DAO pattern, and
 * visitImport records whether the file imports java.sql.CallableStatement or java.sql.*. When that
 * import was seen, visitClass runs checkMethod over the direct methods of each top-level class.
 * checkMethod walks a method body with VariableVisitor and with MethodInvocationVisitor, and
 * reports an issue on the method name unless the findings are all absent or all present.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.MethodMatchers;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "SJ624", name = "Llamada a procedimientos almacenados de Oracle",
		description = "La llamada a procedimientos almacenados de Oracle desde los DAO debe hacerse con un CallableStatement, su ejecución (execute, executeQuery o executeUpdate) y doWork.")
public class SJ624AdStoredProcCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ624AdStoredProcCheck.class);
	/**
	 * Requires "dao" as a whole package segment after at least one other segment: "com.app.dao"
	 * and "com.app.dao.impl" match, while "dao", "com.appdao" and "com.app.daos" do not.
	 */
	private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
	/**
	 * Kept from scanFile onward so that checkMethod can report issues against the file being
	 * scanned.
	 */
	private JavaFileScannerContext context;
	/**
	 * Receivers are matched as java.sql.PreparedStatement; CallableStatement extends that
	 * interface, so calls made on it match too.
	 */
	private MethodMatchers executeMethodMatchers = MethodMatchers.create().ofTypes("java.sql.PreparedStatement").names("execute", "executeQuery", "executeUpdate").withAnyParameters().build();
	private MethodMatchers doWorkMethodMatchers = MethodMatchers.create().ofTypes("org.hibernate.Session").names("doWork").withAnyParameters().build();
	/**
	 * Compiled on the first scanned file and reused for every later file.
	 */
	private Pattern daoPackagePattern;
	/**
	 * Per-file flags that scanFile resets, because one instance of the check scans many files. The
	 * visitor handles the package, then the imports, then the types, so both flags are set before
	 * any class is reached.
	 */
	private boolean daoPackage;
	private boolean callableStatementImport;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Without a semantic model the symbols and types used by the matchers and by
		// VariableVisitor are not resolved, so the whole file is skipped.
		if (context.getSemanticModel() != null) {
			daoPackage = false;
			callableStatementImport = false;
			if (daoPackagePattern == null) {
				daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
			}
			this.context = context;
			scan(context.getTree());
		}
	}

	@Override
	public void visitImport(ImportTree tree) {
		String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
		// The import only counts inside a DAO package; daoPackage is already known here because
		// the package declaration is visited before the imports.
		if ((importName.contains("java.sql.*") || importName.contains("java.sql.CallableStatement")) && daoPackage) {
			LOGGER.debug("SJ624: Class imports:  {}", importName);
			callableStatementImport = true;
		}
		super.visitImport(tree);
	}

	@Override
	public void visitClass(ClassTree classTree) {

		// Nested classes are skipped. Methods of a top-level class are only judged when the file
		// imports CallableStatement.
		if (this.callableStatementImport && !isInnerClass(classTree)) {

			String className = classTree.simpleName().name();
			LOGGER.debug("SJ624: Visit class: {}", className);

			for (Tree member : classTree.members()) {
				if (member.is(Tree.Kind.METHOD)) {

					MethodTree methodTree = (MethodTree) member;

					String methodName = methodTree.simpleName().name();
					LOGGER.debug("SJ624: -----------  Visit method: {}", methodName);
					checkMethod(methodTree);
					LOGGER.debug("SJ624: -----------  Leave method: {}", methodName);

				}
			}
		}

		super.visitClass(classTree);
	}

	public void checkMethod(MethodTree methodTree) {
		// Si el método se encuentra dentro de un dao
		if (!daoPackage || methodTree.symbol().isInterface()) {
			// Methods outside a DAO package and interface methods are traversed but never judged.
			super.visitMethod(methodTree);
			return;
		}
		// A method without a body has nothing to judge.
		if (methodTree.block() != null) {

			VariableVisitor variableVisitor = new VariableVisitor();
			// Both visitors walk the whole method, including its parameters and nested lambdas. A
			// CallableStatement parameter therefore counts as a declaration, and calls inside a
			// lambda given to doWork count as well.
			methodTree.accept(variableVisitor);

			MethodInvocationVisitor methodInvocationVisitor = new MethodInvocationVisitor();
			methodTree.accept(methodInvocationVisitor);

			boolean callableDeclaration = variableVisitor.isCallableDeclared();
			boolean executeMethodInvoked = methodInvocationVisitor.isCalledExecuteMethods();
			boolean doWorkInvoked = methodInvocationVisitor.isCalledDoWorkMethod();

			LOGGER.debug("SJ624: ------------------------------- method summary: ");
			LOGGER.debug("SJ624: ------------------------------------- CallableStatement is imported?                     {}", callableStatementImport);
			LOGGER.debug("SJ624: ------------------------------------- CallableStatement is declared?                     {}", callableDeclaration);
			LOGGER.debug("SJ624: ------------------------------------- execute / executeQuery / executeUpdate is invoked? {}", executeMethodInvoked);
			LOGGER.debug("SJ624: ------------------------------------- doWork is invoked?                                 {}", doWorkInvoked);

			// Compliant means either no trace of a procedure call at all, or the full pattern.
			// Example: session.doWork(c -> { CallableStatement cs = c.prepareCall(sql);
			// cs.execute(); }) in a file importing java.sql.* makes all four values true and
			// passes. A method that only calls executeUpdate on a PreparedStatement has execute
			// true and declaration false, so it is reported. When called from visitClass,
			// callableStatementImport is already true.
			if ((!callableDeclaration && !executeMethodInvoked && !doWorkInvoked) ||
					(callableDeclaration && callableStatementImport && executeMethodInvoked && doWorkInvoked)) {
				LOGGER.debug("SJ624: ------------------------------------------ call to procedure ok!");
			} else {
				LOGGER.debug("SJ624: ------------------------------------------ ISSUE FOUND!");
				context.reportIssue(this, methodTree.simpleName(), "SJ624: La llamada a procedimientos almacenados de Oracle no es correcta");
			}

		}
		super.visitMethod(methodTree);
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ624: packageName: {}", packageName);
			if (daoPackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("SJ624: package is dao");
				daoPackage = true;
			}
		}

		super.visitPackage(packageDeclarationTree);
	}

	/**
	 * Both flags start false and, once a matching invocation is seen anywhere in the method, stay
	 * true.
	 */
	private class MethodInvocationVisitor extends BaseTreeVisitor {

		private boolean isCalledExecuteMethods = false;

		private boolean isCalledDoWorkMethod = false;

		@Override
		public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {

			String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();

			String methodTypeName = ExpressionUtils.methodName(methodInvocationTree).symbol().name();

			List<String> metodos = Arrays.asList("execute", "executeQuery", "executeUpdate");

			// An invocation also counts when its method symbol has one of the three names,
			// whatever the receiver type.
			if (executeMethodMatchers.matches(methodInvocationTree) || metodos.contains(methodTypeName)) {
				LOGGER.debug("SJ624: ------------------------------- invocation: {}.{}", methodTypeName, methodInvocationName);
				isCalledExecuteMethods = true;
			}

			// doWork is accepted by name alone, so a doWork call on any type sets the flag.
			if (doWorkMethodMatchers.matches(methodInvocationTree) || "doWork".equals(methodInvocationName)) {
				LOGGER.debug("SJ624: ------------------------------- invocation: {}.{}", methodTypeName, methodInvocationName);
				isCalledDoWorkMethod = true;
			}

			super.visitMethodInvocation(methodInvocationTree);
		}

		boolean isCalledExecuteMethods() {
			return isCalledExecuteMethods;
		}

		boolean isCalledDoWorkMethod() {
			return isCalledDoWorkMethod;
		}

	}

	/**
	 * Compares only the simple name of the declared type, so a type named CallableStatement from
	 * any package is counted.
	 */
	private class VariableVisitor extends BaseTreeVisitor {

		private boolean isCallableDeclared = false;

		@Override
		public void visitVariable(VariableTree variableTree) {
			String variableType = variableTree.type().symbolType().name();
			String variableName = variableTree.simpleName().name();

			if ("CallableStatement".equals(variableType)) {
				LOGGER.debug("SJ624: ------------------------------- Variable: {} {}", variableType, variableName);
				isCallableDeclared = true;
			}

			super.visitVariable(variableTree);
		}

		boolean isCallableDeclared() {
			return isCallableDeclared;
		}

	}

	/**
	 * Walks up the parent chain to the compilation unit, counting enclosing classes, enums,
	 * interfaces, annotation types and records after the class itself. A count above 1 means the
	 * class is nested.
	 */
	private static boolean isInnerClass(ClassTree classTree) {

		boolean parent = true;
		boolean innerClass = false;
		Tree parentTree = classTree.parent();
		int classCounter = 1;

		while (parent) {
			LOGGER.trace("SJ624: checking inner class ({} classes): parent kind: {}", classCounter, parentTree.kind().name());
			// The walk stops only at the compilation unit; blocks, methods and other non-type
			// trees on the way up are passed over without being counted.
			if (parentTree.is(Tree.Kind.COMPILATION_UNIT)) {
				parent = false;
			} else if (parentTree.is(Tree.Kind.CLASS, Tree.Kind.ENUM, Tree.Kind.INTERFACE, Tree.Kind.ANNOTATION_TYPE, Tree.Kind.RECORD)) {
				classCounter++;
			}
			parentTree = parentTree.parent();
		}

		if (classCounter > 1) {
			innerClass = true;
		}

		LOGGER.debug("SJ624: is inner class: {} (tree has {} classes)", innerClass, classCounter);

		return innerClass;

	}

}
