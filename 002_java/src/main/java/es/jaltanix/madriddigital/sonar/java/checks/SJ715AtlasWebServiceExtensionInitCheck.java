/*
 * Reports the one class per module that must extend one of the listed base classes, and any other
 * class that extends one of them. scanFile resets the per-file package flag and hands the tree to
 * the visitor. visitPackage then records whether the package has an init segment; the package
 * declaration is visited before the types, so visitClass can read that flag. visitClass derives
 * the required initializer and application-context names from the project key, asks checkExtends
 * about the superclass chain, inspects the constructors and raises at most one issue per class.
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

public class SJ715AtlasWebServiceExtensionInitCheck extends BaseTreeVisitor implements JavaFileScanner {
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ715AtlasWebServiceExtensionInitCheck.class);
	
	/**
	 * Matches a package name with init as a whole segment after at least one other segment:
	 * es.app.init and es.app.init.config match, while init alone, es.appinit and es.app.init2 do
	 * not.
	 */
	private static final String INIT_PACKAGE_PATTERN = "((.+)\\.)+init(\\.(.)+)*";
	/**
	 * These are simple names only, so a superclass with any of these names counts whatever its
	 * package.
	 */
	private static final List<String> FORBIDDEN_EXTENDS = Arrays.asList("AtlasWsContextInit", "AtlasWebContextBaseInit", "AtlasWebContextSecurityBaseInit", "AbstractContextLoaderInitializer", "AtlasWebSecurityInitializer");
	  
	/**
	 * Set by scanFile for each file; reportIssue and getModuleName read it, so neither can run
	 * before the first scanFile.
	 */
	protected JavaFileScannerContext context;
	
    // Store the pattern once for performances.
    private Pattern initPackagePattern;
    private boolean initPackage; // true = package is init OR false = package is not init

    @Override
    public void scanFile(JavaFileScannerContext context) {
    	// visitPackage only ever sets the flag to true, so without this reset a file would inherit
    	// the previous file's result.
    	initPackage = false;
        // Compiled on the first file and reused by this instance for every later file.
        if (initPackagePattern == null) {
            initPackagePattern = Pattern.compile(INIT_PACKAGE_PATTERN, Pattern.DOTALL);
        }
    	this.context = context;
        scan(context.getTree());
 	}

	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		// checks if it is a correct package
		if (packageDeclarationTree != null) {
			// The dotted name, for example es.app.init, is matched in full against the init
			// pattern.
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.trace("SJ715: packageName: {}", packageName);
			if (initPackagePattern.matcher(packageName).matches()) {
				LOGGER.debug("SJ715: package is init");
				this.initPackage = true;
			}
			super.visitPackage(packageDeclarationTree);
		}
	}
	
	@Override
	public void visitClass(ClassTree classTree) {
		if (classTree.simpleName() != null) {
		     String className = classTree.simpleName().name();
		     // Both required names are recomputed from the project key for every named class
		     // visited.
		     String requiredClassName = getRequiredAppInitializerClassName();
		     String requiredApplicationContextClassName = getRequiredApplicationContextClassName();
		     LOGGER.debug("SJ715: className: {}", className);
		     LOGGER.debug("SJ715: module:    {}", getModuleName());
		     LOGGER.debug("SJ715: required:  {}", requiredClassName);
		     boolean initializerClass = false; // true = class is AppInitializer OR false = class is not AppInitializer
		     boolean extendsAtlasWsContextInit = false; // true = class extends AtlasWsContextInit OR false = class does not extend AtlasWsContextInit
		     boolean constructorChanged = false; // true = constructor has been modified OR false = constructor in initializer has not been modified
		     // Exact, case-sensitive comparison with the derived name: with project key
		     // my_module:web, only a class named AppInitializerMyModule is the initializer.
		     if (className.equals(requiredClassName)) {
		    	 initializerClass = true;
		     }
		     // True when the direct superclass or any resolved ancestor has one of the listed
		     // simple names.
		     extendsAtlasWsContextInit = checkExtends(classTree);
		     
		     // checks class constructors
		     for (Tree member: classTree.members()) {
		    	 // Constructors are examined for every class, but the result is only used for the
		    	 // initializer; a constructor with any parameter marks the class as changed at
		    	 // once.
		    	 if (member.is(Tree.Kind.CONSTRUCTOR)) {
		    		 MethodTree constructorTree = (MethodTree) member;
		    		 Integer constructorParamsSize = constructorTree.parameters().size();
		    		 if (constructorParamsSize == 0) {
		    			 // Only the top-level statements of the body are read, so a super call
		    			 // nested inside a block or branch is not inspected.
		    			 for (StatementTree statementTree: constructorTree.block().body()) {
		    				 String statementKind = statementTree.kind().name();
		    				 LOGGER.debug("SJ715: constructor statement: {}", statementKind);
		    				 if (statementTree.is(Tree.Kind.EXPRESSION_STATEMENT)) {
		    					 ExpressionStatementTree expressionStatementTree = (ExpressionStatementTree) statementTree;
		    					 String expressionStatementFirstToken = expressionStatementTree.firstToken().text();
		    					 String expressionStatementKind = expressionStatementTree.expression().kind().name();
		    					 LOGGER.debug("SJ715: expression statement firstToken: {}", expressionStatementFirstToken);
		    					 LOGGER.debug("SJ715: expression statement kind: {}", expressionStatementKind);
		    					 // Only super calls are inspected; other statements in the
		    					 // constructor, such as an assignment to super.field, are ignored.
		    					 if ("super".equals(expressionStatementTree.firstToken().text()) && expressionStatementTree.expression().is(Tree.Kind.METHOD_INVOCATION)) { // super call found!
		    						 LOGGER.debug("SJ715: super call found!");
		    						 MethodInvocationTree constructorInvocation = (MethodInvocationTree) expressionStatementTree.expression();
		    						 Arguments arguments = constructorInvocation.arguments();
		    						 // Each argument must look like
		    						 // ApplicationContextMyModule.class, with its first token
		    						 // equal to the derived context name and its last token class.
		    						 // super() with no arguments leaves the flag unchanged, while
		    						 // super(Other.class) or super(ctx, x) sets it.
		    						 for (ExpressionTree argument: arguments) {
		    							 String firstToken = argument.firstToken().text();
		    							 String lastToken = argument.lastToken().text();
		    							 LOGGER.debug("SJ715: argument first: {}", firstToken);
		    							 LOGGER.debug("SJ715: argument last:  {}", lastToken);
		    							 if (!requiredApplicationContextClassName.equals(argument.firstToken().text()) || !"class".equals(argument.lastToken().text())) {
		    								 // The flag only ever goes from false to true, so one
		    								 // nonconforming argument in any constructor is
		    								 // enough.
		    								 constructorChanged = true;
		    							 } else {
		    	    						 LOGGER.debug("SJ715: constructor is OK!");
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
		     
		     // The branches exclude each other and are tried in this order, so a class gets at
		     // most one issue: an initializer outside an init package is reported for its package
		     // even if its constructor also changed.
		     if (!initializerClass && extendsAtlasWsContextInit) { // class is not initializer but extends AtlasWsContextInit
		    	 LOGGER.debug("SJ715 Class {} is not {} and extends AtlasWebContextInit", className, requiredClassName);
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ715: Ninguna clase puede heredar de AtlasWsContextInit o cualquiera de sus padres excepto " + requiredClassName);		    	 
		     } else if (initializerClass && !extendsAtlasWsContextInit) { // class in initializer but do not extend AtlasWsContextInit
		    	 LOGGER.debug("SJ715 Class {} is initializer and not extends AtlasWebContextInit", className);
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ715: El inicializador de contexto debe de extender de AtlasWsContextInit");
		     } else if (initializerClass && extendsAtlasWsContextInit && !this.initPackage) { // clas is initializer and extends AtlasWsContextInit but is not in init package
	    		 LOGGER.debug("SJ715 Class {} is initializer and extends AtlasWsContextInit but it is not in init package", className);		    	 
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ715: El inicializador de contexto no está en el paquete init");
		     } else if (initializerClass && extendsAtlasWsContextInit && this.initPackage && constructorChanged) { // class is initializer and extends class AtlasWsContextInit but his constructor has been changed
	    		 // Reached only when the initializer extends a listed class and sits in an init
	    		 // package.
	    		 LOGGER.debug("SJ715 Class {} constructor has been modified!", className);		    	 
		    	 this.context.reportIssue(this, classTree.simpleName(), "SJ715: El constructor no se puede modificar");
		     }
		     // Placed inside the simple-name check, so the members of a class with no simple name,
		     // such as an anonymous class body, are not visited.
		     super.visitClass(classTree);
		}
	}

	private boolean checkExtends(ClassTree classTree) {
		TypeTree superClassTree = classTree.superClass();
		// A class with no extends clause is never counted as extending, and no ancestors are
		// walked for it.
		if (superClassTree != null) {
		    String superClassName = superClassTree.lastToken().text();
		    LOGGER.debug("SJ715: SuperClass: {}", superClassName);
		    // Uses the last token of the written superclass, so a qualified a.b.AtlasWsContextInit
		    // also matches; this step needs no semantic information.
		    if (FORBIDDEN_EXTENDS.contains(superClassTree.lastToken().text())) {
		    	 String className = classTree.simpleName().name();
		    	 LOGGER.debug("SJ715: Class {} is extending an allowed class", className);
		    	 return true;
		    }
		    // The listed names are simple names, so each class of the resolved superclass chain is
		    // compared by its simple name.
		    for (Type superType = classTree.symbol().superClass(); superType != null; superType = superType.symbol().superClass()) {
		    	if (FORBIDDEN_EXTENDS.contains(superType.name())) {
		    		return true;
		    	}
		    }
		}
		return false;
	}
	
	/**
	 * Protected, so a subclass can return a different key instead of the project key from the
	 * current context.
	 */
	@VisibleForTesting
	protected String getModuleName() {
		return this.context.getProject().key();
	}
	
	// Obtains the expected name for the AppInitializer class depending on the module name.
	private String getRequiredAppInitializerClassName() {
		// Example: key my_module:web splits on underscores into my and module:web. Capitalising
		// the first letter of each gives MyModule:web, and the trailing :web is removed, giving
		// AppInitializerMyModule.
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		// Lowercasing first means a key such as MY_MODULE yields MyModule rather than MYMODULE;
		// capitalising touches only the first letter of each token, so :web stays lowercase for
		// the removal.
		return "AppInitializer" + result.toString().replaceAll(":web\\b", "");
	}
	
	// Obtains the expected name for the ApplicationContext class depending on the module name.
	private String getRequiredApplicationContextClassName() {
		// Same derivation as the initializer name, so my_module:web gives
		// ApplicationContextMyModule; the two methods must stay in step for the constructor check
		// to accept the matching context class.
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		return "ApplicationContext" + result.toString().replaceAll(":web\\b", "");
	}	    
}
