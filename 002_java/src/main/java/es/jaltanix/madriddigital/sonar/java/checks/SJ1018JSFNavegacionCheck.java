/*
 * Checks files named like *NavigationResults.java: they must sit in a package ending in ".jsf",
 * declare no methods and hold only public static final fields. scanFile decides by file name alone
 * whether to scan; when it does not, the context is not updated and no visitor runs. Inside a
 * scanned file, visitPackage, visitClass and visitVariable each report on their own, and they
 * share no state besides the context.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Las clases validadoras deben estar en un package suffix: .jsf. las de mas validaciones son: <br/>
 * 1.- Todas las propiedades enumerandas deberan ser STATIC, PUBLIC, FINAL
 *
 */
public class SJ1018JSFNavegacionCheck extends BaseTreeVisitor implements JavaFileScanner {

    protected static final String RULE_KEY = "SJ1018";
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1018JSFNavegacionCheck.class);

    /* Regular Exp que define correctamente el nombre de los ficheros NavigationResults */
    private static final String NAVIGATIONS_RESULT_VALID_FILE_NAME = "[a-zA-Z0-9_-]*(NavigationResults.java)";

    private static final String JSF_VALIDATORS_PACKAGE_PATTERN = ".jsf";

    protected JavaFileScannerContext context;

    private boolean validNavigationsFileName;
    private boolean isJsfPackage;

    @Override
    public void scanFile(final JavaFileScannerContext context) {

        // Reset per file, because one instance scans many files.
        this.isJsfPackage = false;
        // Both the name and the pattern are lowercased, so case is ignored, and matches needs the
        // whole name. "PedidosNavigationResults.java" becomes "pedidosnavigationresults.java" and
        // passes, while "PedidosNavigationResultsTest.java" fails. The dot in the pattern is a
        // regex wildcard.
        this.validNavigationsFileName =
                context.getInputFile().filename().toString().toLowerCase().matches(NAVIGATIONS_RESULT_VALID_FILE_NAME.toLowerCase());

        if (this.validNavigationsFileName) {

            LOGGER.debug("{}: Checking NavigationsResults file detected: {}", RULE_KEY, context.getInputFile().filename().toString().toLowerCase());

            // The context is stored only for matching files, and the visitors read it, so they
            // must not run for other files.
            this.context = context;
            this.scan(context.getTree());
        }
    }

    @Override
    public void visitPackage(final PackageDeclarationTree tree) {

        if (tree != null) {
            // Only packages ending with ".jsf" pass. A file without a package declaration is never
            // reported.
            this.isJsfPackage = this.isJsfValidatorPackage(tree);

            if (!this.isJsfPackage) {
                LOGGER.debug("{}: Navigations Results file: {}, don't placed in .jsf package. Reporting issue ...", RULE_KEY, this.context.getInputFile().filename().toString().toLowerCase());
                context.reportIssue(this, tree, "SJ1018 : las clases NavigationsResults deben estar ubicadas en un paquete terminado en .jsf");
            }
        }
        super.visitPackage(tree);
    }

    @Override
    public void visitVariable(final VariableTree tree) {

        if (tree != null && tree.parent().is(Tree.Kind.CLASS)) {

            // The three modifier tests are independent: a class-level "private String X;" gets
            // three issues, and "public static String X;" gets one.
            if (!tree.symbol().isPublic()) {
                LOGGER.debug("{}: Variable {} is not PUBLIC, reporting issue...", RULE_KEY, tree.simpleName());
                context.reportIssue(this, tree.simpleName(), "SJ1018 : Todos los atributos de clases NavigationsResults deben estar definidos como PUBLIC.");
            }

            if (!tree.symbol().isStatic()) {
                LOGGER.debug("{}: Variable {} is not STATIC, reporting issue...", RULE_KEY, tree.simpleName());
                context.reportIssue(this, tree.simpleName(), "SJ1018 : Todos los atributos de clases NavigationsResults deben estar definidos como STATIC.");
            }
            if (!tree.symbol().isFinal()) {
                LOGGER.debug("{}: Variable {} is not FINAL, reporting issue...", RULE_KEY, tree.simpleName());
                context.reportIssue(this, tree.simpleName(), "SJ1018 : Todos los atributos de clases NavigationsResults deben estar definidos como FINAL.");
            }
            // Traversal goes deeper only for class-level fields; other variables stop here.
            super.visitVariable(tree);

        }
    }


    @Override
    public void visitClass(ClassTree classTree) {

        // Only members of kind METHOD are reported, so constructors, fields and nested types pass;
        // nested classes get the same check through the super call.
        if (classTree != null) {

            final List<Tree> classMembers = classTree.members();
            for (final Tree member : classMembers) {

                if (member.is(Tree.Kind.METHOD)) {

                    final MethodTree tree = (MethodTree) member;
                    LOGGER.debug("{}: No se pueden definir métodos en una clase tipo NavigationsResults, metodo detectado: {}, reporting issue...", RULE_KEY, tree.simpleName());
                    context.reportIssue(this, tree.simpleName(), "SJ1018 : No se pueden definir métodos en una clase tipo NavigationsResults.");
                }
            }
            super.visitClass(classTree);
        }
    }

    /**
     * Returns false for a null declaration as well as for any package not ending in the suffix.
     */
    private boolean isJsfValidatorPackage(final PackageDeclarationTree packageDeclarationTree) {

        if (packageDeclarationTree != null) {

            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            // The dot is part of the suffix: "es.app.web.jsf" passes, while "es.app.webjsf" and a
            // bare "jsf" do not.
            if (packageName.endsWith(JSF_VALIDATORS_PACKAGE_PATTERN)) {
                LOGGER.debug("{}: is a jsf valid package: {}", RULE_KEY, packageName);
                return true;
            }
        }
        return false;
    }

}
