/*
 * Reports throw statements inside REST resources. visitClass sets isResource when a class carries
 * @Path and its superclass is named in ALLOWED_EXTENDS. visitMethod descends into a method body
 * only while that flag is set, and that descent is what lets visitThrowStatement reach and report
 * each throw.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.ThrowStatementTree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Regla No utilizar excepciones en los endpoints de REST
 * 
 */
public class SJ361RestExceptionCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ361RestExceptionCheck.class);
	/**
	 * Reset in scanFile and otherwise only set to true, so the methods of any class visited after
	 * a matching one in the same file are checked too.
	 */
	private boolean isResource;
	/**
	 * Compared with the last token of the superclass type, so only the simple name counts, whether
	 * it is written qualified or not.
	 */
	private static final List<String> ALLOWED_EXTENDS = Arrays.asList("AtlasAbstractResource");

	protected JavaFileScannerContext context;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.isResource = false;
		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitClass(ClassTree classTree) {
		if (this.PathAnnotation(classTree) && this.checkExtends(classTree)) {
			this.isResource = true;
		}
		super.visitClass(classTree);
	}

	private boolean PathAnnotation(ClassTree tree) {
		List<AnnotationTree> annotationTreeList = tree.modifiers().annotations();
		for (AnnotationTree annotationTree : annotationTreeList) {

			// Matching on the last token accepts both "@Path" and a qualified "@x.Path".
			if (annotationTree.annotationType().lastToken() != null) {
				String annotationLastToken = annotationTree.annotationType().lastToken().text();
				if (annotationLastToken.equals("Path")) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkExtends(ClassTree classTree) {
		TypeTree superClassTree = classTree.superClass();
		if (superClassTree != null) {
			String superClassName = superClassTree.lastToken().text();
			if (ALLOWED_EXTENDS.contains(superClassTree.lastToken().text())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void visitMethod(MethodTree methodTree) {
		// When the flag is unset, super.visitMethod is skipped, so throws in that method,
		// including those in local or anonymous classes it declares, are never reported.
		if (this.isResource) {
			TryCatchVisitor tryCatchVisitor = new TryCatchVisitor();
			methodTree.accept(tryCatchVisitor);
			super.visitMethod(methodTree);
		}

	}

	private class TryCatchVisitor extends BaseTreeVisitor {

		@Override
		public void visitCatch(CatchTree tree) {
			if (tree != null) {
				super.visitCatch(tree);
			}
		}

	}

	@Override
	public void visitThrowStatement(ThrowStatementTree tree) {
		LOGGER.debug("SJ361: Se ha detectado que se lanza una excepcion en un recurso de modulo REST, reportamos incidencia...");
		// The issue is placed on the throw statement itself, so each throw is reported separately.
		context.reportIssue(this, tree, "SJ361: Los rescursos de un metodo REST no puede lanzar excepciones, debe generar una respuesta estándar con el método:\n" + 
				"StandardResponseBuilder.errorResponse() ");

		super.visitThrowStatement(tree);
	}

}
