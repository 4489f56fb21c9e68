/*
 * In packages whose name contains ".jsf", reports each argument of a setRequestAttribute call that
 * names a variable whose declared type is not String, int, boolean or Integer. visitVariable
 * records each declared variable's simple name with the first token of its type.
 * visitMethodInvocation looks the last token of each argument up in that record. Since both run in
 * source order, only declarations visited before a call are known, and outside such packages
 * neither method records anything or descends further.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

public class SJ1041JSFNavegacionPantallasCheck extends BaseTreeVisitor implements JavaFileScanner {
  protected static final String RULE_KEY = "SJ1041";
  private static final Logger LOGGER = LoggerFactory.getLogger(SJ1041JSFNavegacionPantallasCheck.class);
  protected JavaFileScannerContext context;
  private static final String PACKAGE_PATTERN = ".jsf";
  private boolean validPackage = false;
  private boolean infoActiveRule = false; // To disable active message rule, true otherwise.
  /**
   * Static, so every instance of the check shares one map; scanFile replaces it at the start of
   * each file. It is keyed by name alone, so a later declaration of the same name in another scope
   * overwrites the earlier type.
   */
  private static HashMap<String,String> beanVars;

  @Override
  public void scanFile(JavaFileScannerContext context) {
    // Any exception during the scan is swallowed, so it ends checking of the rest of the file
    // silently.
    try {
      if (!infoActiveRule) {
        LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
        infoActiveRule = true;
      }
      beanVars = new HashMap<>();
      validPackage = false;

      this.context = context;
      scan(context.getTree());
    }catch(Exception e){

    }

  }

  @Override
  public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    if(packageDeclarationTree != null) {
      validPackage = isJsfPackage(packageDeclarationTree);
      super.visitPackage(packageDeclarationTree);
    }

  }

  @Override
  public void visitVariable(VariableTree tree) {
    if (validPackage) {
      // A lambda parameter without a written type has no token, so its type is unknown (null).
      String tipoVariable = tree.type().firstToken() != null ? tree.type().firstToken().text() : null;
      beanVars.put(tree.simpleName().name(), tipoVariable);
      super.visitVariable(tree);
    }
  }

  @Override
  public void visitMethodInvocation(MethodInvocationTree tree) {
    if (validPackage) {
      String methodInvocationName = ExpressionUtils.methodName(tree).name();
      if (methodInvocationName.equals("setRequestAttribute")) {
        Arguments arguments = tree.arguments();
        for (Tree methodArgument : arguments) {
          String methodArgumentLastToken = methodArgument.lastToken().text();
          // A token holding a quote is the end of a string literal, e.g. "clave", and is never
          // checked.
          if (!methodArgumentLastToken.contains("\"")) {
            String tipo = beanVars.get(methodArgumentLastToken);
            // A name not in the map, such as the ")" of a method call, has no known type and is
            // skipped.
            if (tipo == null) {
              continue;
            }
            // Example: with Usuario u declared earlier, setRequestAttribute("k", u) looks up "u",
            // gets "Usuario" and reports it. A long, or a type stored as a qualified name's first
            // token, is reported in the same way, since only the four listed names pass.
            switch (tipo) {
              case "String":
              case "int":
              case "boolean":
              case "Integer":
                break;
              default:
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) El parametro enviado al request se trata de un objeto y no de un identificador ('" + tipo + "'). (Linea "+methodArgument.lastToken().line()+").");
                context.reportIssue(this, methodArgument, RULE_KEY + ": El parametro enviado al request se trata de un objeto y no de un identificador ('" + tipo + "'). (Linea "+methodArgument.lastToken().line()+").");
            }
          }
        }
      }
      super.visitMethodInvocation(tree);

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
