/*
 * Reports entity classes in packages whose name matches a "domain" pattern that declare no @Id or
 * @EmbeddedId, or more than one, plus identifiers that are not Integer or lack @GeneratedValue and
 * @SequenceGenerator. scanFile resets the per-file state and scans the tree, and the visitor
 * callbacks fill in that state: visitPackage sets targetPackage, visitClass may set bypassChecks,
 * and visitVariable and visitMethod count identifier annotations and report on each one. Once the
 * scan ends, scanFile reports the zero or multiple identifier case. An @EmbeddedId getter is
 * passed to validateEmbeddedIdMethod, which uses validateEmbeddedIdAttributes to decide whether
 * the class looks like a many-to-many relation table.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.LiteralTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewArrayTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Works as both a tree visitor and a file scanner, so the per-file fields below are shared between
 * scanFile and the visit callbacks that scan() triggers.
 */
public class SJ300EntityIdentifierCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ300EntityIdentifierCheck.class);

	//Audit columns, not counted as regular attributes
	private static final List<String> CAMPOS_AUDITORIA_LIST = Arrays.asList("cd_usu_alta", "cd_usu_modif", "cd_usu_baja", "fc_alta_fila", "fc_modif_fila", "fc_baja_fila");

	//Tablas catalogos generales
	private static final List<String> TABLAS_CATALOGOS_GENERALES_LIST = Arrays.asList("DUAL", "GAT", "USU", "USUI", "CATA",
			"SUCA", "F60", "USUG", "USUC", "USUPJ", "USUP", "USUARIO", "EXPE",
			"DBA_EXPE", "DBA_SUCA", "DBA_CATA", "DBA_GAT", "DBA_USU", "DBA_USUI", "DBA_USUG", "DBA_USUC", "DBA_USUPJ", "DBA_USUP", "SIS", "TRAZ", "DOMI");

	/**
	 * Needs at least one package segment followed by a dot right before "domain", then optionally
	 * more dot-separated segments. For example, "es.a.domain" and "es.a.domain.model" match, while
	 * "domain" alone and "es.a.subdomain" do not.
	 */
	private static final String TARGET_PACKAGE_PATTERN  = "((.+)\\.)+domain(\\.(.)+)*";	//java packages pattern: ....domain(.*)*

	/**
	 * Compared with symbolType().name(), which is a simple type name, so a java.lang.Integer
	 * identifier passes while a primitive int (name "int") or a Long is reported.
	 */
	public static final String INTEGER = "Integer";
	public static final String EMBEDDED_ID = "EmbeddedId";

	//Global class variables
	private boolean targetPackage;
	/**
	 * Once set during a file, it stays true until the next scanFile, and every later annotation
	 * loop skips its work.
	 */
	private boolean bypassChecks;
	private Integer idAnnotationCount;
	/**
	 * Compiled lazily on the first scanFile call and then reused by later calls.
	 */
	private Pattern targetPackagePattern;
	protected JavaFileScannerContext context;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Reset first so that results from a previous scanFile call do not leak into this file.
		targetPackage = false;
		bypassChecks = false;
		idAnnotationCount = 0;

		if (targetPackagePattern == null) {
			targetPackagePattern = Pattern.compile(TARGET_PACKAGE_PATTERN, Pattern.DOTALL);
		}

		this.context = context;
		// The package declaration is visited before the class, and class annotations before
		// members, so targetPackage and bypassChecks are already set when fields and methods are
		// counted.
		scan(context.getTree());

		// Only these file-level reports depend on targetPackage. Example: two fields annotated @Id
		// in a domain package leave the count at 2, so the second branch reports "varios
		// atributos".
		if (targetPackage && !bypassChecks && idAnnotationCount == 0) {
			LOGGER.debug("SJ300 *** Domain class should have one attribute with Id annotation! There isn't any!");
			context.reportIssue(this, context.getTree(), "SJ300: No se ha declarado ningún atributo como identificador de la entidad");
		}
		else if (targetPackage && !bypassChecks && idAnnotationCount > 1) {
			LOGGER.debug("SJ300 *** Domain class should have only one attribute with Id annotation! There are more than one!");
			context.reportIssue(this, context.getTree(), "SJ300: Se han declarado varios atributos como identificadores de la entidad");
		}
	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ300 packageName: {}", packageName);

			// matches() needs the whole package name to fit the pattern, not just a substring.
			if (targetPackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("SJ300 package is domain");
				targetPackage = true;
			}
		}
		super.visitPackage(packageDeclarationTree);
	}

	@Override
	public void visitVariable(VariableTree variableTree) {
		// Called for every VariableTree the scan reaches, so annotations on parameters or local
		// variables are counted the same way as field annotations.
		List<AnnotationTree> annotationTreeList = variableTree.modifiers().annotations();
		boolean idAnnotation = false;
		boolean generatedValueAnnotation = false;
		boolean sequenceGeneratorAnnotation = false;

		for (AnnotationTree annotationTree : annotationTreeList) {
			// The last token of the annotation type is used so that @Id and @javax.persistence.Id
			// are treated alike.
			if (annotationTree.annotationType().lastToken() != null && !bypassChecks) {
				String annotationLastToken = annotationTree.annotationType().lastToken().text();
				LOGGER.debug("SJ300 annotation in variable: {}", annotationLastToken);

				// Only plain @Id triggers the @GeneratedValue and @SequenceGenerator checks below,
				// not @EmbeddedId.
				if ("Id".equals(annotationLastToken)) {
					idAnnotation = true;
				}

				if ("Id".equals(annotationLastToken) || EMBEDDED_ID.equals(annotationLastToken)) {
					idAnnotationCount++;
					LOGGER.debug("SJ300 **** Id annotation ({})", idAnnotationCount);

					// Only logs the kind of each annotation argument; nothing is validated here.
					for (ExpressionTree argument : annotationTree.arguments()) {
						String argumentKindName = argument.kind().name();
						LOGGER.debug("SJ300 id annotation argument type: {}", argumentKindName);
					}

					if (variableTree.type() != null) {
						String variableType = variableTree.type().symbolType().name();
						LOGGER.debug("SJ300 variable type is {}", variableType);

						// The count is file-wide, so only the first identifier in the file gets a
						// type report. A second, non-Integer @Id makes the count 2, and this
						// report is skipped in favour of the file-level one.
						if (!INTEGER.equals(variableType) && idAnnotationCount <= 1) {
							LOGGER.debug("SJ300 *** Domain class @Id annotated variable should be Integer");
							context.reportIssue(this, variableTree.type(), "SJ300: El tipo del atributo declarado como identificador no es Integer");
						}
					}
				}

				if (annotationLastToken.equals("GeneratedValue")) {
					generatedValueAnnotation = true;
				}

				if (annotationLastToken.equals("SequenceGenerator")) {
					sequenceGeneratorAnnotation = true;
				}
			}
		}

		// These flags are collected over all of the variable's annotations, so their order does
		// not matter, e.g. @GeneratedValue written before @Id still counts.
		if (idAnnotation && !generatedValueAnnotation && idAnnotationCount <= 1) {
			LOGGER.debug("SJ300 *** Domain class @Id annotated variable should have @GeneratedValue annotation");
			context.reportIssue(this, variableTree.type(), "SJ300: El tipo del atributo declarado como identificador no tiene la anotación @GeneratedValue");
		}

		if (idAnnotation && !sequenceGeneratorAnnotation && idAnnotationCount <= 1) {
			LOGGER.debug("SJ300 *** Domain class @Id annotated variable should have @SequenceGenerator annotation");
			context.reportIssue(this, variableTree.type(), "SJ300: El tipo del atributo declarado como identificador no tiene la anotación @SequenceGenerator");
		}

		// Calls the base visitor so the variable's own subtrees are still scanned.
		super.visitVariable(variableTree);
	}

	@Override
	public void visitMethod(MethodTree methodTree) {
		List<AnnotationTree> annotationTreeList = methodTree.modifiers().annotations();
		boolean idAnnotation = false;
		boolean generatedValueAnnotation = false;
		boolean sequenceGeneratorAnnotation = false;
		String methodName = methodTree.simpleName().name();

		for (AnnotationTree annotationTree : annotationTreeList) {
			if (annotationTree.annotationType().lastToken() != null && !bypassChecks) {
				String annotationLastToken = annotationTree.annotationType().lastToken().text();
				LOGGER.debug("SJ300 annotation in method {}: @{}", methodName, annotationLastToken);

				if (annotationLastToken.equals("Id")) {
					idAnnotation = true;
					idAnnotationCount++;
					LOGGER.debug("SJ300 **** Id annotation ({})", idAnnotationCount);

					for (ExpressionTree argument : annotationTree.arguments()) {
						String argumentKindName = argument.kind().name();
						LOGGER.debug("SJ300 id annotation argument type: {}", argumentKindName);
					}
				}

				// The result of validateEmbeddedIdMethod is ignored here; that method reports its
				// own issues.
				if (annotationLastToken.equals(EMBEDDED_ID)) {
					idAnnotationCount++;
					LOGGER.debug("SJ300 **** EmbeddedId annotation ({})", idAnnotationCount);

					validateEmbeddedIdMethod(methodTree);
				}

				// Only @Id getters must return Integer here. @EmbeddedId return types are checked
				// inside validateEmbeddedIdMethod, under its own conditions.
				if (annotationLastToken.equals("Id") && methodTree.returnType() != null) {
					String returnType = methodTree.returnType().symbolType().name();
					LOGGER.debug("SJ300 method returns {}", returnType);

					if (!INTEGER.equals(returnType) && idAnnotationCount <= 1) {
						LOGGER.debug("SJ300 *** Domain class @Id annotated method should return Integer");
						context.reportIssue(this, methodTree.returnType(), "SJ300: El tipo del método declarado como identificador no es Integer");
					}
				}

				if (annotationLastToken.equals("GeneratedValue")) {
					generatedValueAnnotation = true;
				}

				if (annotationLastToken.equals("SequenceGenerator")) {
					sequenceGeneratorAnnotation = true;
				}
			}
		}

		// Like the field case, both missing-annotation reports are limited to the first identifier
		// counted in the file.
		if (idAnnotation && !generatedValueAnnotation && idAnnotationCount <= 1) {
			LOGGER.debug("SJ300 *** Domain class @Id annotated method should have @GeneratedValue annotation");
			context.reportIssue(this, methodTree, "SJ300: El método declarado como identificador no tiene la anotación @GeneratedValue");
		}

		if (idAnnotation && !sequenceGeneratorAnnotation && idAnnotationCount <= 1) {
			LOGGER.debug("SJ300 *** Domain class @Id annotated method should have @SequenceGenerator annotation");
			context.reportIssue(this, methodTree, "SJ300: El método declarado como identificador no tiene la anotación @SequenceGenerator");
		}

		super.visitMethod(methodTree);
	}

	@Override
	public void visitClass(ClassTree classTree) {
		List<AnnotationTree> annotationTreeList = classTree.modifiers().annotations();

		for (AnnotationTree annotationTree : annotationTreeList) {
			if (annotationTree.annotationType().lastToken() != null && !bypassChecks) {
				String annotationLastToken = annotationTree.annotationType().lastToken().text();
				LOGGER.debug("SJ300 annotation in class:  {}", annotationLastToken);

				//Special case: skip all checks when class is @AtlasLegacy or an @Embeddable ...Id class
				if (annotationLastToken.equals("AtlasLegacy") || (annotationLastToken.equals("Embeddable") && classTree.simpleName() != null && classTree.simpleName().name().endsWith("Id"))) {
					LOGGER.debug("SJ300 Legacy: no more checks");
					bypassChecks = true;
				}

				//Special case: check table name in @Table
				if (annotationLastToken.equals("Table") && !bypassChecks) {
					LOGGER.debug("SJ300 Table");
					Arguments arguments = annotationTree.arguments();
					for (ExpressionTree argument : arguments) {
						String argumentKindName = argument.kind().name();
						LOGGER.debug("SJ300 id annotation argument type: {}", argumentKindName);

						// Only the name = "..." form is read; a positional argument such as
						// @Table("X") is not an assignment and is ignored.
						if (argument.is(Tree.Kind.ASSIGNMENT)) {
							String firstToken = argument.firstToken().text();
							String lastToken = argument.lastToken().text();

							// Only the name = "..." element of @Table is read, and only when its
							// value is a string literal. The first token of the assignment is the
							// element name, and the last token is its value.
							if (firstToken.equals("name") && ((AssignmentExpressionTree) argument).expression().is(Tree.Kind.STRING_LITERAL)) {
								// The token is the quoted string literal, so its first and last
								// characters are dropped. Example: "\"USU_X\"" becomes USU_X.
								String tableName = lastToken.substring(1, lastToken.length() - 1);
								LOGGER.debug("SJ300 **** Table annotation with name = {}", tableName);

								// Example: "usu_datos" matches the catalogue prefix "USU_", and
								// "APP_V_PEDIDOS" contains "_V_", so both disable the checks.
								if (isTablaCatalogosGenerales(tableName) || tableName.contains("_V_")) {
									LOGGER.debug("SJ300 **** Disable checks because table is a view or is in catalogo general!");
									bypassChecks = true;
								}
							}
						}
					}
				}
			}
		}
		super.visitClass(classTree);
	}

	/**
	 * Comprueba si la Table está en la lista de tablas de catálogos generales
	 */
	static boolean isTablaCatalogosGenerales(String table) {
		// Accepts an exact match ignoring case, or an upper-cased name that starts with a list
		// entry followed by "_" or ".". Example: "USUARIOS" is not a catalogue table, because it
		// neither equals USU or USUARIO nor starts with "USU_" or "USUARIO_", while "dba_cata.t1"
		// is one, via "DBA_CATA.".
		for (String tcg : TABLAS_CATALOGOS_GENERALES_LIST) {
			if (table.equalsIgnoreCase(tcg) || table.toUpperCase().startsWith(tcg.concat("_")) || table.toUpperCase().startsWith(tcg.concat("."))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Comprueba si el método anotado con @EmbeddedId tiene las anotaciones necesarias para tener más de 1 campo de identificación
	 */
	private boolean validateEmbeddedIdMethod(MethodTree methodTree) {
		LOGGER.debug("SJ300 Checking method with EmbeddedId annotation...");
		// Accumulates across all annotations of the method, not per annotation.
		Integer idColumnCount = 0;
		String methodName = methodTree.simpleName().name();
		List<AnnotationTree> annotationTreeList = methodTree.modifiers().annotations();

		//Validate number of attributes and audit annotations
		boolean attributesValidation = validateEmbeddedIdAttributes(methodTree);

		if (attributesValidation) {
			for (AnnotationTree annotationTree : annotationTreeList) {
				// Unlike the visitor loops, this one does not test bypassChecks or a null last
				// token.
				String annotationLastToken = annotationTree.annotationType().lastToken().text();
				if (!annotationLastToken.equals(EMBEDDED_ID)) {
					LOGGER.debug("SJ300 @EmbeddedId in method {}:  {}", methodName, annotationLastToken);

					Arguments arguments = annotationTree.arguments();
					for (ExpressionTree argument : arguments) {
						String argumentKindName = argument.kind().name();
						LOGGER.trace("SJ300 @EmbeddedId annotation argument type: {}", argumentKindName);

						// Only array-valued arguments are walked, e.g. {@AttributeOverride(...),
						// @AttributeOverride(...)}. A single annotation value that is not wrapped
						// in braces is not inspected.
						if (argument.is(Tree.Kind.NEW_ARRAY)) {
							NewArrayTree newArrayTree = (NewArrayTree)argument;
							for (ExpressionTree arrayItem : newArrayTree.initializers()) {
								String arrayItemKindName = arrayItem.kind().name();
								LOGGER.trace("SJ300 @EmbeddedId array argument type: {}", arrayItemKindName);

								if (arrayItem.is(Tree.Kind.ANNOTATION)) {
									AnnotationTree arrayItemAnnotation = (AnnotationTree)arrayItem;
									String arrayItemAnnotationSymbolTypeName = arrayItemAnnotation.symbolType().name();
									LOGGER.debug("SJ300 @EmbeddedId array argument annotation: {}", arrayItemAnnotationSymbolTypeName);

									for (ExpressionTree arrayItemAnnotationArgument : arrayItemAnnotation.arguments()) {
										String arrayItemAnnotationArgumentKindName = arrayItemAnnotationArgument.kind().name();
										LOGGER.trace("SJ300 @EmbeddedId array argument annotation argument: @{}", arrayItemAnnotationArgumentKindName);

										if (arrayItemAnnotationArgument.is(Tree.Kind.ASSIGNMENT)) {
											AssignmentExpressionTree assignmentTree = (AssignmentExpressionTree)arrayItemAnnotationArgument;

											IdentifierTree identifierTree = (IdentifierTree)assignmentTree.variable();
											ExpressionTree expressionTree = assignmentTree.expression();

											String identifierTreeName = identifierTree.name();
											String expressionTreeKindName = expressionTree.kind().name();
											LOGGER.trace("SJ300 @EmbeddedId array argument annotation argument assignment identifier name: {}", identifierTreeName);
											LOGGER.trace("SJ300 @EmbeddedId array argument annotation argument assignment value kind: {}", expressionTreeKindName);

											// Only an annotation value such as column =
											// @Column(...) can add to idColumnCount; a string
											// value is logged below.
											if (expressionTree.is(Tree.Kind.ANNOTATION)) {
												// KIND: ANNOTATION
												AnnotationTree annotationAssignmentTree = (AnnotationTree)expressionTree;

												String annotationName = annotationAssignmentTree.symbolType().name();
												LOGGER.debug("SJ300 @EmbeddedId array argument annotation argument annotation: {}", annotationName);

												// Uses the resolved simple type name, so @Column and
												// @JoinColumn count whether or not they are written
												// fully qualified.
												if ("Column".equals(annotationName) || "JoinColumn".equals(annotationName)) {
													for (ExpressionTree annotationAssignmentArgument : annotationAssignmentTree.arguments()) {
														LOGGER.trace("SJ300 @EmbeddedId array argument annotation argument annotation argument kind: {}",
																arrayItemAnnotationArgument.kind().name());

														if (annotationAssignmentArgument.is(Tree.Kind.ASSIGNMENT)) {
															//KIND: ASSIGNMENT
															AssignmentExpressionTree annotationAssignmentArgumentTree = (AssignmentExpressionTree)annotationAssignmentArgument;

															IdentifierTree annotationAssignmentArgumentTreeName = (IdentifierTree)annotationAssignmentArgumentTree.variable();
															ExpressionTree annotationAssignmentArgumentTreeValue = annotationAssignmentArgumentTree.expression();

															if ("name".equals(annotationAssignmentArgumentTreeName.name()) && annotationAssignmentArgumentTreeValue.is(Tree.Kind.STRING_LITERAL)) {
																//KIND: ASSIGNMENT (Literal)
																LiteralTree literalTree = (LiteralTree)annotationAssignmentArgumentTreeValue;
																String argumentString = annotationAssignmentArgumentTreeName.name() + " " + annotationAssignmentArgumentTree.operatorToken().text() + " " + literalTree.value();
																LOGGER.debug("SJ300 @EmbeddedId array argument annotation argument annotation argument value: {}", argumentString);

																// LiteralTree.value() keeps the quotes, so the
																// prefix compared includes the opening quote.
																// Example: name = "ID_PEDIDO" counts, while
																// "id_pedido" does not, because the comparison is
																// case sensitive.
																if (literalTree.value().startsWith("\"ID_")) {
																	idColumnCount++;
																}
															}
															// The precision value is only logged and has no
															// effect on the result.
															if ("precision".equals(annotationAssignmentArgumentTreeName.name()) && annotationAssignmentArgumentTreeValue.is(Tree.Kind.INT_LITERAL)) {
																//KIND: ASSIGNMENT (Literal)
																LiteralTree literalTree = (LiteralTree)annotationAssignmentArgumentTreeValue;
																String argumentString = annotationAssignmentArgumentTreeName.name() + " " + annotationAssignmentArgumentTree.operatorToken().text() + " " + literalTree.value();
																LOGGER.debug("SJ300 @EmbeddedId array argument annotation argument annotation argument value: {}", argumentString);
															}
														}
													}
												}
											} else if (expressionTree.is(Tree.Kind.STRING_LITERAL)) {
												// KIND: STRING LITERAL
												LiteralTree literalTree = (LiteralTree)expressionTree;
												String argumentString = identifierTree.name() + " " + assignmentTree.operatorToken().text() + " " + literalTree.value();
												LOGGER.debug("SJ300 @EmbeddedId array argument annotation argument assignment: {}", argumentString);
											}
										}
									}
								}
							}
						}
					}

					LOGGER.debug("SJ300 @EmbeddedId number of id attributes: {}", idColumnCount);
				}
			}
		} else {
			LOGGER.debug("SJ300: Existen campos que no son de auditoría en la tabla que representará relaciones de muchos a muchos");
			// The issue is attached to the enclosing class's name, not to the method.
			context.reportIssue(this, ((ClassTree)methodTree.parent()).simpleName(),"SJ300: Existen campos que no son de auditoría en la tabla que representará relaciones de muchos a muchos");
		}

		if (methodTree.returnType() != null) {
			String returnType = methodTree.returnType().symbolType().name();
			LOGGER.debug("SJ300 method returns {}", returnType);

			// Example: overrides naming ID_A and ID_B give idColumnCount 2, so a non-Integer
			// composite key return type is accepted. With one ID_ column it is reported.
			if (!INTEGER.equals(returnType) && attributesValidation && idColumnCount < 2) {
				LOGGER.debug("SJ300 *** Domain class @EmbeddedId annotated method should return Integer");
				context.reportIssue(this, methodTree.returnType(), "SJ300: El tipo del método declarado como identificador no es Integer");
			}
		}

		return attributesValidation;
	}

	/**
	 * Comprueba si el método anotado con @EmbeddedId está en un entidad que es tabla de relaciones de muchos a muchos
	 * Para ello comprueba el número de campos y anotaciones en la misma.
	 */
	private boolean validateEmbeddedIdAttributes(MethodTree methodTree) {
		LOGGER.debug("SJ300 Validating attributes because @EmbeddedId was found...");

		Integer numberOfAttributes = 0;
		Integer numberOfAuditFields = 0;
		Integer numberOfAnnotations = 0;

		// For a parent that is not a plain class, all counts stay 0, and the final test 0 == -1
		// returns false.
		if (methodTree.parent().is(Tree.Kind.CLASS)) {
			ClassTree classTree = (ClassTree)methodTree.parent();

			for (Tree member : classTree.members()) {
				LOGGER.trace("SJ300 validating attributes - member type: {}", member.kind().name());
				if (member.is(Tree.Kind.VARIABLE)) {
					VariableTree variableTree = (VariableTree)member;
					String variableName = variableTree.simpleName().name();
					// serialVersionUID is left out so that the usual Serializable constant does
					// not count as an attribute.
					if (!"serialVersionUID".equals(variableName)) {
						LOGGER.debug("SJ300 validating attributes - variable: {}", variableName);
						numberOfAttributes++;
					}
				}

				// Only methods are inspected for annotations, so @ManyToOne or @Column written on
				// fields adds to numberOfAttributes but not to the matching side.
				if (member.is(Tree.Kind.METHOD)) {
					MethodTree method = (MethodTree)member;
					String methodName = method.simpleName().name();

					for (AnnotationTree annotationTree : method.modifiers().annotations()) {
						String annotationName = annotationTree.symbolType().name();
						if ("ManyToOne".equals(annotationName)) {
							LOGGER.debug("SJ300 validating attributes - method {} annotation: @{}", methodName, annotationName);
							// Counts each @ManyToOne getter once.
							numberOfAnnotations++;
						}
						if ("Column".equals(annotationName)) {
							LOGGER.debug("SJ300 validating attributes - method {} annotation: @{}", methodName, annotationName);

							for (ExpressionTree annotationAssignmentArgument : annotationTree.arguments()) {
								if (annotationAssignmentArgument.is(Tree.Kind.ASSIGNMENT)) {
									AssignmentExpressionTree annotationAssignmentArgumentTree = (AssignmentExpressionTree)annotationAssignmentArgument;
									IdentifierTree annotationAssignmentArgumentTreeName = (IdentifierTree)annotationAssignmentArgumentTree.variable();
									ExpressionTree annotationAssignmentArgumentTreeValue = annotationAssignmentArgumentTree.expression();
									if ("name".equals(annotationAssignmentArgumentTreeName.name()) && annotationAssignmentArgumentTreeValue.is(Tree.Kind.STRING_LITERAL)) {
										LiteralTree literalTree = (LiteralTree)annotationAssignmentArgumentTreeValue;
										String literalValue = literalTree.value();
										String argumentString = annotationAssignmentArgumentTreeName.name() + " " + annotationAssignmentArgumentTree.operatorToken().text() + " " + literalValue;
										LOGGER.debug("SJ300 @EmbeddedId array argument annotation argument annotation argument value: {}", argumentString);

										// Removes the surrounding quotes from the literal, then
										// lowercases it so that "CD_USU_ALTA" matches the audit
										// list.
										String literal = literalValue.substring(1, literalValue.length() - 1);

										if (CAMPOS_AUDITORIA_LIST.contains(literal.toLowerCase())) {
											numberOfAuditFields++;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		LOGGER.debug("SJ300 validating attributes - number of attributes:  {}", numberOfAttributes);
		LOGGER.debug("SJ300 validating attributes - number of annotations: {}", numberOfAnnotations);
		LOGGER.debug("SJ300 validating attributes - number of auditFields: {}", numberOfAuditFields);

		// The -1 accounts for the @EmbeddedId field itself. Example: fields id, user, role,
		// cdUsuAlta and fcAltaFila (5 fields), with two @ManyToOne getters and two audit @Column
		// getters, give 2 + 2 == 5 - 1, so the result is true.
		return (numberOfAnnotations + numberOfAuditFields) == (numberOfAttributes - 1);
	}
}
