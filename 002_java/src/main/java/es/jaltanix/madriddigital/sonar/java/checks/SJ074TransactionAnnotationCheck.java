/*
 * Reports classes in a package with a "services" segment whose simple name ends in ServiceImpl
 * when they lack @Service, lack @Transactional, or have @Transactional without readOnly=true or
 * without a rollbackFor array listing both ServiceException.class and RuntimeException.class.
 * scanFile resets the per-file flags and starts the tree walk. visitPackage records whether the
 * package matches, and this must happen before classes are checked; it does, because the package
 * declaration comes first in the tree. For a class whose name matches, visitClass clears the
 * annotation flags, scans the class modifiers so that visitAnnotation can set them, and then calls
 * checkAnnotations, which reads the flags and reports on the class name.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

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
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.NewArrayTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * <b>SJ074</b><br>
 * <i>Regla para comprobar que las clases en paquetes services y nombradas *ServiceImpl incluyen 
 * las anotaciones @Service y @Transactional (con readOnly y rollbackFor)</i>
 *
 */
@Rule(key = "SJ074", name = "Anotaciones @Service y @Transactional en la implementación de los servicios",
        description = "Las clases de los paquetes services nombradas *ServiceImpl deben incluir las anotaciones @Service y @Transactional (con readOnly=true y rollbackFor={ServiceException.class, RuntimeException.class}).")
public class SJ074TransactionAnnotationCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = //
            LoggerFactory.getLogger(SJ074TransactionAnnotationCheck.class);

    /**
     * Requires an uppercase first letter, then letters or digits, then ServiceImpl, so
     * "UserServiceImpl" matches while "ServiceImpl" alone and "userServiceImpl" do not.
     */
    private static final String SERVICE_CLASS_PATTERN = "^[A-Z][a-zA-Z0-9]*(ServiceImpl)$";
    /**
     * Matched against the whole package name: at least one dot-terminated segment must come right
     * before "services", and anything after it must start with a dot. So
     * "org.madrid.app.services.impl" matches, while "services" alone and "org.app.myservices" do
     * not.
     */
    private static final String SERVICE_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

    protected JavaFileScannerContext context;

    /**
     * Set by visitPackage and cleared only by scanFile, so it holds for every class in the file.
     */
    private boolean servicePackage;
    /**
     * Set when any class in the file matches the name pattern and not cleared until the next file.
     */
    private boolean serviceClass;
    /**
     * The four annotation flags are written only by visitAnnotation and are read by
     * checkAnnotations.
     */
    private boolean serviceAnnotation;
    private boolean transactionalAnnotation;
    private boolean transactionalReadOnlyArgument;
    private boolean transactionalRollbackForArgument;

    /**
     * Compiled lazily on the first scanFile call and reused for later files scanned by the same
     * instance.
     */
    private Pattern serviceClassPattern;
    private Pattern servicePackagePattern;

    @Override
    public void scanFile(final JavaFileScannerContext context) {
        // Reset because one check instance scans many files; a servicePackage left over from an
        // earlier file would otherwise make classes in other packages subject to the rule.
        servicePackage = false;
        serviceClass = false;
        serviceAnnotation = false;
        transactionalAnnotation = false;
        transactionalReadOnlyArgument = false;
        transactionalRollbackForArgument = false;
        if (serviceClassPattern == null) {
            serviceClassPattern = Pattern.compile(SERVICE_CLASS_PATTERN, Pattern.DOTALL);
        }
        if (servicePackagePattern == null) {
            servicePackagePattern = Pattern.compile(SERVICE_PACKAGE_PATTERN,
                    Pattern.DOTALL);
        }
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitAnnotation(AnnotationTree annotationTree) {
        // Used only in the debug message; the matching below relies on the last source token of
        // the annotation type, not on this resolved name.
        String annotationTypeName = annotationTree.symbolType().fullyQualifiedName();

        // An annotation's parent is the modifiers list, and that list's parent is the declaration.
        // This test therefore keeps only annotations written on a class and skips those on
        // methods, fields, parameters, interfaces or inside other annotations' arguments.
        if (annotationTree.parent().parent().is(Tree.Kind.CLASS)) {
            ClassTree classTree = (ClassTree) annotationTree.parent().parent();
            String className = classTree.simpleName().name();

            LOGGER.debug("SJ074: Checking annotation {} for class {}", annotationTypeName, className);

            // Comparing the last token makes both @Service and a qualified @a.b.Service match, as
            // well as any other annotation type whose simple name is Service.
            String annotationLastToken = annotationTree.annotationType().lastToken().text();
            LOGGER.debug("SJ074: annotationLastToken: {}", annotationLastToken);

            // Procesamos anotaciones de interes
            if (annotationLastToken.equals("Service")) {
                LOGGER.debug("SJ074: **** Service annotation");
                serviceAnnotation = true;
            }

            else if (annotationLastToken.equals("Transactional")) {
                LOGGER.debug("SJ074: **** Transactional annotation");
                transactionalAnnotation = true;
                Arguments arguments = annotationTree.arguments();

                for (ExpressionTree argument : arguments) {
                    String argumentKindType = argument.kind().name();
                    LOGGER.trace("annotation Argument type: {}", argumentKindType);

                    // Only name=value arguments count; a single unnamed value, such as a string,
                    // is not an assignment and is ignored.
                    if (argument.is(Tree.Kind.ASSIGNMENT)) {
                        AssignmentExpressionTree assignmentTree = (AssignmentExpressionTree) argument;
                        // For an assignment, the first token is the attribute name and the last
                        // token is the end of the value, so readOnly = true gives "readOnly" and
                        // "true".
                        String firstToken = argument.firstToken().text();
                        String lastToken = argument.lastToken().text();
                        String operatorToken = assignmentTree.operatorToken().text();
                        String expressionKind = assignmentTree.expression().kind().name();
                        String expressionFirstToken = assignmentTree.expression().firstToken().text();
                        String expressionLastToken = assignmentTree.expression().lastToken().text();

                        LOGGER.trace("Transactional argument firstToken:            {}", firstToken);
                        LOGGER.trace("Transactional argument operator:              {}", operatorToken);
                        LOGGER.trace("Transactional argument lastToken:             {}", lastToken);
                        LOGGER.trace("Transactional argument expresion kind:        {}", expressionKind);
                        LOGGER.trace("Transactional argument expresion firsToken:   {}", expressionFirstToken);
                        LOGGER.trace("Transactional argument expresion lastToken:   {}", expressionLastToken);

                        // readOnly = false, or a value ending in any other token such as a
                        // constant name, leaves the flag unset.
                        if (firstToken.equals("readOnly") && lastToken.equals("true")) {
                            LOGGER.debug("SJ074: **** Transactional annotation with readOnly = true");
                            transactionalReadOnlyArgument = true;
                        }

                        // Only a braced array is examined; rollbackFor = ServiceException.class
                        // without braces is a member select rather than NEW_ARRAY, so it never
                        // sets the rollbackFor flag.
                        if (firstToken.equals("rollbackFor")
                                && assignmentTree.expression().is(Tree.Kind.NEW_ARRAY)) {

                            boolean serviceExceptionRollback = false;
                            boolean runtimeExceptionRollback = false;
                            NewArrayTree newArrayTree = (NewArrayTree) assignmentTree.expression();

                            List<ExpressionTree> expressionTreesList = newArrayTree.initializers();

                            // Order and extra entries do not matter: {RuntimeException.class,
                            // Foo.class, ServiceException.class} still sets both locals.
                            for (ExpressionTree expressionTree : expressionTreesList) {
                                String expressionKindName = expressionTree.kind().name();
                                String expressionSymbolTypeName = expressionTree.symbolType().name();

                                LOGGER.trace("ExpressionTree kind {} name {}", expressionKindName, expressionSymbolTypeName);

                                if (expressionTree.is(Tree.Kind.MEMBER_SELECT)) {
                                    // concatenate rebuilds the dotted text, so a qualified entry
                                    // such as a.b.ServiceException.class yields a longer string
                                    // and fails the exact comparisons below.
                                    String memberSelectExpressionTree = ExpressionsHelper.concatenate(expressionTree);

                                    if (memberSelectExpressionTree.equals("ServiceException.class")) {
                                        serviceExceptionRollback = true;
                                    }

                                    else if (memberSelectExpressionTree.equals("RuntimeException.class")) {
                                        runtimeExceptionRollback = true;
                                    }
                                    LOGGER.trace("classTree:  {}", memberSelectExpressionTree);
                                }

                            }
                            String newArrayTreeFirstToken = newArrayTree.firstToken().text();
                            String newArrayTreeLastToken = newArrayTree.lastToken().text();

                            LOGGER.trace("newArray firstToken: {}", newArrayTreeFirstToken);
                            LOGGER.trace("newArray lastToken:  {}", newArrayTreeLastToken);

                            // Both entries must appear in the same array; an array holding only
                            // one leaves the flag false, and checkAnnotations then reports the
                            // rollbackFor issue.
                            if (serviceExceptionRollback && runtimeExceptionRollback) {
                                LOGGER.debug("SJ074: **** Transactional annotation with rollbackFor = {ServiceException.class, RuntimeException.class}");
                                transactionalRollbackForArgument = true;
                            }
                        }

                    }
                }
            }

        }
        // Continues into the annotation's own arguments; nested annotations found there fail the
        // class-parent test above and change no flags.
        super.visitAnnotation(annotationTree);
    }

    @Override
    public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ074: packageName: {}", packageName);

            if (servicePackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("SJ074: package is services");
                servicePackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }
    }

    @Override
    public void visitClass(final ClassTree tree) {

        // Anonymous classes have no simple name and are not checked here, but super.visitClass
        // below still walks into them.
        if (tree.simpleName() != null) {
            String className = tree.simpleName().name();
            LOGGER.debug("SJ074: className: {}", className);

            if (serviceClassPattern.matcher(tree.simpleName().name()).matches()) {
                LOGGER.debug("SJ074: Class is ServiceImpl");
                serviceClass = true;
                // The verdict is given once per ServiceImpl class, after all of its annotations
                // have been read, so their order does not matter.
                serviceAnnotation = false;
                transactionalAnnotation = false;
                transactionalReadOnlyArgument = false;
                transactionalRollbackForArgument = false;
                // Scanning the modifiers here runs visitAnnotation for this class's annotations
                // before checkAnnotations reads the flags. super.visitClass scans them again
                // later, which only sets the same flags to true once more.
                scan(tree.modifiers());
                checkAnnotations(tree);
            }

        }
        // Also descends into members, so a nested ServiceImpl class gets its own flag reset and
        // verdict.
        super.visitClass(tree);
    }

    private void checkAnnotations(final ClassTree classTree) {
        // serviceClass is always true on this path, because visitClass calls this method only
        // after a name match, so servicePackage alone decides.
        if (servicePackage && serviceClass) {
            LOGGER.debug("SJ074: Class is in package services and ends with ServiceImpl");

            // BaseServiceImpl is exempt from the @Service requirement only; it still needs
            // @Transactional with both arguments.
            if (!serviceAnnotation && !classTree.simpleName().name().equals("BaseServiceImpl")) {
                context.reportIssue(this, classTree.simpleName(),
                        "SJ074: Falta la anotación @Service en la implementación del servicio");
            }
            else {
                LOGGER.debug("SJ074: Class has @Service annotation or it is the BaseServiceImpl class");
            }

            if (!transactionalAnnotation) {
                context.reportIssue(this, classTree.simpleName(),
                        "SJ074: Falta la anotación @Transactional en la implementación del servicio");
            }
            else {
                LOGGER.debug("SJ074: Class has @Transactional annotation");

                // The readOnly and rollbackFor checks run only when @Transactional is present, so
                // a missing annotation yields one issue instead of three.
                if (!transactionalReadOnlyArgument) {
                    context.reportIssue(this, classTree.simpleName(),
                            "SJ074: La anotación @Transactional debe tener el parámetro readOnly=true");
                }
                else {
                    LOGGER.debug("SJ074: Class has @Transactional annotation with readOnly = true argument");
                }

                if (!transactionalRollbackForArgument) {
                    context.reportIssue(this, classTree.simpleName(),
                            "SJ074: La anotación @Transactional debe tener el parámetro rollbackFor={ServiceException.class, RuntimeException.class}");
                }
                else {
                    LOGGER.debug("SJ074: Class has @Transactional annotation with rollbackFor = { ServiceException.class, RuntimeException.class }");
                }

            }

        }
    }

}
