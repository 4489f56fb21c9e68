/*
 * Enforces that only the batch application-context class named after the project key extends the
 * listed batch and web initializer base types. It also checks that this class extends one of them
 * and lives in an init package. scanFile resets the per-file flag and stores the context, and
 * visitPackage sets the flag from the package name. visitClass runs afterwards for every named
 * class, nested ones included; it compares the class name and superclass chain and reports at most
 * one issue per class.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.annotations.VisibleForTesting;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Comprueba que la clase que utilizamos para extender de AtlasBatchInit está en el paquete init
 */
public class SJ713AtlasBatchExtensionInitCheck extends BaseTreeVisitor implements JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ713AtlasBatchExtensionInitCheck.class);
	
	/**
	 * Matched in full; a segment named exactly init must follow at least one other segment and may
	 * be followed by more, so a.init and a.b.init.jobs match while init alone and a.initx do not.
	 */
	private static final String INIT_PACKAGE_PATTERN = "((.+)\\.)+init(\\.(.)+)*";

	private static final List<String> FORBIDDEN_EXTENDS = Arrays.asList("AtlasBatchInit",
			"AtlasWebContextBaseInit",
			"AtlasWebContextSecurityBaseInit", 
			"AbstractContextLoaderInitializer", 
			"AtlasWebSecurityInitializer");

	protected JavaFileScannerContext context;

	private Pattern initPackagePattern;
	private boolean initPackage;

	/**
	 * Instance flag, so the activation message is logged only for the first scanned file.
	 */
	private boolean infoActiveRule = false;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void scanFile(JavaFileScannerContext context) {
		// Reset per file so an earlier file's init package does not carry over; a file without a
		// package declaration stays false.
		this.initPackage = false;
		if (this.initPackagePattern == null) 
			this.initPackagePattern = Pattern.compile(INIT_PACKAGE_PATTERN, Pattern.DOTALL);

		this.context = context;

		// Runs once per instance because the flag is never cleared.
		if (!infoActiveRule) {
			LOGGER.debug("SJ713: --------> ### Active Rule & Scaning code... ###");
			infoActiveRule = true;
		}
		
		scan(context.getTree());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			if (initPackagePattern.matcher(packageName).matches()) {
				initPackage = true;
			}
			super.visitPackage(packageDeclarationTree);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visitClass(ClassTree classTree) {
		if (classTree.simpleName() != null) {
			String className = classTree.simpleName().name();
			// Recomputed from the project key for each named class, nested ones included.
			String requiredApplicationContextClassName = getRequiredApplicationContextClassName();
			boolean applicationContext = false;
			if (className.equals(requiredApplicationContextClassName)) {
				applicationContext = true;
			}

			// True for any type in the batch list, not only AtlasBatchInit.
			boolean extendsAtlasBatchInit = checkExtends(classTree);

			
			if (!applicationContext && extendsAtlasBatchInit) {
				context.reportIssue(this, classTree.simpleName(), 
						String.format("SJ713: Ninguna clase puede extender de AtlasBatchInit o cualquiera de sus padres excepto %s", requiredApplicationContextClassName));
			} else if (applicationContext && !extendsAtlasBatchInit) {
				context.reportIssue(this, classTree.simpleName(), 
						"SJ713: El inicializador de contexto debe de extender de AtlasBatchInit");
			} else if (applicationContext && !initPackage) {
				context.reportIssue(this, classTree.simpleName(), 
						"SJ713: El inicializador de contexto no está en el paquete init");
			}
		}
		super.visitClass(classTree);
	}

	private boolean checkExtends(ClassTree classTree) {
		TypeTree superClassTree = classTree.superClass();
		if (superClassTree != null) {
			String superClassName = superClassTree.lastToken().text();
			// Direct match on the last token of the extends clause, which is the simple name for a
			// qualified superclass and a closing bracket for a generic one, leaving the latter to
			// the chain below.
			if (FORBIDDEN_EXTENDS.contains(superClassTree.lastToken().text())) {
				String className = classTree.simpleName().name();
				return true;
			} else {
				// The listed names are simple names, so each class of the resolved superclass
				// chain is compared by its simple name.
				for (Type superType = classTree.symbol().superClass(); superType != null; superType = superType.symbol().superClass()) {
					if (FORBIDDEN_EXTENDS.contains(superType.name())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@VisibleForTesting
	protected String getModuleName() {
		return context.getProject().key(); 
	}

	private String getRequiredApplicationContextClassName() {
		// Unlike the web check, the key is neither lowercased nor stripped of :web; tokens split
		// on underscores are only capitalized, so gestion_pagos gives
		// ApplicationContextGestionPagos and GESTION_pagos gives ApplicationContextGESTIONPagos.
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName(), "_");
		String requiredName = "ApplicationContext";
		while (moduleTokens.hasMoreTokens()) {
			requiredName = requiredName.concat(StringUtils.capitalize(moduleTokens.nextToken()).toString());
		}
		return requiredName;
	}

}
