/*
 * Enforces rule JAPI0010 on validation services. visitPackage stores whether the package name ends
 * in .services. visitClass then judges every named class it reaches, nested ones included, against
 * that flag and against inheritance from JapiAbstractCustomValidator. A class named with the
 * ValidationService suffix must live in such a package, and it must inherit from the validator
 * unless it is a BusinessValidationService. A class that lives there and inherits the validator
 * but is named otherwise is flagged for its name. Issues are attached to the class name token.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

@Rule(key = "JAPI0010", name = "Servicios de validación",
		description = "Los servicios de validación deben tener la nomenclatura &lt;nombreRecurso&gt;ValidationService.java, estar en el paquete &lt;recurso&gt;.services y heredar de JapiAbstractCustomValidator.")
public class JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck extends BaseTreeVisitor implements JavaFileScanner{ 
	protected static final String RULE_KEY = "JAPI0010"; 
	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck.class);

	private boolean infoActiveRule = false;


	private static final String USER_CHECK_HERITAGE_MESSAGE = "JAPI0010: Los servicios de validación deben heredar de JapiAbstractCustomValidator.java ";
	private static final String USER_CHECK_PACKAGE_MESSAGE = "JAPI0010: Los servicios de validación deben estar en el paquete <recurso>.services ";
	private static final String USER_CHECK_NAMING_MESSAGE = "JAPI0010: Los servicios de validación deben Deben tener la siguiente nomenclatura: <nombreRecurso>ValidationService.java";


	/**
	 * A capital first letter, then letters and digits only, ending in ValidationService.
	 * UsuarioValidationService matches; usuarioValidationService and Usuario_ValidationService do
	 * not.
	 */
	protected static final String VALIDATOR_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(ValidationService)$";
	/**
	 * Names matching this are exempt only from the inheritance check and still need the services
	 * package. Every such name also matches the general pattern above.
	 */
	protected static final String VALIDATOR_CLASS_NAMING_REGEXP_EXCEPTION = "^[A-Z][a-zA-Z0-9]*(BusinessValidationService)$";

	/**
	 * Compiled lazily on the first scanFile call and reused for later files of the same instance.
	 */
	private Pattern classNamingPattern = null;
	private Pattern classNamingPatternException = null;
	/**
	 * Used with endsWith as a plain suffix, not as a regex. org.x.usuarios.services passes, while
	 * org.x.servicesimpl does not.
	 */
	private static final String VALIDATORS_PACKAGE_PATTERN =".services";

	/**
	 * Holds the result for the most recently visited package declaration.
	 */
	private boolean isValidatorPackage = false;
	/**
	 * Recomputed for each class in visitClass before it is read.
	 */
	private boolean isValidatorHeritage = false;

	private JavaFileScannerContext context;


	@Override
	public void scanFile(final JavaFileScannerContext context) {
		this.context = context;

		if(!infoActiveRule)	{
			LOGGER.debug("JAPI0010: " + "--------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}

		if(classNamingPattern==null) {
			classNamingPattern = Pattern.compile(VALIDATOR_CLASS_NAMING_REGEXP, Pattern.DOTALL);
		}
		if(classNamingPatternException==null) {
			classNamingPatternException = Pattern.compile(VALIDATOR_CLASS_NAMING_REGEXP_EXCEPTION, Pattern.DOTALL);
		}

		if (context.getSemanticModel() != null) {
			scan(context.getTree());
		}
	}




	@Override
	public void visitPackage(final PackageDeclarationTree tree) {

		if(tree != null) {
			this.isValidatorPackage = isjsfValidatorPackage(tree);
			super.visitPackage(tree);
		}
	}

	@Override
	public void visitClass(final ClassTree classTree) {
		if(classTree!=null && classTree.simpleName() != null ){
			// Computed before the name test because the else branch also needs it, to catch a
			// validator that has the wrong name.
			this.isValidatorHeritage = isValidatorHeritage(classTree);
			String className = classTree.simpleName().name();
			LOGGER.debug("JAPI0010: " + "Class name: {}", className);

			if(classNamingPattern.matcher(className).matches() ) {

				if(!this.isValidatorPackage) {
					LOGGER.debug("JAPI0010: " + "(REPORT ISSUE) class validator detectec but not in correct package!: "+className);
					context.reportIssue(this, classTree.simpleName(), USER_CHECK_PACKAGE_MESSAGE);

				}

				// Example: UsuarioBusinessValidationService with no superclass passes this check
				// but still needs the services package.
				if (!this.isValidatorHeritage && !classNamingPatternException.matcher(className).matches()) {
					LOGGER.debug("JAPI0010: " + "(REPORT ISSUE) class validator detectec but not has a correct heritage!: "+className);
					context.reportIssue(this, classTree.simpleName(), USER_CHECK_HERITAGE_MESSAGE );

				}

			}else {
				// Example: a class Comprobador extending JapiAbstractCustomValidator inside
				// org.x.usuarios.services is reported for its name; outside such a package it is
				// ignored.
				if(this.isValidatorPackage && this.isValidatorHeritage) {
					LOGGER.debug("JAPI0010: " + "(REPORT ISSUE) class validator detectec but not in correct name!: "+className);
					context.reportIssue(this, classTree.simpleName(), USER_CHECK_NAMING_MESSAGE );
				}
			}
			// The recursion sits inside the name check, so classes declared inside an anonymous
			// class body are never visited.
			super.visitClass(classTree);
		}
	}

	private boolean isjsfValidatorPackage(final PackageDeclarationTree packageDeclarationTree) {

		if(packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			LOGGER.debug("JAPI0010: " + "package name: {}", packageName);

			if(packageName.endsWith(VALIDATORS_PACKAGE_PATTERN)) {
				LOGGER.debug("JAPI0010: " + "is a  validators package");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false when there is no extends clause, and true when the clause starts with
	 * JapiAbstractCustomValidator. Otherwise it walks the semantic superclass chain comparing
	 * simple names, and any exception along the way yields false.
	 */
	private boolean isValidatorHeritage(ClassTree classTree){

		try {
			if ( classTree.superClass() == null ) {
				return false;
			}

			String superClassName = classTree.superClass().firstToken().text();

			if(superClassName == null || superClassName == null || superClassName == "") {
				return false;
			}
			LOGGER.debug("JAPI0010: " + "SuperClass: {}", superClassName);

			// The direct name check covers unresolved types; the walk up the superclasses, compared
			// by simple name, covers indirect inheritance when the semantic model resolves it.
			if ("JapiAbstractCustomValidator".equals(superClassName)){

				return true;
			}
			// Example: a class extending an intermediate BaseValidator, which in turn extends
			// JapiAbstractCustomValidator, matches on the second step of this walk.
			for (Type superType = classTree.symbol().superClass(); superType != null; superType = superType.symbol().superClass()) {
				if ("JapiAbstractCustomValidator".equals(superType.name())) {
					return true;
				}
			}
		}catch(Exception ex) {
			LOGGER.debug("JAPI0010: excipton catched");
		}
		return false;
	}


}
