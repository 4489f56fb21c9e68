package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;

/**
 * Clase que genera un aviso si se está usando Relaciones de tipo muchos a muchos (ManyToMany), que requieren
 * una autorizacion excepcional.
 */
public class SJ1030ADRelacionesCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1030ADRelacionesCheck.class);

	protected static final String RULE_KEY = "SJ1030";

	protected JavaFileScannerContext context;

	/**
	 * To print info of the active rule.
	 */
	private boolean infoActiveRule = false;

	@Override
	public void scanFile(JavaFileScannerContext context) {

		// Print info:
		if (!infoActiveRule) {
			LOGGER.debug("{}: --------> ### Active Rule & Scanning code... ###", RULE_KEY);
			infoActiveRule = true;
		}

		this.context = context;

		// Init the visitor
		this.scan(context.getTree());

	}

	@Override
	public void visitAnnotation(AnnotationTree annotationTree) {

		if (annotationTree != null) {

			// Only the last token is compared, so both "ManyToMany" and a qualified
			// "javax.persistence.ManyToMany" are reported.
			String annotationLastToken = annotationTree.annotationType().lastToken().text();
			if ("ManyToMany".equals(annotationLastToken)) {
				LOGGER.debug("SJ1030: (REPORT ISSUE) Se requiere una autorizacion excepcional para el uso de esta anotacion.");

				// One issue per annotation occurrence.
				context.reportIssue(this, annotationTree,
						"SJ1030: Se requiere una autorizacion excepcional para el uso de esta anotacion.");
			}

		}

		// Keeps descending so annotations nested in annotation arguments are also visited.
		super.visitAnnotation(annotationTree);

	}

}
