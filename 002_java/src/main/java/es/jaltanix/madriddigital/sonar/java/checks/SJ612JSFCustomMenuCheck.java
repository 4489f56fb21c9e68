/*
 * Reports classes that define custom menus, placing the issue on the class name. A class is
 * flagged when its superclass is named DatabaseMenuProvider or XmlMenuProvider, or when its type
 * is a subtype of either. It is flagged again when it lists interfaces and either its type is a
 * subtype of MenuProvider or one listed interface is named MenuProvider. The two tests are
 * independent, so one class can receive two issues.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Regla Menús JSF custom
 * 
 */
public class SJ612JSFCustomMenuCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ612JSFCustomMenuCheck.class);
	private JavaFileScannerContext context;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;

		scan(context.getTree());
	}

	@Override
	public void visitClass(ClassTree classTree) {
		// Only Kind.CLASS trees with a name are checked, so interfaces, enums, records and
		// anonymous classes are not flagged themselves, though super.visitClass below still walks
		// their members.
		if (classTree.is(Tree.Kind.CLASS) && (classTree.simpleName() != null)) {
			LOGGER.debug("SJ612: ** {}", classTree.simpleName());
			TypeTree superClassTree = classTree.superClass();
			if (superClassTree != null) {
				String superClassName = superClassTree.lastToken().text();
				LOGGER.debug("SJ612 SuperClass: {}", superClassName);
				if ("DatabaseMenuProvider".equals(superClassTree.lastToken().text())
						|| "XmlMenuProvider".equals(superClassTree.lastToken().text())
						|| classTree.symbol().type().isSubtypeOf("DatabaseMenuProvider") || classTree.symbol().type().isSubtypeOf("XmlMenuProvider")) {
					LOGGER.debug("SJ612 Class is extending a forbidden class");
					context.reportIssue(this, classTree.simpleName(),
							"SJ612: No se permite usar menús personalizados sin autorización previa de Arquitectura.");
				}
			}
			// This test runs only when the class lists interfaces directly, so a class that gets
			// MenuProvider only through its superclass is not reached here.
			if (!classTree.superInterfaces().isEmpty()) {
				boolean interfaceMenuProviderFound = classTree.symbol().type().isSubtypeOf("MenuProvider");

				for (TypeTree typeTree : classTree.superInterfaces()) {
					// Once the flag is true it is not overwritten, so a later interface with
					// another name cannot clear it.
					if (!interfaceMenuProviderFound) {
						interfaceMenuProviderFound = "MenuProvider".equals(typeTree.lastToken().text());
					}
				}
				if (interfaceMenuProviderFound) {
					context.reportIssue(this, classTree.simpleName(),
							"SJ612: No se permite usar menús personalizados sin autorización previa de Arquitectura.");
				}
			}
		}
		// Runs for every class tree, so nested classes are checked as well.
		super.visitClass(classTree);
	}
}
