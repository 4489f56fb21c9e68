/*
 * Enforces custom exception rules file by file. scanFile resets the package flags and compiles
 * patterns on first use. visitPackage marks an exceptions package when the name contains
 * ".exceptions", and a services package when the whole name matches the services regex. For each
 * named class not annotated @ControllerAdvice, visitClass checks the ServiceException naming and
 * the superclass against those flags. visitMethod runs an inner TryCatchVisitor that, in services
 * packages, reports throwing a newly created exception whose type doesn't end in ServiceException.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ThrowStatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * [SJ073]: Excepciones personalizadas
 * <p>
 * If you want to implement a custom exception for the business logic,
 * you must extend the class "ServiceException".
 * The name of the exception will be "<name>ServiceException".
 *
 */
@Rule(key = "SJ073", name = "Excepciones personalizadas",
        description = "Cuando se desee implementar una excepción propia del negocio se deberá extender de la clase ServiceException, en un paquete exceptions. El nombre de la excepción será &lt;nombre&gt;ServiceException.")
public class SJ073SNCustomExceptionCheck extends BaseTreeVisitor implements JavaFileScanner {
    protected static final String RULE_KEY = "SJ073";
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SJ073SNCustomExceptionCheck.class);

    /**
     * Nomenclatura de excepciones personalizadas
     */
    private static final String SERVICE_EXCEPTION_NAMING_REGEXP = "^[A-Z][a-zA-Z0-9]*(ServiceException)$";
    /**
     * Tested with String.contains, so "app.exceptions" and "app.exceptions.dto" both count as
     * exceptions packages.
     */
    private static final String EXCEPTIONS_PACKAGE = ".exceptions";
    /**
     * Must match the whole dotted name with at least one segment before "services". "app.services"
     * and "app.services.impl" match; a bare "services" or "app.myservices" doesn't.
     */
    private static final String SERVICES_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

    protected JavaFileScannerContext context;
    /**
     * This flag and exceptionsPackage describe the current file; scanFile resets them and only
     * visitPackage sets them to true.
     */
    private boolean servicesPackage;
    private Pattern servicesPackagePattern;
    private boolean exceptionsPackage;
    private Pattern exceptionsPackagePattern;
    /**
     * Holds the result for the last class checked, since visitClass overwrites it for each class
     * before use.
     */
    private boolean extendsServiceException;
    private Pattern serviceExceptionPattern;

    /**
     * Overwritten by every import visited, so it holds only the latest one.
     */
    private String importName = "";

    @Override
    public void scanFile(JavaFileScannerContext context) {

        exceptionsPackage = false;
        servicesPackage = false;
        extendsServiceException = false;
        // The patterns are compiled once per check instance and kept across files. The flags above
        // are reset for each file, so a file without a package declaration doesn't inherit the
        // previous file's flags.
        if (serviceExceptionPattern == null) {
            serviceExceptionPattern = Pattern.compile(
                    SERVICE_EXCEPTION_NAMING_REGEXP, Pattern.DOTALL);
        }

        if (exceptionsPackagePattern == null) {
            exceptionsPackagePattern = Pattern.compile(EXCEPTIONS_PACKAGE,
                    Pattern.DOTALL);
        }
        if (servicesPackagePattern == null) {
            servicesPackagePattern = Pattern.compile(SERVICES_PACKAGE_PATTERN,
                    Pattern.DOTALL);
        }

        this.context = context;
        scan(context.getTree());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            String packageName = PackageUtils.packageName(
                    packageDeclarationTree, ".");
            LOGGER.debug("packageName: {}", packageName);

            if (packageName.contains(EXCEPTIONS_PACKAGE)) {
                LOGGER.debug("package is exceptions");
                exceptionsPackage = true;
            }

            // A name can set both flags, e.g. "app.services.exceptions" contains ".exceptions" and
            // also matches the services regex.
            if (servicesPackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("{}: Is service package");
                servicesPackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }
    }

    @Override
    public void visitClass(ClassTree classTree) {
        if (classTree.simpleName() != null) {
            LOGGER.debug("** {}", classTree.simpleName());

            List<AnnotationTree> classAnnotationTreeList = classTree
                    .modifiers().annotations();

            // Classes carrying @ControllerAdvice, matched by last token, skip all three class
            // checks, though their members are still visited.
            boolean isControllerAdvice = false;

            for (AnnotationTree classAnnotationTree : classAnnotationTreeList) {

                String annotationLastToken = classAnnotationTree
                        .annotationType().lastToken().text();

                if (annotationLastToken.equals("ControllerAdvice")) {
                    isControllerAdvice = true;
                }
            }

            if (!isControllerAdvice) {

                extendsServiceException = checkExtends(classTree);

                boolean namingPatternOk = serviceExceptionPattern.matcher(
                        classTree.simpleName().name()).matches();

                LOGGER.debug("is in exceptions package:         {}",
                        exceptionsPackage);
                LOGGER.debug("extends ServiceException or JapiException:         {}",
                        extendsServiceException);
                LOGGER.debug("class suffix is ServiceException: {}",
                        namingPatternOk);

                // In an exceptions package the first two reports exclude each other.
                // "FooException" gets the naming issue only, and "FooServiceException" extending
                // RuntimeException gets the inheritance issue.
                if (classTree.is(Tree.Kind.CLASS) && !namingPatternOk
                        && exceptionsPackage) {
                    context.reportIssue(
                            this,
                            classTree.simpleName(),
                            "SJ073"
                                    + ": "
                                    + "El nombre de la clase no es correcto. Debe terminar en ServiceException");
                }

                if (classTree.is(Tree.Kind.CLASS) && namingPatternOk
                        && exceptionsPackage && !extendsServiceException) {
                    context.reportIssue(this, classTree.simpleName(),
                            "SJ073" + ": "
                                    + "La clase no hereda de Service Exception");
                }
                // The reverse case: a class outside an exceptions package whose superclass is
                // ServiceException or JapiException is reported, whatever its name.
                if (classTree.is(Tree.Kind.CLASS) && !exceptionsPackage
                        && extendsServiceException) {
                    context.reportIssue(
                            this,
                            classTree.simpleName(),
                            "SJ073"
                                    + ": "
                                    + "La clase hereda de la clase ServiceException y su paquete no es válido");
                }

            }
        }
        super.visitClass(classTree);
    }

    /**
     * Compares only the superclass's last token, so "ServiceException" and "a.b.ServiceException"
     * both count, as does JapiException. A class with no extends clause gives false.
     */
    private boolean checkExtends(ClassTree classTree) {

        String className = classTree.simpleName().name();
        LOGGER.debug("Class Name: {}", className);

        TypeTree superClassTree = classTree.superClass();
        if (superClassTree == null) {

            LOGGER.debug("Class is not extending ServiceException or JapiException");
        } else {
            String superClassName = superClassTree.lastToken().text();
            LOGGER.debug("SuperClass: {}", superClassName);

            if (superClassTree.lastToken().text().equals("ServiceException") ||
                    superClassTree.lastToken().text().equals("JapiException")) {
                return true;
            }
            LOGGER.debug("Class is not extending ServiceException or JapiException");
        }
        return false;
    }

    @Override
    public void visitImport(ImportTree tree) {
        // Joins the imported name's parts with dots, e.g. import a.b.C gives "a.b.C".
        importName = ExpressionsHelper.concatenate((ExpressionTree) tree
                .qualifiedIdentifier());
        super.visitImport(tree);
    }

    @Override
    public void visitMethod(MethodTree methodTree) {
        if (methodTree != null && servicesPackage || exceptionsPackage) {

            String methodName = methodTree.simpleName().name();

            for (TypeTree throwClause : methodTree.throwsClauses()) {

                LOGGER.debug("{}: Method throws Exception: {}", throwClause
                        .toString());
                EXCEPTIONS_IN_METHODS.add(throwClause.toString());
            }
            LOGGER.debug("{}: Checking method: {}", methodName);

            // A new visitor per method starts with an empty catch-variable name, so a name from
            // one method's catch never carries into another.
            final TryCatchVisitor tryCatchVisitor = new TryCatchVisitor();
            methodTree.accept(tryCatchVisitor);

            // After the inner pass, normal traversal continues into the method, so classes
            // declared inside it still reach visitClass.
            super.visitMethod(methodTree);
        }
    }

    private List<String> EXCEPTIONS_IN_METHODS = new ArrayList<String>();

    /**
     * A non-static inner class, so it can read the outer check's package flags and context and
     * report on its behalf.
     */
    private class TryCatchVisitor extends BaseTreeVisitor {

        /**
         * Overwritten by each catch clause entered, so it holds the most recent catch parameter
         * name seen in this method.
         */
        private String exceptionVariableName = "";

        @Override
        public void visitCatch(CatchTree tree) {
            if (tree != null) {
                exceptionVariableName = tree.parameter().simpleName().name();

                super.visitCatch(tree);
            }
        }

        @Override
        public void visitThrowStatement(ThrowStatementTree tree) {
            // Only throw statements of the form throw new X(...) are inspected; rethrowing a
            // variable, as in throw e, is not.
            if (tree != null && tree.expression().is(Tree.Kind.NEW_CLASS)) {

                NewClassTree newClassTree = (NewClassTree) tree.expression();

                // The first token of the type after new, e.g. FooServiceException for throw new
                // FooServiceException(e).
                String exceptionTypeName = newClassTree.identifier()
                        .firstToken().text();

                Arguments arguments = newClassTree.arguments();

                for (ExpressionTree argument : arguments) {
                    String argumentName = argument.firstToken().text();
                    if (exceptionVariableName.equals(argumentName)) {

                    }
                }

                if (isBusinessException()) {
                    // In a services package, throw new IllegalStateException() is reported on the
                    // throw statement, while throw new FooServiceException() passes.
                    if (servicesPackage
                            && !exceptionTypeName.endsWith("ServiceException")) {
                        LOGGER.debug("{}: reporting issue...", RULE_KEY);
                        // The outer instance is passed as the check, since this here refers to the
                        // inner visitor.
                        context.reportIssue(
                                SJ073SNCustomExceptionCheck.this,
                                tree,
                                "SJ073"
                                        + ":"
                                        + "  Cuando se desee implementar una excepción propia del negocio, esto es,"
                                        + " a medida, se deberá extender de la clase “ServiceException”.\r\n"
                                        + "El nombre de la excepción será <nombre>ServiceException"
                        );
                    }

                    super.visitThrowStatement(tree);
                }

            }
        }

        private boolean isBusinessException() {
            if (!importName.contains("exception")
                    && importName.contains("exceptions")) {

            }
            return true;
        }
    }
}
