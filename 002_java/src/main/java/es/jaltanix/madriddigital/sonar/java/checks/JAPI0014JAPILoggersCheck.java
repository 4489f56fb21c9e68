/*
 * Reports logging imports that start with a disallowed prefix, and reports a mismatch between the
 * lombok Slf4j import and the @Slf4j annotation. Imports are visited before the class, so
 * hasCorrectLog is already known when visitClass runs. visitClass scans the class modifiers first,
 * so an annotation on that class sets hasAnnotation before the two checks. Both flags are per file
 * and reset in scanFile, so a nested class sees whatever its outer class already set.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;

@Rule(key = "JAPI0014", name = "Loggers",
		description = "Los logs de la aplicación se crean con la anotación @Slf4j (import lombok.extern.slf4j.Slf4j); no se permite ningún otro log.")
public class JAPI0014JAPILoggersCheck extends BaseTreeVisitor implements JavaFileScanner {

	protected static final String RULE_KEY = "JAPI0014";

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0014JAPILoggersCheck.class);

	protected JavaFileScannerContext context;

	private boolean infoActiveRule = false;

	/**
	 * Set only when the exact import lombok.extern.slf4j.Slf4j is seen.
	 */
	private boolean hasCorrectLog = false;
	/**
	 * Set by any annotation whose last name token is Slf4j, whether or not it is qualified.
	 */
	private boolean hasAnnotation = false;

	/**
	 * Matched as case-insensitive prefixes, so "org.slf4j.LoggerFactory" is reported because it
	 * starts with "org.slf4j.Logger".
	 */
	private static final List<String> IMPORTS_NO_PERMITIDOS = Arrays.asList("org.slf4j.Logger", "org.apache.loggin",
			"org.apache.commons.logging", "org.apache.log4j");

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		hasCorrectLog = false;
		hasAnnotation = false;
		if (!infoActiveRule) {
			LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		scan(context.getTree());
	}

	@Override
	public void visitImport(ImportTree tree) {
		String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
		if ("lombok.extern.slf4j.Slf4j".equals(importName)) {
			hasCorrectLog = true;
		}
		if (checkImport(importName)) {
			LOGGER.debug(RULE_KEY + ": No se permiten ningún otro log que no sea lombok.extern.slf4j.Slf4j");
			context.reportIssue(this, tree,
					RULE_KEY + ": No se permiten ningún otro log que no sea lombok.extern.slf4j.Slf4j");
		}
		super.visitImport(tree);
	}

	@Override
	public void visitAnnotation(AnnotationTree annotationTree) {
		String name = annotationTree.annotationType().lastToken().text();
		if ("Slf4j".equals(name)) {
			hasAnnotation = true;
		}
		super.visitAnnotation(annotationTree);
	}

	@Override
	public void visitClass(ClassTree tree) {
		// super.visitClass scans the modifiers again, which is harmless because the flags are only
		// ever set to true.
		scan(tree.modifiers());
		if (!hasAnnotation && hasCorrectLog) {
			LOGGER.debug(RULE_KEY + ": No existe la anotación @Slf4j para crear los logs de la aplicación.");
			context.reportIssue(this, tree, RULE_KEY + ": No existe la anotación @Slf4j para crear los logs de la aplicación.");
		}
		if (hasAnnotation && !hasCorrectLog) {
			LOGGER.debug(RULE_KEY + ": No existe import lombok.extern.slf4j.Slf4j para gestionar los logs.");
			context.reportIssue(this, tree, RULE_KEY + ": No existe import lombok.extern.slf4j.Slf4j para gestionar los logs.");
		}
		super.visitClass(tree);
	}

	private boolean checkImport(String importName) {
		for (String item : IMPORTS_NO_PERMITIDOS) {
			if (importName.toLowerCase().startsWith(item.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
