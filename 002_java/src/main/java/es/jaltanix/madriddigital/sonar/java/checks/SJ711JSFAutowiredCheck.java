/*
 * Flags service fields in classes of packages ending in .jsf that are not injected with both
 * @Autowired and a @Qualifier naming the field. visitPackage records whether the file's package
 * qualifies. visitVariable, reached after it, checks each class field whose declared type's simple
 * name ends in Service and reports on the field name.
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
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Comprueba que los servicios de negocio estén cualificados por el nombre 
 */
public class SJ711JSFAutowiredCheck extends BaseTreeVisitor implements JavaFileScanner {

	public static final String ISSUE_MESSAGE = "SJ711: La inyección de servicios de negocio en los Managed Bean no es correcta.";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ711JSFAutowiredCheck.class);
	
	/**
	 * Used as a suffix: a.b.jsf qualifies, while a.b.jsf.x and a bare jsf package do not.
	 */
	private static final String JSF_PACKAGE_PATTERN = ".jsf";
	/**
	 * Needs an upper-case first letter and at least one character before Service, so PagoService
	 * matches but Service alone does not, nor a generic type such as List<PagoService>, whose last
	 * token is >.
	 */
	private static final String SERVICE_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Service)$";
	
	protected JavaFileScannerContext context;

	private boolean isJsfPackage = false;
    
	/**
	 * Saber si el paquete es jsf.
	 */
    private boolean isJsfPackage(PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("SJ711: package name: {}", packageName);
			if (packageName.endsWith(JSF_PACKAGE_PATTERN)) {
				LOGGER.debug("SJ711: is a jsf package");
				return true;
			}
		}
		return false;
	}
    
    @Override
    public void scanFile(JavaFileScannerContext context) {
    	this.context = context;
        scan(context.getTree());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    	if (packageDeclarationTree != null) {
    		isJsfPackage = isJsfPackage(packageDeclarationTree);
    		super.visitPackage(packageDeclarationTree);
    	}
    }
    
	/**
     * {@inheritDoc}
     */
    @Override
    public void visitVariable(VariableTree tree) {
    	if (tree.simpleName() != null) {
	    	// Only direct members of a class count; parameters, locals and fields of interfaces or
	    	// enums have other parents.
	    	if (isJsfPackage && tree.parent().is(Tree.Kind.CLASS)) {
	    		String variableName = tree.simpleName().name();
	    		String variableType = tree.type().lastToken().text();
	    		LOGGER.debug("SJ711: variable name: {}", variableName);
	    		
	    		List<AnnotationTree> variableAnnotationTreeList = tree.modifiers().annotations();
	    		if (variableType.matches(SERVICE_CLASS_NAMING_REGEXP)) {
		    		boolean autoWiredAnnotation = false;
		    		boolean qualifierAnnotation = false;
		    		for (AnnotationTree variableAnnotationTree : variableAnnotationTreeList) {
		    			String annotationLastToken = variableAnnotationTree.annotationType().lastToken().text();
		    			LOGGER.debug("SJ711: variable annotationLastToken: {}", annotationLastToken);
		    			
		    			if (annotationLastToken.equals("Autowired")) { 
		    				autoWiredAnnotation = true;
		    			}
		    			
		    			if (annotationLastToken.equals("Qualifier")) {
		    				qualifierAnnotation = true;
		    				// Takes the single argument's last token with quotes removed, so
		    				// @Qualifier("pagoService") and @Qualifier(value = "pagoService") both
		    				// yield pagoService; with zero or several arguments the value is empty
		    				// and an issue is reported.
		    				String annotationArgumentValue = variableAnnotationTree.arguments().size() == 1 ? variableAnnotationTree.arguments().get(0).lastToken().text().replace("\"", "") : "";
			    			// The value must equal the field name exactly, so a field pagoService
			    			// needs @Qualifier("pagoService").
			    			if (variableAnnotationTree.arguments().isEmpty() || variableAnnotationTree.arguments().size() > 1 || !variableName.equals(annotationArgumentValue)) {
			    				context.reportIssue(this, tree.simpleName(), ISSUE_MESSAGE);
			    			}
		    			}
		    		}
		    		
		    		// At most one of these three checks fires, covering a missing @Autowired,
		    		// @Qualifier or both; a wrong Qualifier value is reported separately inside
		    		// the loop.
		    		if (!autoWiredAnnotation && !qualifierAnnotation) {
		    			context.reportIssue(this, tree.simpleName(), ISSUE_MESSAGE);
		    		}
		    		
		    		if (autoWiredAnnotation && !qualifierAnnotation) {
		    			context.reportIssue(this, tree.simpleName(), ISSUE_MESSAGE);
		    		}
		    		
		    		if (!autoWiredAnnotation && qualifierAnnotation) {
		    			context.reportIssue(this, tree.simpleName(), ISSUE_MESSAGE);
		    		}
	    		}
	    	}
    	}
    	super.visitVariable(tree);
    }
    
}
