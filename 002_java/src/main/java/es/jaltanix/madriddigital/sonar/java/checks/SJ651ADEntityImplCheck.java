/*
 * Checks classes in packages with a "domain" segment against entity conventions and reports each
 * breach on the class or field name. scanFile resets the per-file state, skips files ending in
 * "Id.java", and scans the tree, with visitPackage setting targetPackage first. visitClass reads
 * the class annotations, requires @Entity, Serializable, equals and hashCode, and collects
 * constructors. It calls super only after its own checks, so visitVariable sees the annotation
 * flags when checking that fields are private and have accessors. After the scan, scanFile decides
 * whether a no-argument constructor exists.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.MethodTreeUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;
import org.sonar.plugins.java.api.tree.VariableTree;

public class SJ651ADEntityImplCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ651ADEntityImplCheck.class);
	/**
	 * Same shape as the DAO pattern: "com.app.domain" and "com.app.domain.model" match, while
	 * "domain" and "com.app.mydomain" do not.
	 */
	private static final String TARGET_PACKAGE_PATTERN = "((.+)\\.)+domain(\\.(.)+)*";
	/**
	 * These flags are per file, not per class. visitClass sets them for each named class and
	 * nothing clears them until the next scanFile, so an annotation on an outer class also holds
	 * for classes nested in it.
	 */
	private boolean targetPackage;
	private Pattern targetPackagePattern;
	private boolean bypassChecks;
	private boolean entityAnnotation;
	private boolean dataAnnotation;
	private boolean valueAnnotation;
	private boolean equalsFound;
	private boolean hashCodeFound;
	private boolean noArgsConstructor;
	private boolean requiredArgsConstructor;
	private boolean allArgsConstructor;
	private boolean constructorEmptyParamFound;
	private boolean constructorAllParamsFound;
	private boolean constructorMinimumParamFound;
	private boolean getterNotation;
	private boolean setterNotation;
	/**
	 * Names of fields whose accessors carry a mapping annotation. The minimum list keeps only
	 * those marked nullable = false that are not of type List.
	 */
	private List<String> constructorAllParamList;
	private List<String> constructorMinimumParamList;
	/**
	 * Constructors of every named class in a target package, read by scanFile after the scan.
	 */
	private List<MethodTree> classConstructors;
	/**
	 * The last named class visited; the no-argument constructor issue is placed on its name.
	 */
	private ClassTree nonCompliantClassTree;
	protected JavaFileScannerContext context;

	@Override
	public void scanFile(JavaFileScannerContext context) {

		// Files such as PedidoId.java are not checked at all, and the state is not reset for them.
		if (context.getInputFile().filename().endsWith("Id.java")) {
			return;
		}

		targetPackage = false;
		bypassChecks = false;
		entityAnnotation = false;
		dataAnnotation = false;
		valueAnnotation = false;
		equalsFound = false;
		hashCodeFound = false;
		noArgsConstructor = false;
		requiredArgsConstructor = false;
		allArgsConstructor = false;
		classConstructors = new ArrayList<>();
		constructorAllParamList = new ArrayList<>();
		constructorMinimumParamList = new ArrayList<>();
		constructorAllParamsFound = false;
		constructorEmptyParamFound = false;
		constructorMinimumParamFound = false;
		getterNotation = false;
		setterNotation = false;
		nonCompliantClassTree = null;

		// Compiled on the first scanned file and reused afterwards.
		if (targetPackagePattern == null) targetPackagePattern = Pattern.compile(TARGET_PACKAGE_PATTERN, Pattern.DOTALL);
		this.context = context;
		scan(context.getTree());

		// Constructors are collected during visitClass. They can only be evaluated after the scan.
		// Without any constructor, written or made by Lombok, the compiler supplies the one without
		// arguments.
		if (classConstructors.isEmpty() && !allArgsConstructor && !requiredArgsConstructor && !valueAnnotation) constructorEmptyParamFound = true;
		// A declared constructor with zero parameters also satisfies the rule. Constructors with 2
		// and 0 parameters set the flag, while a single constructor with 1 parameter does not.
		for (MethodTree constructorTree : classConstructors) {
			Integer constructorParamsSize = constructorTree.parameters().size();
			if (constructorParamsSize == 0) constructorEmptyParamFound = true;
		}

		// Revisar que, tras las revisiones, si en el package target, sin ByPassChecks, tenemos todos los elementos requeridos, reportar
		if (targetPackage && !bypassChecks && !constructorEmptyParamFound && !noArgsConstructor && nonCompliantClassTree != null) {
			// Reported once per file, and only in a target package with no zero-parameter
			// constructor, written or implicit, and no @NoArgsConstructor. nonCompliantClassTree
			// is null only when no named class was visited.
			LOGGER.debug("SJ651: La clase de dominio debe incluir un constructor sin argumentos");
			context.reportIssue(this, nonCompliantClassTree.simpleName(), "SJ651: La clase de dominio debe incluir un constructor sin argumentos");
		}

	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			if (targetPackagePattern.matcher(packageName).matches()) {
				targetPackage = true;
			}
		}
		super.visitPackage(packageDeclarationTree);
	}

	@Override
	public void visitVariable(VariableTree variableTree) {

		// Only fields declared directly in a class body are checked: a local variable or a
		// parameter has a non-CLASS parent, and enum, interface and record bodies have other
		// kinds. @Data or @Value on any class seen so far switches the field checks off.
		if (!dataAnnotation && !valueAnnotation && targetPackage && !bypassChecks && variableTree.parent().is(Tree.Kind.CLASS)) {

			// serialVersionUID is exempt from both the private rule and the accessor search.
			if (!"serialVersionUID".equals(variableTree.symbol().name())) {

				String variableName = variableTree.symbol().name();
				String capitalizedVariableName = StringUtils.capitalize(variableName);
				boolean getterFound = false;
				boolean setterFound = false;
				boolean isList = false;

				// Los atributos deben ser privados
				if (!variableTree.symbol().isPrivate()) {
					LOGGER.debug("SJ651: attribute {} should be private!", variableName);
					context.reportIssue(this, variableTree.simpleName(), "SJ651: Todos los atributos de la clase deben de ser privados");
				}

				// Compares only the simple type name: a List<Linea> field counts, while an
				// ArrayList or Set field does not.
				if ("List".equals(variableTree.type().symbolType().name())) {
					isList = true;
				}

				// Solo comprobar los atributos no static
				if (variableTree.symbol().isPrivate() && !variableTree.symbol().isStatic() && !getterNotation && !setterNotation) {

					// Only private instance fields need accessors. A class-level @Getter or
					// @Setter turns the accessor search off for the rest of the file.
					List<AnnotationTree> variableAnnotationsList = variableTree.modifiers().annotations();
					boolean hasCampoAuditoriaAnnotation = false;
					boolean hasGetterAnnotation = false;
					boolean hasSetterAnnotation = false;

					boolean isNullableFalse = false;

					// @Getter or @Setter on the field itself replaces the matching accessor
					// method, and @AtlasAuditarCampo marks the field as audited.
					for (AnnotationTree variableAnnotationTree : variableAnnotationsList) {

						if (variableAnnotationTree.annotationType().lastToken() != null) {
							String annotationLastToken = variableAnnotationTree.annotationType().lastToken().text();
							LOGGER.debug("SJ651: annotation in variable:  {}", annotationLastToken);
							if (annotationLastToken.equals("AtlasAuditarCampo")) {
								hasCampoAuditoriaAnnotation = true;
							}
							if (annotationLastToken.equals("Getter")) {
								hasGetterAnnotation = true;
							}
							if (annotationLastToken.equals("Setter")) {
								hasSetterAnnotation = true;
							}
						}

					}

					// Por cada atributo privado, comprobar que existe su correspondiente geteter/setter
					ClassTree classTree = (ClassTree) variableTree.parent();

					// Accessors are looked up only in the class that declares the field, and
					// members after both are found are skipped.
					for (Tree member : classTree.members()) {
						if (member.is(Tree.Kind.METHOD) && (!getterFound || !setterFound)) {

							MethodTree methodTree = (MethodTree) member;
							String methodName = methodTree.simpleName().name();

							boolean isGetter = methodName.startsWith("get");
							boolean isGetterIs = methodName.startsWith("is");
							boolean isSetter = methodName.startsWith("set");
							// For field "activo" the capitalised name is "Activo". "getActivo" and
							// "setActivo" give "Activo" after three characters, and "isActivo"
							// gives it after two. Names shorter than the prefix give "", which
							// never equals a non-empty capitalised name.
							String methodVariable = methodName.length() >= 3 ? methodName.substring(3) : "";
							String methodIsVariable = methodName.length() >= 2 ? methodName.substring(2) : "";

							if (isGetter && capitalizedVariableName.equals(methodVariable)) {
								getterFound = true;
							}
							if (isSetter && capitalizedVariableName.equals(methodVariable)) {
								setterFound = true;
							}
							if (isGetterIs && capitalizedVariableName.equals(methodIsVariable)) {
								getterFound = true;
							}

							// Existe getter y/o setter para el atributo
							if (capitalizedVariableName.equals(methodVariable) || capitalizedVariableName.equals(methodIsVariable)) {

								// Collects the simple names of the accessor's annotations, other
								// than AtlasAuditarCampo, to tell whether the accessor maps a
								// column or a relation.
								List<String> methodAnnotationList = new ArrayList<String>();

								for (AnnotationTree methodAnnotationTree : methodTree.modifiers().annotations()) {

									String annotationLastToken = methodAnnotationTree.annotationType().lastToken().text();
									if ("AtlasAuditarCampo".equals(annotationLastToken)) {
										hasCampoAuditoriaAnnotation = true;
									} else {
										methodAnnotationList.add(annotationLastToken);
									}
									// Each annotation is searched for an assignment nullable =
									// false, as in @Column(nullable = false).
									NullableFalseVisitor nullableFalseVisitor = new NullableFalseVisitor();
									methodAnnotationTree.accept(nullableFalseVisitor);
									if (nullableFalseVisitor.isNullableFalse) {
										isNullableFalse = true;
									}
								}

								if (!hasCampoAuditoriaAnnotation && !methodAnnotationList.contains("AtlasAuditarCampo") &&
										(methodAnnotationList.contains("Column") || methodAnnotationList.contains("OneToMany") ||
												methodAnnotationList.contains("ManyToMany") || methodAnnotationList.contains("ManyToOne") ||
												methodAnnotationList.contains("OneToOne") || methodAnnotationList.contains("JoinColumn") ||
												methodAnnotationList.contains("EmbeddedId"))) {
									// A mapped, non-audited field is added to the all-parameters
									// list once. If it is also nullable = false and not a List, it
									// goes into the minimum list too.
									if (!constructorAllParamList.contains(variableName)) constructorAllParamList.add(variableName);
									if (isNullableFalse && !constructorMinimumParamList.contains(variableName) && !isList) {
										constructorMinimumParamList.add(variableName);
									}
								}

							}
						}
					}

					// Both messages can be reported for the same field, one for the missing getter
					// and one for the missing setter.
					if (!getterFound && !hasGetterAnnotation) {
						LOGGER.debug("SJ651: no getter found for private variable {}", variableName);
						context.reportIssue(this, variableTree.simpleName(),
								"SJ651: El atributo " + variableName + " no tiene su correspondiente método getter/is");
					}
					if (!setterFound && !hasSetterAnnotation) {
						LOGGER.debug("SJ651: no setter found for private variable {}", variableName);
						context.reportIssue(this, variableTree.simpleName(),
								"SJ651: El atributo " + variableName + " no tiene su correspondiente método setter");
					}
				}
			}
		}

		super.visitVariable(variableTree);
	}

	@Override
	public void visitClass(ClassTree classTree) {

		// This is set before the package test. After the scan it refers to the last named class
		// visited, including nested ones; anonymous classes have no name and are not checked.
		if (classTree.simpleName() != null) nonCompliantClassTree = classTree;

		// Anonymous classes have no simple name and are skipped. Named classes outside a target
		// package are not checked here but are still recorded in nonCompliantClassTree.
		if (targetPackage && !bypassChecks && classTree.simpleName() != null) {

			// Comprobar, solo en package target, las anotaciones de la clase
			List<AnnotationTree> annotationTreeList = classTree.modifiers().annotations();
			// Annotations are matched by their last token, so @Entity and
			// @javax.persistence.Entity count alike.
			for (AnnotationTree annotationTree : annotationTreeList) {

				if (annotationTree.annotationType().lastToken() != null) {

					String annotationLastToken = annotationTree.annotationType().lastToken().text();
					if (annotationLastToken.equals("Entity")) entityAnnotation = true;
					if (annotationLastToken.equals("Data")) dataAnnotation = true;
					if (annotationLastToken.equals("Value")) valueAnnotation = true;
					if (annotationLastToken.equals("NoArgsConstructor")) noArgsConstructor = true;
					if (annotationLastToken.equals("RequiredArgsConstructor")) requiredArgsConstructor = true;
					if (annotationLastToken.equals("AllArgsConstructor")) allArgsConstructor = true;
					if (annotationLastToken.equals("Getter")) getterNotation = true;
					if (annotationLastToken.equals("Setter")) setterNotation = true;
					// @EqualsAndHashCode stands in for both methods.
					if (annotationLastToken.contentEquals("EqualsAndHashCode")) {
						hashCodeFound = true;
						equalsFound = true;
					}
				}

			}
			// entityAnnotation is file-wide, so a nested class visited after an @Entity class
			// passes this check.
			if (!entityAnnotation) {
				LOGGER.debug("SJ651: *** Domain class should have an Entity annotation! There isn't any!");
				context.reportIssue(this, classTree.simpleName(), "SJ651: No se ha declarado la clase con la anotación Entity");
			}

			// Comprobar la interfaz Serializable
			if (classTree.superInterfaces().isEmpty()) {
				LOGGER.debug("SJ651: class does not implements any interface");
				context.reportIssue(this, classTree.simpleName(), "SJ651: La clase de dominio debe implementar la interface Serializable");
			} else {
				boolean interfaceSerializableFound = false;
				for (TypeTree interfaceType : classTree.superInterfaces()) {
					String interfaceTypeName = interfaceType.lastToken().text();
					if ("Serializable".equals(interfaceTypeName)) {
						interfaceSerializableFound = true;
					}
				}
				if (!interfaceSerializableFound) {
					LOGGER.debug("SJ651: class does not implements Serializable");
					context.reportIssue(this, classTree.simpleName(), "SJ651: La clase de dominio debe implementar la interface Serializable");
				}
			}

			// Buscar equals/hashCode y recoger los constructores
			for (Tree member : classTree.members()) {
				// equals and hashCode are recognised by signature through MethodTreeUtils.
				// Constructors are kept for scanFile, which judges them only after the whole file
				// is scanned.
				if (member.is(Tree.Kind.METHOD)) {
					MethodTree methodTree = (MethodTree) member;
					if (MethodTreeUtils.isEqualsMethod(methodTree)) {
						equalsFound = true;
					}
					if (MethodTreeUtils.isHashCodeMethod(methodTree)) {
						hashCodeFound = true;
					}
				}
				if (member.is(Tree.Kind.CONSTRUCTOR)) {
					MethodTree constructorTree = (MethodTree) member;
					classConstructors.add(constructorTree);
				}
			}

			// @Data and @Value generate equals and hashCode, and a direct JapiAbstractEntity
			// superclass also exempts the class.
			if (!dataAnnotation && !valueAnnotation) {

				boolean isJapiAbstractEntity = extiendeJapiAbstractEntity(classTree);

				if (!isJapiAbstractEntity) {

					if (!equalsFound) {
						LOGGER.debug("SJ651: class does not implements equals method!");
						context.reportIssue(this, classTree.simpleName(), "SJ651: Falta implementar el método equals");
					}

					if (!hashCodeFound) {
						LOGGER.debug("SJ651: class does not implements hashCode method!");
						context.reportIssue(this, classTree.simpleName(), "SJ651: Falta implementar el método hashCode");
					}
				}
			}
		}

		// Visiting members after the class checks lets visitVariable see this class's annotation
		// flags.
		super.visitClass(classTree);
	}

	/**
	 * Compares only the first and last token of each assignment: "nullable = false" gives
	 * "nullable" and "false".
	 */
	private class NullableFalseVisitor extends BaseTreeVisitor {

		private boolean isNullableFalse = false;

		@Override
		public void visitAssignmentExpression(AssignmentExpressionTree assignmentExpressionTree) {
			String firstToken = assignmentExpressionTree.firstToken().text();
			String lastToken = assignmentExpressionTree.lastToken().text();
			if (firstToken.equals("nullable") && lastToken.equals("false")) {
				isNullableFalse = true;
			}
			super.visitAssignmentExpression(assignmentExpressionTree);
		}

	}

	/**
	 * Only the direct superclass is examined, matched by its last token. A class without an
	 * extends clause gives false.
	 */
	private boolean extiendeJapiAbstractEntity(ClassTree classTree) {
		TypeTree superClassTree = classTree.superClass();
		if (superClassTree != null) {
			if (superClassTree.lastToken().text().equals("JapiAbstractEntity")) {
				return true;
			}
		}
		return false;
	}
}
