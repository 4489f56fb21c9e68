/*
 * Checks that classes in packages ending in .jsf are Spring beans declared with @Component, whose
 * value must be the class name with a lower-case first letter, and that none use @ManagedBean.
 * scanFile resets the package flag and stores the context. visitPackage sets the flag, and
 * visitClass then inspects each named class's annotations; the class named CatalogoBean is exempt.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Comprueba que los componentes de Spring estén anotados con la anotación
 * {@code @Component("componentName")}
 */
public class SJ712JSFComponentCheck extends BaseTreeVisitor implements JavaFileScanner {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ712JSFComponentCheck.class);
	
	/**
	 * Suffix test: a.web.jsf qualifies, a.jsf.util does not.
	 */
	private static final String JSF_PACKAGE_PATTERN = ".jsf";
	/**
	 * A class with this simple name skips every check in visitClass, though its nested classes are
	 * still visited and checked.
	 */
	private static final String EXCLUDE_CLASS_NAME = "CatalogoBean";
	
	protected JavaFileScannerContext context;
	
	private boolean isJsfPackage = false;
    
	/**
	 * Saber si el paquete es jsf.
	 */
    private boolean isJsfPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ712: package name: {}", packageName);
			if (packageName.endsWith(JSF_PACKAGE_PATTERN)) {
				LOGGER.debug("SJ712: is a jsf package");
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
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    	if (packageDeclarationTree != null) {
    		// Reset in scanFile, so a file without a package declaration is not a jsf package.
    		isJsfPackage = isJsfPackage(packageDeclarationTree);
    		super.visitPackage(packageDeclarationTree);
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void visitClass(ClassTree classTree) {
    	if (classTree != null && classTree.simpleName() != null) {
	    	String className = classTree.simpleName().name();
	    	LOGGER.debug("SJ712: checking class: {}", className);
	    	if (isJsfPackage && !className.equals(EXCLUDE_CLASS_NAME)) {
	    		List<AnnotationTree> classAnnotationTreeList = classTree.modifiers().annotations();
	    		boolean hasComponentAnnotation = false;
	    		for (AnnotationTree classAnnotationTree : classAnnotationTreeList) {
	    			String annotationLastToken = classAnnotationTree.annotationType().lastToken().text();
	    			LOGGER.debug("SJ712: class annotationLastToken: {}", annotationLastToken);
	    			if (annotationLastToken.equals("Component")) {
	    				LOGGER.debug("SJ712: @Component annotation found");
	    				hasComponentAnnotation = true;
	    				// Takes the last token of a single argument without quotes, so
	    				// @Component("pagoBean") and @Component(value = "pagoBean") both give
	    				// pagoBean; with no or several arguments the value is empty and an issue
	    				// follows.
	    				String annotationArgumentValue = classAnnotationTree.arguments().size() == 1 ? classAnnotationTree.arguments().get(0).lastToken().text().replace("\"", "") : "";
	    				LOGGER.debug("SJ712: @Component annotation argument value: {}", annotationArgumentValue);
	    				// For class PagoBean the expected value is pagoBean.
	    				String classNamefirstCharLowerCase = firstCharToLowerCase(className);
	    				LOGGER.debug("SJ712: Class name with first char lower case: {}", classNamefirstCharLowerCase);
		    			if (classAnnotationTree.arguments().isEmpty() || classAnnotationTree.arguments().size() > 1 || !classNamefirstCharLowerCase.equals(annotationArgumentValue)) {
		    				LOGGER.debug("SJ712: Wrong @Component annotation argument value, reporting issue...");
		    				// Placed on the annotation rather than the class name; each Component
		    				// annotation is judged separately.
		    				context.reportIssue(this, classAnnotationTree, "SJ712: Debe estar cualificada con el nombre del bean");
		    			}
	    			}
	    			// Reported independently of @Component, so a class carrying both annotations
	    			// can receive two issues.
	    			if (annotationLastToken.equals("ManagedBean")) {
	    				LOGGER.debug("SJ712: @ManagedBean annotation detected, reporting issue...");
	    				context.reportIssue(this, classAnnotationTree, "SJ712: A partir de Atlas 2.0 no se permite la anotación @ManagedBean");
	    			}
	    		}
	    		// A missing @Component is reported only on top-level classes; interfaces, enums and
	    		// nested helper classes are not beans.
	    		if (!hasComponentAnnotation && classTree.is(Tree.Kind.CLASS) && classTree.parent().is(Tree.Kind.COMPILATION_UNIT)) {
	    			LOGGER.debug("SJ712: Class hasn't @Component annotation, reporting issue...");
	    			context.reportIssue(this, classTree.simpleName(), "SJ712: Falta la anotación @Component");
	    		}
	    	}
	    	// Called only for named classes and after the checks, so nested classes are visited
	    	// with the same package flag.
	    	super.visitClass(classTree);
    	}
    }
    
    /**
     * Lowercases only the first character; null or empty input gives an empty string, and a
     * one-character name is lowercased whole.
     */
    private String firstCharToLowerCase(String str) {
        if(str == null || str.length() == 0) return "";
        if(str.length() == 1) return str.toLowerCase();
        char[] chArr = str.toCharArray();
        chArr[0] = Character.toLowerCase(chArr[0]);
        return new String(chArr);
    }

}
