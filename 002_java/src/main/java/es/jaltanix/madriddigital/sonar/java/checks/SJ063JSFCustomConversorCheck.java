/*
 * Flags JSF converter placement and naming. scanFile resets the package flag, visitPackage sets it
 * when the package name ends in ".jsf.converters", and visitClass compares that flag with whether
 * the class lists a Converter superinterface. A class in such a package is reported if it lacks
 * the interface or if its name breaks the naming regex. A class outside such a package is reported
 * if it has the interface. Nested named classes get the same checks, because visitClass descends
 * after checking.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.ListTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ParameterizedTypeTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * 
 * [SJ063]:Clases de conversión para JSF
 * 
 * Al crear las clases de conversión entre tipos de datos situadas en un paquete
 * terminado en .jsf.converters, deberán implementar el interfaz Converter y los
 * nombres deberán estar formados por la entidad tratada y la palabra "Converter".
 * 
 * 
 */

public class SJ063JSFCustomConversorCheck extends BaseTreeVisitor implements
		JavaFileScanner {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SJ063JSFCustomConversorCheck.class);

	/**
	 * Nomenclatura de Conversores personalizados
	 */
	protected static final String CUSTOM_CONVERTER_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Converter)$";

	/**
	 * Compared with endsWith, so "app.jsf.converters" matches but "app.jsf.converters.impl"
	 * doesn't; a bare "jsf.converters" doesn't either, since the leading dot is part of the
	 * suffix.
	 */
	private static final String JSF_CONVERTER_PACKAGE_PATTERN = ".jsf.converters";

	protected JavaFileScannerContext context;

	/**
	 * Reset in scanFile and set per package declaration, so a file without a package is never
	 * taken as a converters package.
	 */
	private boolean isjsfConverterPackage = false;

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		isjsfConverterPackage = false;
		scan(context.getTree());
	}

	@Override
	public void visitPackage(PackageDeclarationTree tree) {
		if (tree != null) {
			isjsfConverterPackage = isjsfConverterPackage(tree);

			super.visitPackage(tree);
		}
	}

	@Override
	public void visitClass(ClassTree classTree) {
		// A class without a simple name, such as an anonymous class, is skipped together with its
		// body, because super.visitClass is only reached inside this block.
		if (classTree != null && classTree.simpleName() != null) {
			String className = classTree.simpleName().name();
			LOGGER.debug("SJ063: Visit class: {}", className);
			ListTree<TypeTree> interfaces = classTree.superInterfaces();
			boolean implementConverterInterface = false;
			for (TypeTree interfaceTree : interfaces) {

				// A superinterface written as a plain identifier counts when its name contains
				// "Converter" anywhere, so "Converter" and "DateConverterBase" both count. One
				// written with a qualified name matches neither branch and is not counted.
				if (interfaceTree.is(Tree.Kind.IDENTIFIER)) {
					String interfaceName = ((IdentifierTree) interfaceTree)
							.name();
					LOGGER.debug("SJ063: Interface name: {}", interfaceName);
					implementConverterInterface = implementConverterInterface
							|| interfaceName
							.contains("Converter")
							|| interfaceName
									.contains("javax.faces.convert.Converter");
				} else if (interfaceTree.is(Tree.Kind.PARAMETERIZED_TYPE)) {

					// A generic superinterface counts only when the string form of its base type
					// is exactly "Converter".
					String interfaceNameParam = ((ParameterizedTypeTree) interfaceTree)
							.type().toString();
					LOGGER.debug("SJ063: Interface name with Parameters: {}",
							interfaceNameParam);
					implementConverterInterface = implementConverterInterface
							|| interfaceNameParam
							.equals("Converter");
				}

			}
			// The three checks are independent, so one class in a converters package can get two
			// issues: one for the missing interface and one for the bad name.
			if (isjsfConverterPackage && !implementConverterInterface) {
				LOGGER.debug("SJ063: Custom converter not implements Conversor Interface, reporting issue...");
				context.reportIssue(this, classTree.simpleName(),
						"SJ063: La clase no implementa el interfaz Converter");
			}
			if (!isjsfConverterPackage && implementConverterInterface) {
				LOGGER.debug("SJ063: Custom converter implements Conversor Interface but not in jsf converter package, reporting issue...");
				context.reportIssue(this, classTree.simpleName(),
						"SJ063: La clase implementa interfaz Converter y su paquete no es válido");
			}
			// The regex needs an uppercase first letter with "Converter" after it: "DateConverter"
			// passes, while "dateConverter" and a class named just "Converter" fail.
			if (isjsfConverterPackage
					&& !className
							.matches(CUSTOM_CONVERTER_CLASS_NAMING_REGEXP)) {
				LOGGER.debug(
						"SJ063: Custom converter {} has wrong name, reporting issue...",
						className);

				context.reportIssue(this, classTree.simpleName(),
						"SJ063: El nombre de la clase no es válido");
			}

			super.visitClass(classTree);
		}
	}

	/**
	 * Returns false for a null declaration; otherwise it joins the package name with dots and
	 * tests the suffix.
	 */
	private boolean isjsfConverterPackage(
			PackageDeclarationTree packageDeclarationTree) {
		if (packageDeclarationTree != null) {
			String packageName = PackageUtils.packageName(
					packageDeclarationTree, ".");
			LOGGER.debug("SJ063: package name: {}", packageName);
			if (packageName.endsWith(JSF_CONVERTER_PACKAGE_PATTERN)) {
				LOGGER.debug("SJ063: is a jsf converters package");
				return true;
			}
		}
		return false;
	}

}
