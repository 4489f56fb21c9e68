/*
 * Checks @Service use on service implementation classes. visitPackage records whether the package
 * name ends in ".services". visitClass then examines each class whose name is an uppercase letter
 * followed by letters or digits and "Impl", except BaseServiceImpl and BaseServiceRestImpl. In a
 * services package such a class must carry @Service with one argument naming the service, and a
 * missing annotation is reported on the class name. Outside one, any @Service on it is reported on
 * the annotation.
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

/**
 * [SJ070]: Anotaci&oacute;n @Service
 *
 * Las clases impl definidas dentro de un paquete terminado en .services utilizar&aacute;n
 * la anotaci&oacute;n @Service, seguido del nombre. El nombre debe comenzar con
 * min&uacute;sculas.
 * Ejemplo:
 * <pre>
 * &#64;Service("itinerario")
 * public class ItinerarioImpl implements Itinerario
 * </pre>
 *
 */
public class SJ070SNAnotacionCheck extends BaseTreeVisitor implements
        JavaFileScanner {

    /**
     * Nomenclatura de clases de implementaci&oacute;n de servicios
     */
    protected static final String SERVICE_IMPLEMENTATION_CLASS_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(Impl)$";
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SJ070SNAnotacionCheck.class);
    /**
     * Matched with endsWith, so "app.services" qualifies but "app.services.impl" and
     * "app.myservices" do not.
     */
    private static final String SERVICES_PACKAGE_PATTERN = ".services";
    protected JavaFileScannerContext context;
    /**
     * Set only in visitPackage from the package declaration, and read for every class visited
     * after it.
     */
    private boolean isServicesPackage = false;

    /**
     * A null declaration yields false; otherwise the dotted package name is tested against the
     * suffix.
     */
    private boolean isServicesPackage(
            final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(
                    packageDeclarationTree, ".");
            LOGGER.debug("SJ070: package name: {}", packageName);
            if (packageName.endsWith(SERVICES_PACKAGE_PATTERN)) {
                LOGGER.debug("SJ070: is a services package");
                return true;
            }
        }
        return false;
    }


    @Override
    public void scanFile(final JavaFileScannerContext context) {
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            isServicesPackage = isServicesPackage(packageDeclarationTree);
            super.visitPackage(packageDeclarationTree);
        }
    }

    @Override
    public void visitClass(final ClassTree classTree) {
        // Classes without a simple name are skipped along with their bodies, because
        // super.visitClass sits inside this block.
        if (classTree != null && classTree.simpleName() != null) {String className = classTree.simpleName().name();
            LOGGER.debug("SJ070: checking class: {}", className);
// Checking Service class naming .
            if (!className.equals("BaseServiceImpl") && !className.equals("BaseServiceRestImpl")
                    && classTree.simpleName().name()
                    .matches(SERVICE_IMPLEMENTATION_CLASS_NAMING_REGEXP)) {

                // There is no kind filter here, so any type declaration with an "Impl" name is
                // checked.
                final List<AnnotationTree> classAnnotationTreeList = classTree
                        .modifiers().annotations();
                boolean hasServiceAnnotation = false;
                // Annotations are matched by their last token, so @Service and @a.b.Service both
                // count. Each @Service found is checked on its own.
                for (final AnnotationTree classAnnotationTree : classAnnotationTreeList) {

                    final String annotationLastToken = classAnnotationTree.annotationType()
                            .lastToken().text();
                    LOGGER.debug("SJ070: class annotationLastToken: {}",
                            annotationLastToken);

                    if (annotationLastToken.equals("Service")) {
                        hasServiceAnnotation = true;
                        if (isServicesPackage) {
                            LOGGER.debug("SJ070: @Service annotation found");
                            // Only a lone argument is read: its last token with quotes stripped,
                            // so @Service("itinerario") and @Service(value = "itinerario") both
                            // give itinerario. Zero or several arguments give "".
                            final String annotationArgumentValue = (classAnnotationTree.arguments()
                                    .size() == 1)
                                    ? classAnnotationTree.arguments().get(0)
                                    .lastToken().text().replace("\"", "")
                                    : "";
                            LOGGER.debug(
                                    "SJ070: @Service annotation argument value: {}",
                                    annotationArgumentValue);

                            String classNamefirstCharLowerCase = firstCharToLowerCase(className);
                            LOGGER.debug(
                                    "SJ070: Class name with first char lower case: {}",
                                    classNamefirstCharLowerCase);

                            // For ItinerarioImpl this gives itinerarioImpl and then itinerario;
                            // replace drops every "Impl" in the name, not only the suffix.
                            String classNameCheck = classNamefirstCharLowerCase.replace("Impl", "");
                            LOGGER.debug(
                                    "SJ070: Class name to check argument value: {}",
                                    classNameCheck);

                            // Passes only with exactly one argument that equals the derived name
                            // or contains it capitalized. For ItinerarioImpl, "itinerario" and
                            // "gestionItinerario" pass, while "otro" is reported.
                            if (classAnnotationTree.arguments().isEmpty()
                                    || classAnnotationTree.arguments().size() > 1
                                    || !(classNameCheck.equals(annotationArgumentValue)
                                    || annotationArgumentValue.contains(firstCharToUpperCase(classNameCheck)))) {
                                LOGGER.debug("SJ070: Wrong @Service annotation argument value, reporting issue...");
                                context.reportIssue(
                                        this,
                                        classAnnotationTree,
                                        "SJ070: "
                                                + "La anotación @Service no tiene el nombre del servicio.");
                            }

                        } else {
                            // Outside a services package, every @Service on an Impl class is
                            // reported, whatever its argument.
                            LOGGER.debug("SJ070: @Service annotation in wrong package, reporting issue...");
                            context.reportIssue(
                                    this,
                                    classAnnotationTree,
                                    "SJ070: "
                                            + "La clase tiene la anotación @Service y no pertenece al paquete services");
                        }
                    }

                }

                // Reported only in a services package; an Impl class elsewhere without @Service
                // gets no issue.
                if (!hasServiceAnnotation && isServicesPackage) {
                    LOGGER.debug("SJ070: Class hasn't @Service annotation, reporting issue...");
                    context.reportIssue(this, classTree.simpleName(),
                            "SJ070: "
                                    + "La clase no tiene la anotación @Service");
                }
            }

            super.visitClass(classTree);
        }
    }

    /**
     * Returns "" for null or empty input. A one-char string is lowercased whole, and longer ones
     * have only the first char changed, e.g. "FooImpl" gives "fooImpl".
     */
    private String firstCharToLowerCase(String value) {
        if (value != null && value.length() != 0) {
            if (value.length() == 1) {
                return value.toLowerCase();
            }
            char[] chars = value.toCharArray();
            chars[0] = Character.toLowerCase(chars[0]);
            return new String(chars);
        }
        return "";
    }

    /**
     * Mirrors firstCharToLowerCase: "itinerario" gives "Itinerario", which feeds the contains test
     * on the annotation argument.
     */
    private String firstCharToUpperCase(String value) {
        if (value != null && value.length() != 0) {
            if (value.length() == 1) {
                return value.toUpperCase();
            }
            char[] chars = value.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            return new String(chars);
        }
        return "";
    }
}
