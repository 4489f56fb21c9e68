/*
 * Enforces rule JAPI0007 on Java files whose names look like HTTP responses. scanFile resets the
 * per-file state and filters by file name. A name that looks like a response but breaks the strict
 * naming pattern gets one issue on the whole tree, and the file is not walked any further. Only
 * files that pass the strict pattern are walked: visitPackage then checks the package, and
 * visitClass checks the superclass of each class whose name ends in Response. The visitor methods
 * report through the context field set in scanFile, so scanFile must run before them.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Rule;
import org.sonar.java.annotations.VisibleForTesting;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.TypeTree;

@Rule(key = "JAPI0007", name = "Responses",
		description = "Los Responses deben tener la nomenclatura &lt;MetodoHttp&gt;&lt;RecursoCompleto&gt;&lt;PathParameters&gt;Response.java, estar dentro del paquete ...&lt;recurso&gt;.doc y extender de la clase StandardResponse.")
public class JAPI0007JAPIResponsesCheck extends BaseTreeVisitor implements JavaFileScanner{
	protected static final String RULE_KEY = "JAPI0007";
	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0007JAPIResponsesCheck.class);
	/**
	 * Strict form: an HTTP verb in exact case, then one or more capitalized words made of
	 * lowercase letters and digits. GetUsuariosIdResponse.java splits into Get, Usuarios and Id.
	 * GetUSUARIOResponse.java fails because of its run of capitals.
	 */
	private static final String REGEX_NOMENCLATURA = "^(Get|Post|Put|Delete|Patch)([A-Z][a-z0-9]+)([A-Z][a-z0-9]+)*Response\\.java$";

	/**
	 * Used only after the strict pattern has matched, to capture everything between the verb and
	 * Response.java as group 2.
	 */
	private static final String REGEX_NOMENCLATURA2 = "^(Get|Post|Put|Delete|Patch)(.*)Response\\.java$";

	private static final String MUST_EXTEND = "StandardResponse";

	protected JavaFileScannerContext context;

	/**
	 * Logs the activation message once per check instance rather than once per file.
	 */
	private boolean infoActiveRule = false;

	/**
	 * Filled from the file name in isResponseNom, so GetUsuariosIdResponse.java gives UsuariosId;
	 * reset to empty at the start of every file.
	 */
	private String nombreControlador= "";

	private boolean restControllerAnnot=false;
	private boolean requestMappingAnnot=false;

	//comprueba que el nombre del fichero siga <MetodoHttp><Recurso...>Response.java y guarda el nombre del recurso
	private boolean isResponseNom(InputFile fichero) {
		String fileName= fichero.filename();
		// The strict pattern decides validity. Any name it accepts also fits the looser pattern,
		// so the find below succeeds and only extracts the resource part.
		if (fileName.matches(REGEX_NOMENCLATURA)) {
			Pattern pattern = Pattern.compile(REGEX_NOMENCLATURA2);
			Matcher matcher = pattern.matcher(fileName);
			if (matcher.find()) {
				nombreControlador = matcher.group(2);

				return true;
			}
		}

		return false;

	}

	@Override
	public void scanFile(final JavaFileScannerContext context) {
		this.context = context;
		if(!infoActiveRule)	{
			LOGGER.debug("JAPI0007: " + "--------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		// Cleared here because the same check instance scans many files in turn.
		nombreControlador= "";
		restControllerAnnot= false;
		requestMappingAnnot = false;

		//solo se analizan los ficheros que parecen Responses
		if (context.getInputFile().filename().matches("^([Gg]et|[Pp]ost|[Pp]ut|[Dd]elete|[Pp]atch).*[Rr]esponse\\.java$")  ) {
			// The pre-filter above also accepts a lowercase verb or suffix. For example,
			// getUsuarioResponse.java gets this far, fails the strict pattern and is reported
			// instead of scanned.
			if (isResponseNom(context.getInputFile())) {

				scan(context.getTree());
			}
			else {
				LOGGER.debug("JAPI0007: " + " (REPORT ISSUE) Los Responses deben tener la siguiente nomenclatura: <MetodoHttp><RecursoCompleto><PathParameters>Response.java");
				// The issue covers the whole compilation unit, and the package and class checks
				// are skipped, so such a file gets only this one issue.
				context.reportIssue(this, context.getTree(), "JAPI0007: Los Responses deben tener la siguiente nomenclatura: <MetodoHttp><RecursoCompleto><PathParameters>Response.java");

			}
		}
	}

	@Override
	public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {

		if(packageDeclarationTree!=null) {

			final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
			// Requires the prefix org.madrid. and the suffix .doc with at least one segment
			// between them. org.madrid.usuarios.doc passes; org.madrid.doc and com.x.usuarios.doc
			// do not.
			String packagePattern = "^org\\.madrid\\.(.*)?\\.?\\.doc$";
			if(!packageName.matches(packagePattern)){
				LOGGER.debug("JAPI0007: " + " (REPORT ISSUE) Los responses deben estar dentro del paquete ...<recurso>.doc");
				context.reportIssue(this, packageDeclarationTree, "JAPI0007: Los responses deben estar dentro del paquete ...<recurso>.doc");

			}
			super.visitPackage(packageDeclarationTree);

		}
	}
	@Override
	public void visitClass(final ClassTree tree) {
		// Any class whose simple name ends in "Response", nested ones included, must extend
		// StandardResponse; anonymous classes have no name and are not checked.
		if (tree.simpleName() != null && tree.simpleName().name().endsWith("Response") )
		{
			if (!checkExtends(tree) ){

				LOGGER.debug("JAPI0007: " + " (REPORT ISSUE) Los responses deben extender de la clase StandarResponse.java");

				context.reportIssue(this, tree, "JAPI0007: Los responses deben extender de la clase StandardResponse.java");

			}

		}


		super.visitClass(tree);

	}


	@VisibleForTesting
	protected String getModuleName() {
		// Returns the project key from the context saved by the latest scanFile call, so it can
		// only be used after a file has been scanned.
		return context.getProject().key();
	}

	private String getPackagePattern(final String projectName) {
		final String str = projectName.replaceAll("[^a-zA-Z0-9]", ".");
		final String[] parts = str.split("\\.");
		return parts[0];
	}




	private boolean checkExtends(ClassTree tree){
		// Compares only the first token of the extends clause. A plain StandardResponse passes,
		// while a qualified name such as base.StandardResponse starts with base and fails; a class
		// with no extends clause also fails.
		TypeTree herency = tree.superClass();
		if ( herency != null ) {
			String superClassName = herency.firstToken().text();
			LOGGER.debug("JAPI0007: " + "SuperClass: {}", superClassName);

			if (MUST_EXTEND.equals(herency.firstToken().text())){
				String className = tree.simpleName().name();
				LOGGER.debug("JAPI0007: " + "Class {} is extending allowed class", className);
				return true;

			}
		}
		return false;
	}

}
