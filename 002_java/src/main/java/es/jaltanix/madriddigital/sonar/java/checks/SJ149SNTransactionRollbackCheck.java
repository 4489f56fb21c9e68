/*
 * Flags service-package classes whose @Transactional rollback attributes do not name both
 * ServiceException and RuntimeException. scanFile resets the per-file state and starts the tree
 * walk. visitPackage then sets servicePackage, and visitClass reads it, so the package declaration
 * must be visited before the class declarations. For each rollback-related attribute written as an
 * array, visitClass gathers the listed names and reports any attribute missing either exception.
 * Reports are placed on the class name.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.LiteralUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.AssignmentExpressionTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.LiteralTree;
import org.sonar.plugins.java.api.tree.NewArrayTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

@Rule(key = "SJ149", name = "Atributos de rollback de @Transactional en los servicios",
        description = "En los paquetes services, los atributos rollbackFor, rollbackForClassName, noRollbackFor y noRollbackForClassName de la anotación @Transactional deben incluir ServiceException y RuntimeException.")
public class SJ149SNTransactionRollbackCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ149SNTransactionRollbackCheck.class);

    /**
     * Matches the whole package name and needs at least one segment before "services". For example
     * "com.app.services" and "com.app.services.impl" match, while a bare "services" or
     * "com.app.myservices" does not.
     */
    private static final String SERVICE_PACKAGE_PATTERN = "((.+)\\.)+services(\\.(.)+)*";

    /**
     * Per-file result of the package test, written by visitPackage and read by visitClass.
     */
    private boolean servicePackage;

    /**
     * Compiled on first use and reused for every later file scanned by this instance.
     */
    private Pattern servicePackagePattern;

    /**
     * Archivo en análisis.
     */
    protected JavaFileScannerContext context;

    @Override
    public void scanFile(final JavaFileScannerContext context) {
        // Reset before each file so a services package seen in an earlier file does not mark this
        // one.
        this.servicePackage = false;

        // Compiled lazily here rather than at construction, so the first scanned file pays the
        // cost once.
        if (servicePackagePattern == null) {
            servicePackagePattern = Pattern.compile(SERVICE_PACKAGE_PATTERN, Pattern.DOTALL);
        }        

        this.context = context;
        scan(context.getTree());
    }
    
    @Override
    public void visitPackage(PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {
            // Joins the package identifiers with dots, giving a name such as "com.app.services".
            String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ149: packageName: {}", packageName);
            // matches() needs the whole name to fit the pattern, not just a substring.
            if (servicePackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("SJ149: package is services");
                this.servicePackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }

    }

    
    @Override
    public void visitClass(ClassTree tree) {

        // Outside a services package no annotation is checked, but nested classes are still
        // visited through the super call below.
        if (servicePackage == true) {
            
            if (tree.simpleName() != null) {
                String className = tree.simpleName().name();
                // A class named BaseServiceImpl returns before super.visitClass, so its own
                // annotations and any nested classes are skipped.
                LOGGER.debug("SJ149: className: {}", className);
                
                /* Exclusiones*/
                if ("BaseServiceImpl".equals(className))
                    return;
                
                /* Controlamos las anotaciones existentes. */
                List<AnnotationTree> annotationTreeList = tree.modifiers().annotations();

                // Only the last token of the annotation type is compared, so both @Transactional
                // and a fully qualified form are recognised.
                for (AnnotationTree annotationTree : annotationTreeList) {

                    if (annotationTree.annotationType().lastToken() != null) {
                        String annotationLastToken = annotationTree.annotationType().lastToken().text();

                        if ("Transactional".equals(annotationLastToken)) {

                            LOGGER.debug("SJ149: annotation in class:  @{}", annotationLastToken);

                            // Only arguments written as name = value are examined; a bare value
                            // without an attribute name is skipped.
                            Arguments arguments = annotationTree.arguments();
                            //Map recorre anotación
                            for (ExpressionTree argument : arguments) {
                                if (argument.is(Tree.Kind.ASSIGNMENT)) {
                                    AssignmentExpressionTree assignmentTree = (AssignmentExpressionTree) argument;
                                    // For an assignment such as rollbackFor = {...}, the first
                                    // token is the attribute name.
                                    String firstToken = argument.firstToken().text();
                                    if (firstToken.equals("rollbackFor") || firstToken.equals("rollbackForClassName") || 
                                            firstToken.equals("noRollbackFor") || firstToken.equals("noRollbackForClassName")) {
                                        // Only array-brace values are inspected, so an attribute
                                        // given a single value without braces never reaches the
                                        // checks below.
                                        if (assignmentTree.expression().is(Tree.Kind.NEW_ARRAY)) {
                                            
                                            // Both flags start false for each attribute, so every
                                            // rollback attribute has to list both exceptions on
                                            // its own.
                                            boolean serviceExceptionRollback = false;
                                            boolean runtimeExceptionRollback = false;

                                            //Map recorre array
                                            NewArrayTree newArrayTree = (NewArrayTree) assignmentTree.expression();
                                            List<ExpressionTree> expressionTreesList = newArrayTree.initializers();
                                            
                                            // Initializers of any kind other than member selects
                                            // and string literals, such as plain identifiers, are
                                            // ignored.
                                            for (ExpressionTree expressionTree : expressionTreesList) {
                                                // Puede ser una referencia a un identificador entero, a un tipo, a una propiedad estática
                                                // o a um argumento; en rollbackForClassName, un nombre entre comillas
                                                if (expressionTree.is(Tree.Kind.MEMBER_SELECT) || expressionTree.is(Tree.Kind.STRING_LITERAL)) {
                                                    // A member select such as ServiceException.class is
                                                    // rebuilt as "ServiceException.class", while a
                                                    // literal "RuntimeException" loses its quotes.
                                                    String expressionTreeTxt = expressionTree.is(Tree.Kind.STRING_LITERAL)
                                                            ? LiteralUtils.trimQuotes(((LiteralTree) expressionTree).value())
                                                            : ExpressionsHelper.concatenate(expressionTree);
                                                    
                                                    // The concatenated text, or the string without its
                                                    // quotes, must equal the name exactly, so a qualified
                                                    // form such as "x.ServiceException.class" counts as
                                                    // neither.
                                                    if (expressionTreeTxt.equals("ServiceException.class") || expressionTreeTxt.equals("ServiceException")) {
                                                        serviceExceptionRollback = true;
                                                    }
                                                    else if (expressionTreeTxt.equals("RuntimeException.class") || expressionTreeTxt.equals("RuntimeException")) {
                                                        runtimeExceptionRollback = true;
                                                    }
                                                }

                                            }
                                            
                                            // For example, {ServiceException.class,
                                            // RuntimeException.class} sets both flags and moves on
                                            // to the next argument, while {ServiceException.class}
                                            // alone falls through to the report.
                                            if (serviceExceptionRollback == true && runtimeExceptionRollback == true)
                                                continue;
                                            
                                            LOGGER.debug("SJ149: **** @Transactional rollbackFor parameter without ServiceException.class or RuntimeException.class");
                                            // One issue is raised for each failing attribute,
                                            // anchored on the class name and quoting the
                                            // attribute.
                                            context.reportIssue(this, tree.simpleName(), "SJ149: El valor del atributo " + firstToken + " de la anotación @Transactional es incorrecto");                                            
                                        }
                                    }
                                }
                            }
                            

                        }
                    }
                }
            }
        }

        // Recurses so nested classes are checked with the same package flag.
        super.visitClass(tree);
    }
    

}
