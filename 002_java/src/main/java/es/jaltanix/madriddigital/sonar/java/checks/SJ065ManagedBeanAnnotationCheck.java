/*
 * Requires an annotation on classes named like managed beans. For each class declaration whose
 * simple name is an uppercase letter, then letters or digits, then "Bean", visitClass matches its
 * annotations by their last token. It reports the class name when neither ManagedBean nor
 * Component is present. Nested classes are checked too, since super.visitClass is always called.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * [SJ065]: Anotación @ManagedBean
 * 
 * Las clases cuyo nombre termina en Bean deberán tener la
 * anotación @ManagedBean o @Component.
 * 
 * 
 */
public class SJ065ManagedBeanAnnotationCheck extends BaseTreeVisitor implements
		JavaFileScanner {


	private static final Logger LOGGER = LoggerFactory
			.getLogger(SJ065ManagedBeanAnnotationCheck.class);
	/**
	 * Nomenclatura de Managed Beans
	 */
	protected static final String MANAGED_BEAN_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Bean)$";

	private JavaFileScannerContext context;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitClass(ClassTree classTree) {

		if (classTree.simpleName() != null) {
			LOGGER.debug("SJ065: ** {}", classTree.simpleName());
		}

		// Only Kind.CLASS is checked, so interfaces and enums named like beans are left alone.
		// "UserBean" matches, while "userBean" and a bare "Bean" don't.
		if (classTree.is(Tree.Kind.CLASS)
				&& classTree.simpleName() != null
				&& classTree.simpleName().name()
						.matches(MANAGED_BEAN_CLASS_NAMING_REGEXP)) {

			List<AnnotationTree> classAnnotationTreeList = classTree
					.modifiers().annotations();
			boolean componentAnnotation = false;
			boolean managedBeanAnnotation = false;
			for (AnnotationTree classAnnotationTree : classAnnotationTreeList) {

				// Matching on the last token accepts both the simple and the qualified form, e.g.
				// @ManagedBean and @a.b.ManagedBean.
				String annotationLastToken = classAnnotationTree.annotationType().lastToken()
						.text();
				LOGGER.debug("SJ065 class annotationLastToken: {}",
						annotationLastToken);

				if (annotationLastToken.equals("ManagedBean")) {
					managedBeanAnnotation = true;
				}
				if (annotationLastToken.equals("Component")) {
					componentAnnotation = true;

				}
			}
			if ( !managedBeanAnnotation && !componentAnnotation) {
				context.reportIssue(this, classTree.simpleName(),
						"SJ065: La clase no tiene la anotación @Component ni @ManagedBean");
			}

		}

		super.visitClass(classTree);
	}
}
