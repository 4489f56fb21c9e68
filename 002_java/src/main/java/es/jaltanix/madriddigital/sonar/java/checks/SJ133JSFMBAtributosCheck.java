/*
 * Reports problems with the fields declared directly in classes whose package name ends in ".jsf".
 * A field that is not private is reported, and a private non-static field is reported when it has
 * no getter (get or is) or no setter, whether as a method or through Lombok annotations. scanFile
 * resets the per-file state and starts the tree walk, which reaches the package, then the imports,
 * then the classes. visitPackage sets isJsfPackage, visitImport fills classImports with Lombok
 * imports, and visitClass records class-level @Data or @Value. visitVariable reads all of this
 * state, so it depends on that visiting order.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

public class SJ133JSFMBAtributosCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "SJ133";
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ133JSFMBAtributosCheck.class);
	/**
	 * Matched with endsWith, so a package such as "app.web.jsf" qualifies while
	 * "app.web.jsf.beans" does not.
	 */
	private static final String JSF_VALIDATORS_PACKAGE_PATTERN = ".jsf";
	private static final List<String> LOMBOK_ANNOTATIONS = Arrays.asList("Getter", "Setter", "Data", "Value");
	/**
	 * Compared with "import " plus the dotted name built in visitImport, so importing
	 * lombok.Getter gives "import lombok.Getter".
	 */
	private static final List<String> LOMBOK_IMPORTS = Arrays.asList("import lombok.Getter", "import lombok.Setter",
			"import lombok.Data", "import lombok.Value", "import lombok.*");
	protected JavaFileScannerContext context;
	private boolean isJsfPackage;
	/**
	 * Holds only the names of Lombok imports; whether it is empty decides which of the two
	 * checking branches visitVariable takes for a private field.
	 */
	private List<String> classImports;
	private ClassTree classTree;
	private boolean dataAnnotation;
	private boolean valueAnnotation;
	private List<MethodTree> classConstructors;
	private List<String> constructorAllParamList;
	private List<String> constructorMinimumParamList;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Initializing Class variables
		this.isJsfPackage = false;
		// These fields keep their values from the previous scanFile call, so each one is reset
		// before the new tree is walked.
		this.classImports = new ArrayList<>();
		this.dataAnnotation = false;
		this.valueAnnotation = false;
		this.classConstructors = new ArrayList<>();

		this.context = context;
		scan(context.getTree());
	}

	/**
	 * @implNote Get package and check if it belongs to jsf path
	 * @param tree
	 */
	@Override
	public void visitPackage(PackageDeclarationTree tree) {
		if (tree != null) {
			isJsfPackage = isJsfValidatorPackage(tree);
			super.visitPackage(tree);
		}
	}

	/**
	 * @implNote Visit class variables and check if all variables are private and
	 *           have getters and setters or have lombok annotations
	 * @param tree
	 */
	@Override
	public void visitVariable(VariableTree tree) {
		// Returning here also skips super.visitVariable, so nothing inside this field's
		// initializer is visited.
		if (dataAnnotation || valueAnnotation) {
			return;
		}
		// Only fields declared directly in a class body pass: parameters, local variables and
		// fields of interfaces or enums have a parent of another kind. isJsfPackage stays false
		// when the file has no package declaration.
		if (tree != null && isJsfPackage && tree.parent().is(Tree.Kind.CLASS)) {
			String variableName = tree.simpleName().name();
			LOGGER.debug("{}: Visit variable: {}", RULE_KEY, variableName);
			LOGGER.debug("{}: Class use lombok, checking annotations...", RULE_KEY);

			List<AnnotationTree> variableAnnotationList = new ArrayList<>(tree.modifiers().annotations());
			// Lombok's @Getter and @Setter on the field's class cover the field too.
			variableAnnotationList.addAll(((ClassTree) tree.parent()).modifiers().annotations());

			// Private static fields are exempt, but a static field that is not private reaches the
			// next branch and is reported.
			if (tree.symbol().isPrivate() && tree.symbol().isStatic()) {
				LOGGER.debug("{}: Variable is private and static, nothing to do...", RULE_KEY);
			} else if (!tree.symbol().isPrivate()) {
				LOGGER.debug("{}: Variable is not private, reporting issue...", RULE_KEY);
				context.reportIssue(this, tree.simpleName(),
						RULE_KEY + " : " + "Todos los atributos deben estar definidos como privados.");
			} else if (!classImports.isEmpty()) {
				boolean hasAutowiredAnnotation = false;
				boolean hasLombokAnnotation = false;
				List<String> lombokAnnotations = new ArrayList<>();

				// Checking if variable or its class has any of @Getter, @Setter, @Data
				// or @Value annotations
				for (AnnotationTree variableAnnotation : variableAnnotationList) {
					// An annotation with arguments, such as @Getter(AccessLevel.NONE), has ")" as
					// its last token and so matches none of these names.
					if (variableAnnotation.lastToken().text().equals("Autowired")) {
						hasAutowiredAnnotation = true;
					}
					if (LOMBOK_ANNOTATIONS.contains(variableAnnotation.lastToken().text())) {
						hasLombokAnnotation = true;
						lombokAnnotations.add(variableAnnotation.lastToken().text());
					}
				}

				// A field with no Lombok annotation is checked too, unless it is @Autowired, as
				// in the branch without Lombok.
				if (hasLombokAnnotation || !hasAutowiredAnnotation) {
					boolean getterFound = false;
					boolean setterFound = false;

					for (String lombokAnnotation : lombokAnnotations) {
						if (lombokAnnotation.equals("Getter")) {
							LOGGER.debug("{}: Variable has @Getter lombok annotations", RULE_KEY);
							getterFound = true;
						}
						if (lombokAnnotation.equals("Setter")) {
							LOGGER.debug("{}: Variable has @Setter lombok annotations", RULE_KEY);
							setterFound = true;
						}
						// @Value on the field sets neither flag here, so its getter and setter
						// must still be found as methods below.
						if (lombokAnnotation.equals("Value")) {
							LOGGER.debug("{}: Variable has @Value lombok annotations, checking methods", RULE_KEY);
							checkAllmethods(tree, variableName);
						}
						if (lombokAnnotation.equals("Data")) {
							LOGGER.debug("{}: Variable has @Data lombok annotations, no more annotations are needed",
									RULE_KEY);
							getterFound = true;
							setterFound = true;
						}
					}

					// Checking if method getter and setter exist
					boolean getterMethodFound = false;
					boolean setterMethodFound = false;
					// For a field "total" this gives "Total", so the exact, case-sensitive names
					// getTotal, isTotal and setTotal are searched for.
					String capitalizedVariableName = StringUtils.capitalize(variableName);
					ClassTree classTree = (ClassTree) tree.parent();
					for (Tree member : classTree.members()) {
						if (member.is(Tree.Kind.METHOD)) {
							// Once both methods are found, the remaining members are passed over.
							if (!getterMethodFound || !setterMethodFound) {
								MethodTree methodTree = (MethodTree) member;
								String methodName = methodTree.simpleName().name();
								boolean isGetter = methodName.startsWith("get");
								boolean isGetterIs = methodName.startsWith("is");
								boolean isSetter = methodName.startsWith("set");
								// Example: "setTotal" gives methodVariable "Total", and "isTotal"
								// gives methodIsVariable "Total" while methodVariable stays empty.
								String methodVariable = isGetter || isSetter ? methodName.substring(3) : "";
								String methodIsVariable = isGetterIs ? methodName.substring(2) : "";
								if (isGetter && capitalizedVariableName.equals(methodVariable)) {
									getterMethodFound = true;
								}
								if (isSetter && capitalizedVariableName.equals(methodVariable)) {
									setterMethodFound = true;
								}
								if (isGetterIs && capitalizedVariableName.equals(methodIsVariable)) {
									getterMethodFound = true;
								}
							}
						}
					}

					if (getterFound && setterFound) {
						LOGGER.debug(RULE_KEY + ": getter and setter annotations found for {}", variableName);
					}
					// An issue is raised only when both sources are missing: no @Getter or @Data
					// annotation and no matching method.
					if (!getterFound && !getterMethodFound) {
						LOGGER.debug(RULE_KEY + ": no getter found for private variable {}", variableName);
						context.reportIssue(this, tree.simpleName(), RULE_KEY + ": "
								+ "El atributo " + variableName + " no tiene su correspondiente método getter/is");
					}
					if (!setterFound && !setterMethodFound) {
						LOGGER.debug(RULE_KEY + ": no setter found for private variable {}", variableName);
						context.reportIssue(this, tree.simpleName(), RULE_KEY + ": "
								+ "El atributo " + variableName + " no tiene su correspondiente método setter");
					}
					if (!setterFound || !getterFound) {
						LOGGER.debug("{}: Variable has not all lombok annotations, reporting issue...", RULE_KEY);
					}
				}
			} else {
				// Without a Lombok import, @Autowired fields are exempt. Other fields go to the
				// method visitor, whose flags give the issues.
				boolean hasAutowired = false;
				for (AnnotationTree annotationTree : variableAnnotationList) {
					if (annotationTree.lastToken().text().equals("Autowired")) {
						hasAutowired = true;
					}
				}
				// Here, unlike the Lombok branch, methods are matched ignoring case by
				// VisitAllMethod.
				if (!hasAutowired) {
					VisitAllMethod visitAllMethod = checkAllmethods(tree, variableName);
					if (visitAllMethod.reportGetterIssue) {
						context.reportIssue(this, tree.simpleName(), RULE_KEY + ": "
								+ "El atributo " + variableName + " no tiene su correspondiente método getter/is");
					}
					if (visitAllMethod.reportSetterIssue) {
						context.reportIssue(this, tree.simpleName(), RULE_KEY + ": "
								+ "El atributo " + variableName + " no tiene su correspondiente método setter");
					}
				}
			}
		}
		super.visitVariable(tree);
	}

	/**
	 * Walks the field's class with a fresh VisitAllMethod and returns it so the caller can read
	 * its report flags.
	 */
	private VisitAllMethod checkAllmethods(VariableTree tree, String variableName) {
		// Check if there is a method with the name of a variable
		VisitAllMethod visitAllMethod = new VisitAllMethod(variableName);
		// Walks the field's own class, whose parent visitVariable has checked to be a class.
		((ClassTree) tree.parent()).accept(visitAllMethod);
		return visitAllMethod;
	}

	/**
	 * @implNote Collect the lombok imports of the file
	 * @param tree
	 */
	@Override
	public void visitImport(ImportTree tree) {
		// The package is visited before the imports, so isJsfPackage is already known here;
		// outside such packages no import is recorded.
		if (tree != null && isJsfPackage) {
			String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
			LOGGER.debug("{}: Checking import : {}", RULE_KEY, importName);
			if (LOMBOK_IMPORTS.contains("import " + importName)) {
				LOGGER.debug("{}: Lombok import founded", RULE_KEY);
				classImports.add(importName);
			}

			super.visitImport(tree);
		}
	}

	/**
	 * @implNote Check whether the class is annotated with @Data or @Value
	 * @param classTree
	 */
	@Override
	public void visitClass(ClassTree classTree) {
		// simpleName is null for anonymous classes. When the class is skipped, super.visitClass is
		// not called either, so none of its fields reach visitVariable.
		if (classTree != null && classTree.simpleName() != null && isJsfPackage) {
			String className = classTree.simpleName().name();
			LOGGER.debug("{}: Visit class: {}", RULE_KEY, className);

			List<AnnotationTree> annotationTreeList = classTree.modifiers().annotations();

			for (AnnotationTree annotationTree : annotationTreeList) {
				if (annotationTree.annotationType().lastToken() != null) {
					String annotationLastToken = annotationTree.annotationType().lastToken().text();
					LOGGER.debug(RULE_KEY + ": annotation in class:  {}", annotationLastToken);
					// Only the last token is compared, so @Data and @lombok.Data both count.
					if (annotationLastToken.equals("Data")) {
						dataAnnotation = true;
					}
					if (annotationLastToken.equals("Value")) {
						valueAnnotation = true;
					}
				}
			}

			this.classTree = classTree;

			super.visitClass(classTree);
		}
	}

	/**
	 * @param packageDeclarationTree
	 * @return true if the package is a Jsf Validators package.
	 */
	private boolean isJsfValidatorPackage(final PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("{}: package name: {}", RULE_KEY, packageName);
			if (packageName.endsWith(JSF_VALIDATORS_PACKAGE_PATTERN)) {
				LOGGER.debug("{}: is a jsf validators package", RULE_KEY);
				return true;
			}
		}
		return false;
	}

	/**
	 * @implNote Check if there is a getter or setter method for a variable and
	 *           record whether they were found
	 *
	 */
	private class VisitAllMethod extends BaseTreeVisitor {

		/**
		 * The report flags are derived from the found flags at the end of each visitClass call.
		 */
		private boolean reportGetterIssue = false;
		private boolean getterFounded = false;
		private boolean reportSetterIssue = false;
		private boolean setterFounded = false;
		private String variableName;

		public VisitAllMethod(String variableName) {
			this.variableName = variableName;
		}

		@Override
		public void visitClass(ClassTree classTree) {
			if (classTree != null) {
				List<Tree> classMembers = classTree.members();
				for (Tree member : classMembers) {
					if (member.is(Tree.Kind.METHOD)) {
						MethodTree tree = (MethodTree) member;
						// Matching ignores case: for variable "total", "getTotal" equals
						// "gettotal" ignoring case, and so does "getTOTAL".
						String getterMethodName = "get".concat(variableName);
						String setterMethodName = "set".concat(variableName);
						String booleanGetterMethodName = "is".concat(variableName);
						String methodName = tree.simpleName().name();
						LOGGER.debug("{}: Checking method {} to search setters y getters of : {}", RULE_KEY, methodName,
								variableName);
						if ((methodName.startsWith("get") || methodName.startsWith("is"))
								&& (methodName.equalsIgnoreCase(getterMethodName)
										|| methodName.equalsIgnoreCase(booleanGetterMethodName))) {
							LOGGER.debug("{}: Getter method from {} founded!!!", RULE_KEY, variableName);
							getterFounded = true;
						} else if (methodName.startsWith("set") && methodName.equalsIgnoreCase(setterMethodName)) {
							LOGGER.debug("{}: Setter method from {} founded!!!", RULE_KEY, variableName);
							setterFounded = true;
						}
					}
				}
				reportGetterIssue = !getterFounded;
				reportSetterIssue = !setterFounded;
				// super.visitClass descends into nested classes, where this method runs again with
				// the found flags carried over, so a matching method in a nested class also counts
				// and the report flags are recomputed.
				super.visitClass(classTree);
			}
		}

	}

}
