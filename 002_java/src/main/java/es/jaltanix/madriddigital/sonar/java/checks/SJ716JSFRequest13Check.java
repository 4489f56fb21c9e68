/*
 * Flags managed beans in packages whose name ends with .jsf unless they are request scoped.
 * scanFile clears the package flag, and visitPackage sets it from the package declaration, which
 * is visited before the types. visitClass then checks the annotations of each named, non-abstract
 * class, matching them by simple name only. A @Scope whose single argument is not request is
 * reported on the annotation; ApplicationScoped, SessionScoped, or the absence of any scope
 * annotation is reported on the class name.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ModifierKeywordTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

public class SJ716JSFRequest13Check extends BaseTreeVisitor implements JavaFileScanner {

	public static final String ISSUE_MESSAGE = "SJ716: Los managed beans deben ser siempre de ámbito request";	
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ716JSFRequest13Check.class);
	/**
	 * Used with endsWith, so es.app.jsf matches while es.app.jsf.beans and es.appjsf do not.
	 */
	private static final String JSF_PACKAGE_PATTERN = ".jsf";
	private static final List<String> FORBIDDEN_ANNOTATIONS = Arrays.asList("ApplicationScoped", "SessionScoped");
	
	protected JavaFileScannerContext context;
	/**
	 * Reset for every file in scanFile, so a file with no package declaration is never a JSF
	 * package.
	 */
	private boolean isJsfPackage = false;
	  
	private boolean isJsfPackage(final PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ716: package name: {}", packageName);
			if (packageName.endsWith(JSF_PACKAGE_PATTERN)) {
				LOGGER.debug("SJ716: is a jsf package");
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void scanFile(JavaFileScannerContext context) {
	  	this.context = context;
	  	isJsfPackage = false;
	    scan(context.getTree());
	}
	
	@Override
	public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
		// checks if it is a correct package
		if (packageDeclarationTree != null) {
			isJsfPackage = isJsfPackage(packageDeclarationTree);
			super.visitPackage(packageDeclarationTree);
		}
	}	
	
	private boolean isAbstract(ClassTree tree){
		for(ModifierKeywordTree modifier : tree.modifiers().modifiers()){
			// Compares the modifier's enum constant name, so only an explicit abstract keyword
			// counts.
			if(modifier.modifier().name().equals("ABSTRACT")){
				return true;
			}
		}
		return false;		
	}
	@Override
    public void visitClass(ClassTree classTree) {
		// Abstract classes are skipped together with the classes nested in them, because
		// super.visitClass is only reached inside this check. Interfaces and enums also arrive
		// here as ClassTree and are checked unless they are declared abstract.
		if (classTree != null && classTree.simpleName() != null && !isAbstract(classTree)) {
		    String className = classTree.simpleName().name();
		    LOGGER.debug("SJ716: checking class: {}", className);
		    if (isJsfPackage) {
		    	boolean hasScopeAnnotation = false;
		    	boolean hasRequestScopedAnnotation = false;
		    	boolean hasForbiddenAnnotation = false;
			    // Checks class annotations
			    List<AnnotationTree> classAnnotationTreeList = classTree.modifiers().annotations();
			    for (AnnotationTree classAnnotationTree: classAnnotationTreeList) {
			    	// Only the last token of the annotation type is kept, so a fully qualified
			    	// Scope is treated like a plain @Scope.
			    	String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();
			    	LOGGER.debug("SJ716: class annotationLastToken: {}", annotationLastToken);
			    	if (annotationLastToken.equals("Scope")) {	// @Scope annotation found
			    		LOGGER.debug("SJ716: @Scope annotation found");
			    		hasScopeAnnotation = true;
			    	}
			    	if (annotationLastToken.equals("RequestScoped")) {	// @RequestScoped annotation found
			    		LOGGER.debug("SJ716: @RequestScoped annotation found");
			    		hasRequestScopedAnnotation = true;
			    	}
			    	// only "request" value correct
			    	if (annotationLastToken.equals("Scope")) {
			    		// Takes the last token with double quotes stripped: @Scope("request") and
			    		// @Scope(value = "request") both give request, while @Scope(SCOPE_REQUEST)
			    		// gives SCOPE_REQUEST and is reported.
			    		String annotationArgumentValue = (classAnnotationTree.arguments().size() == 1) ? classAnnotationTree.arguments().get(0).lastToken().text().replace("\"", "") : "";
			    		LOGGER.debug("SJ716: @Scope annotation argument value: {}", annotationArgumentValue);
			    		if ((classAnnotationTree.arguments().isEmpty()) || (classAnnotationTree.arguments().size() > 1) || (!annotationArgumentValue.equals("request"))) {
			    			LOGGER.debug("SJ716: Wrong @Scope annotation argument value, reporting issue...");
			    			context.reportIssue(this, classAnnotationTree, ISSUE_MESSAGE);
			    		}
			    	}			    	
			    	// Reported once for each forbidden annotation, even when a request scope is
			    	// also present.
			    	if (FORBIDDEN_ANNOTATIONS.contains(annotationLastToken)) {	// Annotations different from request annotations detected
			    		LOGGER.debug("SJ716: Forbidden annotation detected, reporting issue...");
			    		hasForbiddenAnnotation = true;
			    		context.reportIssue(this, classTree.simpleName(), ISSUE_MESSAGE);
			    	}
			    }
			    // A class carrying only a forbidden annotation already has its issue, so that flag
			    // keeps it from being reported twice; a @Scope with a wrong value also counts as
			    // present here.
			    if (!hasScopeAnnotation && !hasRequestScopedAnnotation && !hasForbiddenAnnotation) { // Neither a @Scope nor a @RequestScoped annotation found
			    	LOGGER.debug("SJ716: Required annotation not found, reporting issue...");
			    	context.reportIssue(this, classTree.simpleName(), ISSUE_MESSAGE);
			    }
		    }
		    super.visitClass(classTree);
		}
	}
	
}
