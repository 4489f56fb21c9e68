/*
 * Enforces, per file, that only the web initializer class named after the project key extends the
 * listed context-initializer base types. It also checks that this class does extend one, sits in a
 * package ending in init, and keeps its constructor as expected. scanFile resets per-file state
 * and stores the context. visitPackage then records whether the package matches the init pattern.
 * visitClass runs after it for each named class, nested ones included; it derives the required
 * names from the project key, inspects the superclass and constructors, and reports at most one
 * issue per class.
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

/**
 * Comprueba que la clase que utilizamos para extender de AtlasWebContextInit está en el paquete init
 * y que no se modifican los métodos del constructor
 */
public class SJ710AtlasWebExtensionInitCheck extends BaseTreeVisitor implements JavaFileScanner {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ710AtlasWebExtensionInitCheck.class);
	
	/**
	 * Matched in full against the dotted package name, so at least two segments must come before a
	 * final init segment: a.b.init matches, while a.init and a.b.init.web do not.
	 */
	private static final String INIT_PACKAGE_PATTERN = "(.+)\\.(.+)\\.init$";
	
	/**
	 * Simple names only; they are compared with the last token of the extends clause and with the
	 * simple names of the resolved superclass chain.
	 */
	private static final List<String> FORBIDDEN_EXTENDS = 
			Arrays.asList("AtlasWebContextInit", "AtlasWebContextBaseInit", "AtlasWebContextSecurityBaseInit", "AbstractContextLoaderInitializer", "AtlasWebSecurityInitializer");
	
	/**
	 * Compiled lazily on the first scanFile call and reused for every later file.
	 */
	private Pattern initPackagePattern;
	/**
	 * Per-file flag set by visitPackage; a file with no package declaration keeps it false.
	 */
	private boolean initPackage;
	
	protected JavaFileScannerContext context;
	
    
    @Override
    public void scanFile(JavaFileScannerContext context) {
    	// Reset first so the init flag from a previously scanned file does not carry over.
    	this.initPackage = false;
    	if (initPackagePattern == null) 
    		this.initPackagePattern = Pattern.compile(INIT_PACKAGE_PATTERN, Pattern.DOTALL);
    	this.context = context;
        scan(context.getTree());
    }
    
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    	if (packageDeclarationTree != null) {
	    	String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
	    	LOGGER.debug("SJ710: packageName: {}", packageName);
	    	// Uses matches(), so the whole package name must fit the pattern, not just a suffix of
	    	// it.
	    	if (initPackagePattern.matcher(packageName).matches()) {
	    		LOGGER.debug("SJ710: package is init");
	    		initPackage = true; 
	    	}
    	}
    	// The package declaration is visited before the type declarations, so initPackage is
    	// already set when visitClass reads it.
    	super.visitPackage(packageDeclarationTree);
    }
    
    
    @Override
    public void visitClass(ClassTree classTree) {
    	if (classTree.simpleName() != null) {
	    	String className = classTree.simpleName().name();
	    	// Both required names are recomputed from the project key for every named class, so
	    	// nested classes are measured against the same names as the top-level one.
	    	String requiredClassName = getRequiredAppInitializerClassName();
	    	String requiredApplicationContextClassName = getRequiredApplicationContextClassName();
	    	LOGGER.debug("SJ710: className: {}", className);
	    	LOGGER.debug("SJ710: module:    {}", getModuleName());
	    	LOGGER.debug("SJ710: required:  {}", requiredClassName);
	    	boolean initializerClass = false;
	    	boolean extendsAtlasWebContextInit = false;
	    	boolean constructorChanged = false;
	    	
	    	if (className.equals(requiredClassName)) {
	    		initializerClass = true;
	    	}
	    	// Evaluated for every named class, so any class other than the required initializer
	    	// that extends a listed type is caught by the first branch below.
	    	extendsAtlasWebContextInit = checkExtends(classTree);
	    	List<Tree> classMembers = classTree.members();
	        for (Tree member : classMembers) {
	            if (member.is(Tree.Kind.CONSTRUCTOR)) {
	                MethodTree constructorTree = (MethodTree) member;
	                Integer constructorParamsSize = constructorTree.parameters().size();
	                // Only a no-argument constructor has its body inspected; any constructor with
	                // parameters counts as a change.
	                if (constructorParamsSize.intValue() == 0) {
	                	List<StatementTree> methodBodyTree = constructorTree.block().body();
		                for (StatementTree statementTree : methodBodyTree) {
		                	LOGGER.debug("SJ710: constructor statement: {}", statementTree.kind().name());
		                	if (statementTree.is(Tree.Kind.EXPRESSION_STATEMENT)) {
		                		ExpressionStatementTree expressionStatementTree = (ExpressionStatementTree) statementTree;
		                		LOGGER.debug("SJ710: expression statement: {}", expressionStatementTree.firstToken().text());
		                		LOGGER.debug("SJ710: expression statement: {}", expressionStatementTree.expression().kind().name());
		                		// A super call is a method invocation whose first token is super, so only
		                		// explicit super(...) statements are examined; other statements in the
		                		// body, such as an assignment to super.field, are ignored.
		                		if ("super".equals(expressionStatementTree.firstToken().text()) && expressionStatementTree.expression().is(Tree.Kind.METHOD_INVOCATION)) {
		                			LOGGER.debug("SJ710: super call found!");
		                			MethodInvocationTree constructorInvocation = (MethodInvocationTree)expressionStatementTree.expression();
		                			Arguments arguments = constructorInvocation.arguments();
		                			// Each argument must start with the required
		                			// ApplicationContext class name and end with the token class,
		                			// as in ApplicationContextX.class; any other argument marks
		                			// the constructor as changed, while an empty super() has no
		                			// arguments and passes.
		                			for (ExpressionTree argument : arguments) {
		                				LOGGER.debug("SJ710: argument first: {}", argument.firstToken().text());
				                		LOGGER.debug("SJ710: argument last:  {}", argument.lastToken().text());
					                	if (!requiredApplicationContextClassName.equals(argument.firstToken().text()) || !"class".equals(argument.lastToken().text())) {
					                		constructorChanged = true;
					                	} else {
					                		LOGGER.debug("SJ710: constructor is OK!");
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
	    	// The branches are ordered so at most one issue is raised per class: wrong class
	    	// extending, initializer not extending, initializer outside init, then changed
	    	// constructor.
	    	if (!initializerClass && extendsAtlasWebContextInit) {
	    		LOGGER.debug("SJ710 Class {} is not {} and extends AtlasWebContextInit", className, requiredClassName);
				context.reportIssue(this, classTree.simpleName(), 
						"SJ710: Ninguna clase puede extender de AtlasWebContextInit o cualquiera de sus padres excepto " + requiredClassName);
			} else if (initializerClass && !extendsAtlasWebContextInit) {
				LOGGER.debug("SJ710 Class {} is initializer and not extends AtlasWebContextInit", className);
				context.reportIssue(this, classTree.simpleName(), 
						"SJ710: El inicializador de contexto debe de extender de AtlasWebContextInit");
			} else if (initializerClass && extendsAtlasWebContextInit && !initPackage) {
				LOGGER.debug("SJ710 Class {} is initializer and extends AtlasWebContextInit but it is not in init package", className);
				context.reportIssue(this, classTree.simpleName(), 
						"SJ710: El inicializador de contexto no está en el paquete init");
			} else if (initializerClass && extendsAtlasWebContextInit && initPackage && constructorChanged) {
				LOGGER.debug("SJ710 Class {} constructor has been modified!", className);
				context.reportIssue(this, classTree.simpleName(), 
						"SJ710: El constructor no se puede modificart");
			}
    	}
    	super.visitClass(classTree);
    }
    
    /**
     * Returns true when the extends clause names a listed type directly or any resolved ancestor
     * has a listed simple name; a class without an extends clause returns false at once.
     */
    private boolean checkExtends(ClassTree classTree) {
    	TypeTree superClassTree = classTree.superClass();
    	if (superClassTree != null) {
    		// For a qualified name such as x.y.AtlasWebContextInit the last token is the simple
    		// name; for a generic superclass it is the closing angle bracket, which never matches,
    		// so the semantic chain below decides.
    		String superClassName = superClassTree.lastToken().text();
    		LOGGER.debug("SJ710: SuperClass: {}", superClassName);
	    	if (FORBIDDEN_EXTENDS.contains(superClassTree.lastToken().text())) {
	    		LOGGER.debug("SJ710: Class {} is extending an allowed class", classTree.simpleName().name());
	    		return true;
	    	} else {
	    		// Falls back to the semantic superclass chain so indirect subclasses are also caught;
	    		// each superclass is compared by its simple name, as the listed names are not qualified.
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
    
    private String getRequiredAppInitializerClassName() {
		// Lowercases the key, splits it on underscores and capitalizes each token; e.g.
		// gestion_pagos:web gives tokens gestion and pagos:web, joined as GestionPagos:web, then
		// AppInitializerGestionPagos once :web is stripped.
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		// The word boundary makes :web match only when no word character follows, so a token
		// ending in :webapp keeps it.
		return "AppInitializer" + result.toString().replaceAll(":web\\b", "");
	}
    
    private String getRequiredApplicationContextClassName() {
		// Same derivation as the initializer name but with ApplicationContext as prefix; e.g.
		// gestion_pagos:web gives ApplicationContextGestionPagos, the class whose .class the super
		// call must pass.
		StringTokenizer moduleTokens = new StringTokenizer(getModuleName().toLowerCase(), "_");
		StringBuilder result = new StringBuilder();
		while (moduleTokens.hasMoreTokens()) {
			result.append(StringUtils.capitalize(moduleTokens.nextToken()));
		}
		return "ApplicationContext" + result.toString().replaceAll(":web\\b", "");
	}
}
