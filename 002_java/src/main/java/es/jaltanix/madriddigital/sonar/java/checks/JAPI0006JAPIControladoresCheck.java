package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Rule;
import org.sonar.java.annotations.VisibleForTesting;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Esta clase implementa el cumplimiento de la regla JAPI0006
 *
 */
@Rule(key = "JAPI0006", name = "Controladores",
		description = "Los controladores deben seguir la nomenclatura &lt;nombreControlador&gt;&lt;versión&gt;Controller.java, incluir la anotación @RestController y una anotación del tipo @RequestMapping con la versión del controlador; desde un recurso no se podrá llamar a los métodos de la capa DAO.")
public class JAPI0006JAPIControladoresCheck extends BaseTreeVisitor implements JavaFileScanner{
	
	protected static final String RULE_KEY = "JAPI0006";

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0006JAPIControladoresCheck.class);
	
	private static final String STARTING_PACKAGE = "org.madrid.";	
	private static final String PACKAGE_PATTERN = "[a-z0-9._]*";
	
	/**
	 * Group 1 is the name, which must start with an uppercase letter, and group 2 is the version.
	 * Example: "UsuariosV2Controller.java" gives "Usuarios" and "V2".
	 */
	private static final String REGEX_NOMENCLATURA = "^([A-Z].*)(V\\d+)Controller.java$";

	protected JavaFileScannerContext context;
	private boolean infoActiveRule = false;
	
	//Flags para la nomenclatura
	private String nombreControlador = "";
	private String version ="";

	//-----Flags para lanzar los Issues, todo correcto al final es true:
	private boolean restControllerAnnot = false;
	private boolean requestMappingAnnot = false;
	
	/**
	 * On a match, also records the name and version that visitAnnotation later uses.
	 */
	private boolean isController(InputFile fichero) {
		String fileName = fichero.filename();
		Pattern pattern = Pattern.compile(REGEX_NOMENCLATURA);
		Matcher matcher = pattern.matcher(fileName);

		if (matcher.find()) {
			this.nombreControlador = matcher.group(1);
			this.version = matcher.group(2);
			return true;
		}
		return false;
	}

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		if (!infoActiveRule) {
			LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		//reset de flags
		this.nombreControlador = "";
		this.version = "";
		this.restControllerAnnot= false; 
		this.requestMappingAnnot= false;
 
		// This loose test selects the candidate files, ignoring case in the V and C; isController
		// then applies the strict naming rule. Files that fail the loose test are neither scanned
		// nor reported.
		if (this.context.getInputFile().filename().matches("^(.*)([Vv]\\d+)[Cc]ontroller.java$")) {
			if (isController(this.context.getInputFile())) {
				scan(context.getTree());
			} else {
				LOGGER.debug(RULE_KEY
						+ ": El nombre del controlador no sigue la nomenclatura UpperCamelCase: <nombreControlador"
						+ "><versión>Controller.java");
				context.reportIssue(this, context.getTree(), RULE_KEY
						+ ": El nombre del controlador no sigue la nomenclatura UpperCamelCase: <nombreControlador"
						+ "><versión>Controller.java");
			}
		}		
	}

	@Override
	public void visitImport(ImportTree tree) {

		String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier());
		// Dots are escaped so the project pattern is matched literally inside the import regex;
		// it is lowercased as packages are.
		String poap = getPackagePattern(getModuleName()).toLowerCase().replace(".", "\\.");
		// Any import that contains a "dao" package segment under org.madrid.<pattern>. is
		// reported.
		if (importName.matches("^org\\.madrid\\." + poap + "\\.(.*)?\\.?dao\\.(.*)$")) {
			LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Desde un recurso no se podrá llamar a los métodos de la capa DAO.");
			context.reportIssue(this, tree, RULE_KEY
					+ ": Desde un recurso no se podrá llamar a los métodos de la capa DAO.");
		}
		super.visitImport(tree);
	}
	
	@Override
	public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
		if (null != packageDeclarationTree) {
			getPackagePattern(getModuleName());
			super.visitPackage(packageDeclarationTree);
		}
	}	
	
	@Override
	public void visitAnnotation(AnnotationTree annotationTree) {
		String name = annotationTree.annotationType().lastToken().text();
		if("RestController".equals(name)) {
			 this.restControllerAnnot = true;	
		}
		if("RequestMapping".equals(name) || "GetMapping".equals(name) || "PostMapping".equals(name) || "PutMapping".equals(name) || "DeleteMapping".equals(name) || "PatchMapping".equals(name) ){
		    Arguments argumentos=annotationTree.arguments();
	        for (ExpressionTree argumento : argumentos) {
	        	// The path must contain the controller's version.
	        	if(argumento.is(Tree.Kind.STRING_LITERAL) && (
						argumento.firstToken().text().contains("/"+this.version.toLowerCase()+"/")||
						argumento.lastToken().text().contains("/"+this.version.toLowerCase()+"/")||
						argumento.firstToken().text().contains("/"+this.version.toLowerCase()) ||
						argumento.lastToken().text().contains("/"+this.version.toLowerCase())
						)) {
					this.requestMappingAnnot= true; 
				}
	        }
		}
		super.visitAnnotation(annotationTree);
	}
	
	   @Override
		public void visitClass(ClassTree tree) {
		    // Only a top-level class is a controller; nested and anonymous classes are not judged
		    // and leave the flags of their class alone.
		    if (!tree.parent().is(Tree.Kind.COMPILATION_UNIT)) {
		    	return;
		    }
		    // Reset for each class, so the issues below are judged per class.
		    this.restControllerAnnot = false;
		    this.requestMappingAnnot = false;

			// The children are scanned explicitly first, so the flags are set before they are
			// tested below.
			scan(tree.modifiers());
			scan(tree.simpleName());
			scan(tree.typeParameters());
			scan(tree.superClass());
			scan(tree.superInterfaces());
			scan(tree.members());

		    if(!this.restControllerAnnot ) {
					LOGGER.debug(RULE_KEY+": (REPORT ISSUE) Debe incluir la anotacion @RestController.");
					context.reportIssue(this, tree, RULE_KEY+": Debe incluir la anotacion @RestController.");		    	
		    }
			if (!this.requestMappingAnnot) {
				LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Debe incluir la anotacion @RequestMapping con la versión del controlador"); 
				context.reportIssue(this, tree,RULE_KEY + ": Debe incluir una anotacion del tipo @RequestMapping con la versión del controlador");
			}	
	    	// The children are visited a second time here; the flags are already true by then, so
	    	// no extra issues follow.
	    	super.visitClass(tree);
		}

	/**
	 * Return the module name getting the javascanner context
	 * @return
	 */
	@VisibleForTesting
	protected String getModuleName() {
		return this.context.getProject().key();
	}
	
	/**
	 * Return the poapsind value retriving the paops from the ModuleName/Key
	 * @param moduleName
	 * @return
	 */
	private String getPackagePattern(String moduleName) {
		String result = moduleName.replaceAll("[^a-zA-Z0-9]", ".");
		return result.split("\\.")[0];
	}

}
