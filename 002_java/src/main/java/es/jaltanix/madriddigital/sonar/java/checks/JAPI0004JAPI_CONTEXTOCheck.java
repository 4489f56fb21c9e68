/*
 * Reports uses of listeners, servlets and filters under rule JAPI0004. scanFile resets
 * servletPackage and scans only when a semantic model exists. visitPackage sets the flag when the
 * package name contains "org.madrid.japi" or "org.madrid.core". The base visitor visits the
 * package declaration before imports and types, so the flag is in place before the other checks
 * run. While it is set, it suppresses the import and filter checks and part of the annotation
 * check. Reports come from imports mentioning "listener", annotations naming servlets, web filters
 * or web listeners, and classes implementing an interface whose name contains "Filter".
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.ListTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ParameterizedTypeTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Este clase implementa el cumplimiento de la regla JAPI0004
 *
 */
@Rule(key = "JAPI0004", name = "Uso de filtros, listeners y Servlets",
		description = "Para el uso de filtros, listeners y Servlets se deberá pedir autorización previa de arquitectura.")
public class JAPI0004JAPI_CONTEXTOCheck extends BaseTreeVisitor implements JavaFileScanner{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0004JAPI_CONTEXTOCheck.class);
	
	/** The Constant RULE_KEY. */
    protected static final String RULE_KEY = "JAPI0004";

	private boolean infoActiveRule = false;
	/**
	 * Set in scanFile on every file; the visit methods use it to report issues.
	 */
	private JavaFileScannerContext context;
	/**
	 * Reset at the start of each file and set when its package is a japi/core one.
	 */
	private boolean servletPackage = false;
	
	private static final String MSG_ERROR  = "para el uso de filtros, listeners y Servlets se deberá pedir autorización previa de arquitectura.";
		

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		// Without this reset, a japi/core package from the previous file would exempt the current
		// one.
		this.servletPackage = false;
		if(!this.infoActiveRule ) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			this.infoActiveRule  =true;
		}
		// When the context has no semantic model, the file is not scanned and gets no issues.
		if (context.getSemanticModel() != null) {
	            scan(context.getTree());
	        }
	}

	@Override
	public void visitImport(ImportTree tree) {
		if(null!=tree) {
			String importName = ExpressionsHelper.concatenate((ExpressionTree)tree.qualifiedIdentifier());

			// The lowercased test matches "listener" anywhere in the path. For example,
			// "javax.servlet.ServletContextListener" and "com.foo.listeners.Bar" are both reported
			// unless the package is japi/core.
			if (importName.toLowerCase().contains("listener") && !servletPackage) {
				LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Se está haciendo uso de un listener ('"
						+ importName + "') y " + MSG_ERROR);
				context.reportIssue(this, tree,
						RULE_KEY + ": Se está haciendo uso de un listener ('" + importName + "') y " + MSG_ERROR);
			}
			super.visitImport(tree);
		}
	}
	
	@Override
	public void visitAnnotation(AnnotationTree annotationTree) {

		// The last token gives the simple name even for a qualified annotation:
		// @javax.servlet.annotation.WebServlet yields "WebServlet".
		String annotationLastToken = annotationTree.annotationType().lastToken().text();
		// && binds tighter than ||, so servletPackage only exempts the first clause. For example,
		// @ServletComponentScan is never reported, while @WebServlet, @WebFilter and @WebListener
		// are reported even inside an org.madrid.japi package.
		if (annotationLastToken.toUpperCase().contains("SERVLET") &&
				!annotationLastToken.toUpperCase().contains("SERVLETCOMPONENTSCAN") &&
				!servletPackage || annotationLastToken.toUpperCase().contains("WEBFILTER") || 
				annotationLastToken.toUpperCase().contains("WEBSERVLET") || annotationLastToken.toUpperCase().contains("WEBLISTENER")) {
			
			LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Se está haciendo uso de un servlet ('"
					+ annotationLastToken + "') y " + MSG_ERROR );
			context.reportIssue(this, annotationTree,
					RULE_KEY + ": Se está haciendo uso de un servlet ('" + annotationLastToken + "') y " + MSG_ERROR);
		}
		// Visits the annotation's arguments as well, so an annotation nested inside another is
		// checked too.
		super.visitAnnotation(annotationTree);
	}
	
	@Override
	public void visitClass(ClassTree classTree) {
		if (classTree != null && classTree.simpleName() != null) {
			ListTree<TypeTree> interfaces = classTree.superInterfaces();
			
			for (TypeTree interfaceTree : interfaces) {
				// Only simple names are checked here; a qualified interface such as
				// javax.servlet.Filter is neither IDENTIFIER nor PARAMETERIZED_TYPE, so it is not
				// checked.
				if (interfaceTree.is(Tree.Kind.IDENTIFIER)) {
					String interfaceName = ((IdentifierTree) interfaceTree).name();
					// The test is case-sensitive and matches substrings, so "MyFilterBase" is
					// reported but "filterable" is not.
					if (interfaceName.contains("Filter") && !servletPackage) {
							LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Se está haciendo uso de un filtro ('"
									+ interfaceName + "') y " + MSG_ERROR);
							context.reportIssue(this, classTree,
									RULE_KEY + ": Se está haciendo uso de un filtro ('" + interfaceName + "') y "
											+ MSG_ERROR);
					}
									
				}else if(interfaceTree.is(Tree.Kind.PARAMETERIZED_TYPE)) {
					String interfaceNameParam = ((ParameterizedTypeTree) interfaceTree).type().toString();
					// Unlike the identifier branch, this needs the exact text "Filter" rather than
					// a substring.
					if(interfaceNameParam.equals("Filter") && !servletPackage ) {
							LOGGER.debug(RULE_KEY + " : (REPORT ISSUE) Se está haciendo uso de un filtro ('" + interfaceNameParam
									+ "') y " + MSG_ERROR);
							context.reportIssue(this, classTree,
									RULE_KEY + ": Se está haciendo uso de un filtro ('" + interfaceNameParam + "') y "
											+ MSG_ERROR);
					}
				}
				
			}
			// Continues into members, so nested classes get the same interface check.
			super.visitClass(classTree);		
		}
	}
	
	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if(null!=packageDeclarationTree) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			// The test uses contains, so the prefix can sit anywhere in the name. Any name
			// containing "org.madrid.core8" also contains "org.madrid.core".
			if(packageName.contains("org.madrid.japi") || packageName.contains("org.madrid.core") || packageName.contains("org.madrid.core8")) {
				this.servletPackage = true;
			}
		}
		super.visitPackage(packageDeclarationTree);

	}
}
