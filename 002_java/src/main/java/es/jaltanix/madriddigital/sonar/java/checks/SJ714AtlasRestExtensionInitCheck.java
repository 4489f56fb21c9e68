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
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionStatementTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.StatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Per-file check that only the class named after the project key may extend one of
 * FORBIDDEN_EXTENDS, that it must live in an init package, and that it may only have a no-argument
 * constructor passing the matching ApplicationContext class literal to super.
 */
public class SJ714AtlasRestExtensionInitCheck extends BaseTreeVisitor implements JavaFileScanner {
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ714AtlasRestExtensionInitCheck.class);
	
	/**
	 * Matches names with at least one segment before "init", e.g. "a.b.init" and "a.init.config"
	 * match, but "init" alone or "a.initx" do not.
	 */
	private static final String INIT_PACKAGE_PATTERN = "((.+)\\.)+init(\\.(.)+)*";
	private static final List<String> FORBIDDEN_EXTENDS = Arrays.asList("AtlasRestContextInit", "AtlasRestSecurityContextInit", "AtlasWebContextBaseInit", "AtlasWebContextSecurityBaseInit", "AbstractContextLoaderInitializer", "AtlasWebSecurityInitializer");
	  
    // Store the pattern once for performances.
    private Pattern initPackagePattern;
    /**
     * Reset at the start of every file, because one instance scans many files and a file without a
     * package declaration never reaches visitPackage.
     */
    private boolean initPackage; // true = package is init  OR false = package is not init
    
	protected JavaFileScannerContext context;
	
    @Override
    public void scanFile(JavaFileScannerContext context) {
    	initPackage = false;
        // Compiled lazily on the first file and reused for the rest.
        if (initPackagePattern == null) {
            initPackagePattern = Pattern.compile(INIT_PACKAGE_PATTERN, Pattern.DOTALL);
        }
    	this.context = context;
        scan(context.getTree());
 	}
    
	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		// checks if is a correct package
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.trace("SJ714: packageName: {}", packageName);
			// matches() needs the whole name to fit the pattern, not just a substring.
			if (initPackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("SJ714: package is init");
				this.initPackage = true;
			}
			super.visitPackage(packageDeclarationTree);
		}
	}	
	
	@Override
	public void visitClass(ClassTree classTree) {
		// Anonymous classes have no simple name and are skipped, but their bodies are still
		// visited below.
		if (classTree.simpleName() != null) {
		     String className = classTree.simpleName().name();
		     // Both expected names are recomputed for every class from the project key.
		     String requiredClassName = getRequiredAppInitializerClassName();
		     String requiredApplicationContextClassName = getRequiredApplicationContextClassName();
		     LOGGER.debug("SJ714: className: {}", className);
		     LOGGER.debug("SJ714: module:    {}", getModuleName());
		     LOGGER.debug("SJ714: required:  {}", requiredClassName);
		     boolean initializerClass = false; // true = class is AppInitializer OR false = class is not AppInitializer
		     boolean extendsAtlasRestContextInit = false; // true = class extends AtlasRestContextInit / AtlasRestSecurityContextInit OR false = class does not extend AtlasRestContextInit / AtlasRestSecurityContextInit
		     boolean constructorChanged = false; // true = constructor has been modified OR false = constructor in initializer has not been modified
		     if (className.equals(requiredClassName)) {
		    	 initializerClass = true;
		     }
		     extendsAtlasRestContextInit = checkExtends(classTree);
		     
		     // checks class constructors
		     for (Tree member: classTree.members()) {
		    	 if (member.is(Tree.Kind.CONSTRUCTOR)) {
		    		 MethodTree constructorTree = (MethodTree) member;
		    		 Integer constructorParamsSize = constructorTree.parameters().size();
		    		 // A constructor that takes parameters counts as modified straight away.
		    		 if (constructorParamsSize == 0) {
		    			 for (StatementTree statementTree: constructorTree.block().body()) {
		    				 String statementKind = statementTree.kind().name();
		    				 LOGGER.debug("SJ714: constructor statement: {}", statementKind);
		    				 if (statementTree.is(Tree.Kind.EXPRESSION_STATEMENT)) {
		    					 ExpressionStatementTree expressionStatementTree = (ExpressionStatementTree) statementTree;
		    					 String expressionStatementFirstToken = expressionStatementTree.firstToken().text();
		    					 String expressionStatementKind = expressionStatementTree.expression().kind().name();
		    					 LOGGER.debug("SJ714: expression statement firstToken: {}", expressionStatementFirstToken);
		    					 LOGGER.debug("SJ714: expression statement kind: {}", expressionStatementKind);
		    					 // Only a method invocation whose first token is "super" is
		    					 // inspected; other statements in a no-argument constructor, such as
		    					 // an assignment to super.field, do not mark it as changed.
		    					 if ("super".equals(expressionStatementTree.firstToken().text()) && expressionStatementTree.expression().is(Tree.Kind.METHOD_INVOCATION)) { // super call found!
		    						 LOGGER.debug("SJ714: super call found!");
		    						 MethodInvocationTree constructorInvocation = (MethodInvocationTree) expressionStatementTree.expression();
		    						 Arguments arguments = constructorInvocation.arguments();
		    						 for (ExpressionTree argument: arguments) {
		    							 String firstToken = argument.firstToken().text();
		    							 String lastToken = argument.lastToken().text();
		    							 LOGGER.debug("SJ714: argument first: {}", firstToken);
		    							 LOGGER.debug("SJ714: argument last:  {}", lastToken);		    							 
		    							 // An argument passes only if it starts with the expected
		    							 // ApplicationContext name and ends with "class", e.g.
		    							 // ApplicationContextFooBar.class; any other argument
		    							 // flags the constructor.
		    							 if (!requiredApplicationContextClassName.equals(argument.firstToken().text()) || !"class".equals(argument.lastToken().text())) {
		    								 constructorChanged = true;
		    							 } else {
		    	    						 LOGGER.debug("SJ714: constructor is OK!");
		    								 continue;
		    							 }
		    						 }
		    					 }
		    				 }
		    			 }
		    		 } else {
		    			 constructorChanged = true;
		    		 }
		    	 }
		     }
		     
		     // The branches are exclusive and at most one issue is raised per class; the
		     // constructor is judged only once name, supertype and package are all correct.
		     if (!initializerClass && extendsAtlasRestContextInit) { // class not initializer but extends AtlasRestContextInit / AtlasRestSecurityContextInit
		    	 LOGGER.debug("SJ714 Class {} is not {} and extends AtlasRestContextInit or AtlasRestSecurityContextInit", className, requiredClassName);
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ714: Ninguna clase puede extender de AtlasRestContextInit o AtlasRestSecurityContextInit o cualquiera de sus padres excepto " + requiredClassName);		    	 
		     } else if (initializerClass && !extendsAtlasRestContextInit) { // class in initializer but do not extend AtlasRestContextInit / AtlasRestSecurityContextInit
		    	 LOGGER.debug("SJ714 Class {} is initializer and not extends AtlasRestContextInit or AtlasRestSecurityContextInit", className);
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ714: El inicializador de contexto debe de extender de AtlasRestContextInit o AtlasRestSecurityContextInit");
		     } else if (initializerClass && extendsAtlasRestContextInit && !this.initPackage) { // class is initializer and extends AtlasRestContextInit / AtlasRestSecurityContextInit but is not in init package
	    		 LOGGER.debug("SJ714 Class {} is initializer and extends AtlasRestContextInit or  AtlasRestSecurityContextInit but it is not in init package", className);		    	 
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ714: El inicializador de contexto no está en el paquete init");
		     } else if (initializerClass && extendsAtlasRestContextInit && this.initPackage && constructorChanged) { // class is initializer and extends class AtlasRestContextInit / AtlasRestSecurityContextInit but his constructor has been changed
	    		 LOGGER.debug("SJ714 Class {} constructor has been modified!", className);		    	 
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ714: El constructor no se puede modificar");
		     }
		}
		// Called outside the name check so that nested and anonymous classes are also visited.
		super.visitClass(classTree);
	}
	
	/**
	 * Returns true if the class extends one of FORBIDDEN_EXTENDS, either directly by its last name
	 * token or through its resolved type hierarchy.
	 */
	private boolean checkExtends(ClassTree classTree) {
		TypeTree superClassTree = classTree.superClass();
		if (superClassTree != null) {
		    String superClassName = superClassTree.lastToken().text();
		    LOGGER.debug("SJ714: SuperClass: {}", superClassName);
		    // The direct comparison uses the last token only, so it still works when the supertype
		    // cannot be resolved, and a qualified name is compared by its simple name.
		    if (FORBIDDEN_EXTENDS.contains(superClassTree.lastToken().text())) {
		    	 String className = classTree.simpleName().name();
		    	 LOGGER.debug("SJ714: Class {} is extending an allowed class", className);
		    	 return true;
		    }
		    // This needs semantic information; the listed names are simple names, so each class of
		    // the resolved superclass chain is compared by its simple name.
		    for (Type superType = classTree.symbol().superClass(); superType != null; superType = superType.symbol().superClass()) {
		    	if (FORBIDDEN_EXTENDS.contains(superType.name())) {
		    		return true;
		    	}
		    }
		}
		return false;
	}
	
	/**
	 * Kept overridable so that tests can supply a module name without a real project.
	 */
	@VisibleForTesting
	protected String getModuleName() {
		return this.context.getProject().key();
	}
	
	// Obtains the expected name for the AppInitializer class depending on the module name.
	private String getRequiredAppInitializerClassName() {
		// Lower-cases the key, splits it on "_" and capitalizes each part, e.g. "foo_bar" gives
		// "AppInitializerFooBar"; an empty key gives just "AppInitializer".
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		// The ":web" suffix is stripped after capitalization, so "foo_bar:web" gives "FooBar" and
		// not "FooBar:web".
		return "AppInitializer" + result.toString().replaceAll(":web\\b", "");
	}
	
	// Obtains the expected name for the ApplicationContext class depending on the module name.
	private String getRequiredApplicationContextClassName() {
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		// Same derivation as the initializer name, e.g. "foo_bar" gives
		// "ApplicationContextFooBar".
		return "ApplicationContext" + result.toString().replaceAll(":web\\b", "");
	}	
}
