/*
 * In packages whose name contains ".jsf", checks the second argument of each setAttribute call. A
 * method call there is reported, and a plain identifier is reported unless it names a variable
 * declared with a type imported from a ".bean." package. visitImport collects the simple names of
 * those bean types, visitVariable collects the names of variables declared with them, and
 * visitMethodInvocation tests against those variable names. All three run in source order, so
 * imports are collected before the class body, and a variable counts only if its declaration came
 * before the call.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

public class SJ1042JSFSesionCheck extends BaseTreeVisitor implements JavaFileScanner {
  protected static final String RULE_KEY = "SJ1042";
  private static final Logger LOGGER = LoggerFactory.getLogger(SJ1042JSFSesionCheck.class);
  private static final String PACKAGE_PATTERN = ".jsf";
  private boolean validPackage = false;
  /**
   * Captures the last name segment when it directly follows ".bean.", e.g. "es.app.bean.Usuario"
   * gives "Usuario"; "es.app.bean.sub.Usuario" does not match because \w cannot cross a dot.
   */
  private static final String BEAN_IMPORT_PATTERN = ".*\\.bean\\.(\\w*)$";
  private static final String TIPO_PROHIBIDO = "El tipo del valor introducido en sesion no es valido";
  private static final String FUNCION_PROHIBIDA = "No se permite introducir datos en sesion desde funciones";
  private Pattern beanImportPattern;
  private Matcher beanImportMatcher;
  private List<String> beanImports;
  private List<String> beanVars;
  protected JavaFileScannerContext context;
  private boolean infoActiveRule = false; // To disable active message rule, true otherwise.

  @Override
  public void scanFile(JavaFileScannerContext context) {
    // New lists per file so imports and variables of one file do not affect the next, and a file
    // without a package declaration is not taken as a jsf package.
    beanImports = new ArrayList<>();
    beanVars = new ArrayList<>();
    validPackage = false;
    if (!infoActiveRule) {
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      infoActiveRule = true;
    }
    // Compiled on the first file and reused by this instance for every later file.
    if (beanImportPattern == null) {
      beanImportPattern = Pattern.compile(BEAN_IMPORT_PATTERN, Pattern.DOTALL);
    }
    this.context = context;
    scan(context.getTree());
  }

  @Override
  public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    if (packageDeclarationTree != null) {
      validPackage = isJsfPackage(packageDeclarationTree);
      super.visitPackage(packageDeclarationTree);
    }
  }

  @Override
  public void visitImport(ImportTree importTree) {
    // Imports are collected whatever the package, since the package flag is only consulted for
    // variables and calls.
    if (importTree != null) {
      Tree qualiIdentifier = importTree.qualifiedIdentifier();
      String nombre = ExpressionsHelper.concatenate((ExpressionTree) qualiIdentifier);
      beanImportMatcher = beanImportPattern.matcher(nombre);
      if (beanImportMatcher.find()) {
        beanImports.add(beanImportMatcher.group(1));
      }
      super.visitImport(importTree);
    }
  }

  @Override
  public void visitVariable(VariableTree tree) {
    if (validPackage) {
      // The first token of the declared type is taken, so modifiers and annotations are skipped
      // and "private Usuario u" yields "Usuario"; a lambda parameter without a type has none.
      String varType = tree.type().is(Tree.Kind.INFERED_TYPE) ? "" : tree.type().firstToken().text();
      // Only variable names are stored, not their scope, so once a name is recorded any later
      // identifier with that name passes.
      if (beanImports.contains(varType)) {
        beanVars.add(tree.simpleName().name());
      }
      super.visitVariable(tree);
    }
  }

  @Override
  public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {
    if (validPackage) {
      if ("setAttribute".equals(ExpressionUtils.methodName(methodInvocationTree).name())) {
        Arguments arguments = methodInvocationTree.arguments();
        // Only the second argument, the value, is checked; a call with fewer than two arguments is
        // skipped.
        if (arguments.size() > 1) {
          ExpressionTree argumento = arguments.get(1);
          // The two kinds cannot both hold, so a call yields at most one issue; other kinds, such
          // as a literal, this.usuario or new Usuario(), are not reported. Example:
          // session.setAttribute("u", getUser()) gives the function issue, and
          // session.setAttribute("u", id) with String id gives the type issue.
          if (argumento.is(Tree.Kind.METHOD_INVOCATION)) {
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE line {} ) {}", methodInvocationTree.firstToken().line(), FUNCION_PROHIBIDA);
            context.reportIssue(this, methodInvocationTree, RULE_KEY + " : " + FUNCION_PROHIBIDA);
          }
          if (argumento.is(Tree.Kind.IDENTIFIER)) {
            if (!beanVars.contains(argumento.firstToken().text())) {
              LOGGER.debug(RULE_KEY + ": (REPORT ISSUE line {} ) {}", methodInvocationTree.firstToken().line(), TIPO_PROHIBIDO);
              context.reportIssue(this, methodInvocationTree, RULE_KEY + " : " + TIPO_PROHIBIDO);
            }
          }
        }
      }
      super.visitMethodInvocation(methodInvocationTree);
    }
  }

  private boolean isJsfPackage(PackageDeclarationTree packageDeclarationTree) {
    if (packageDeclarationTree != null) {
      String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
      if (packageName.contains(PACKAGE_PATTERN)) {
        return true;
      }
    }
    return false;
  }

}
