/*
 * Checks classes whose simple name ends in NavigationResults. Such a class is reported when its
 * package name does not contain ".jsf", and each field it declares is reported for every missing
 * public, static or final modifier. visitPackage sets the package flag, visitClass sets the class
 * flag and reports the placement, and visitVariable reads both flags for fields. The package
 * declaration is visited before any class, so the package flag is known when classes are checked.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

public class SJ1040JSFNavegacion1_3Check extends BaseTreeVisitor implements JavaFileScanner {

  private final static Logger LOGGER = LoggerFactory.getLogger(SJ1040JSFNavegacion1_3Check.class);
private static final String RULE_KEY = "SJ1040";
private static final String PACKAGE_PATTERN = ".jsf";
private boolean validPackage = false;
private boolean navResClass = false;
protected JavaFileScannerContext context;
private boolean infoActiveRule = false; // To disable active message rule, true otherwise.
private String paquete = "";

/**
 * Substring test, so "app.jsf" and "app.jsfutil" both count; as a side effect the package name is
 * kept in paquete.
 */
private boolean isJsfPackage(PackageDeclarationTree packageDeclarationTree) {

  if (packageDeclarationTree != null) {
    String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
    paquete = packageName;
    if (packageName.contains(PACKAGE_PATTERN)) {
      return true;
    }
  }
  return false;
}

@Override
public void scanFile(JavaFileScannerContext context) {
  this.context = context;
  validPackage = false;
  if (!infoActiveRule) {
    LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
    infoActiveRule = true;
  }
  scan(context.getTree());
}

@Override
public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
  if(packageDeclarationTree != null) {
    validPackage = isJsfPackage(packageDeclarationTree);
    super.visitPackage(packageDeclarationTree);
  }
}

@Override
public void visitClass(ClassTree tree) {
  // An anonymous class has no simple name, so it is passed over here, and its body is not walked
  // either, since super.visitClass is only reached inside this block.
  if(tree != null && tree.simpleName()!= null) {
    // The flag holds the value for the most recently entered named class and is not restored when
    // that class ends, so fields of an outer class that follow a nested class are judged by the
    // nested class's name.
    if (tree.simpleName().toString().endsWith("NavigationResults")) {
      navResClass = true;
    }else{
      navResClass = false;
    }
    // The package flag is reset per file in scanFile, so in a file without a package declaration
    // it stays false.
    if (!validPackage && navResClass) {
      LOGGER.debug("SJ1040: (REPORT ISSUE) La clase NavigationResults no se encuentra en el paquete correcto (.jsf): " + tree.simpleName().toString());
      context.reportIssue(this, tree, "SJ1040: La clase NavigationResults no se encuentra en el paquete correcto (.jsf)");
    }
    super.visitClass(tree);
  }
}

@Override
public void visitVariable(VariableTree tree) {

  // Only direct members of a class declaration (Kind CLASS) count, so locals, parameters and
  // fields of interfaces or enums are not checked.
  if(tree != null && tree.parent().is(Tree.Kind.CLASS) && this.navResClass && navResClass) {
    // With none of the three modifiers, one combined issue is raised; otherwise there is one issue
    // per missing modifier, e.g. "private static final" gives only the public issue and "public
    // String x" gives both the static and the final issues.
    if (!tree.symbol().isPublic() && !tree.symbol().isStatic() && !tree.symbol().isFinal()){
      LOGGER.debug("SJ1040: (REPORT ISSUE) La clase no tiene atributos: " + tree.simpleName().toString());
      context.reportIssue(this, tree, "SJ1040: La propiedad "+tree.simpleName().toString()+" no tiene los atributos atributos adecuados para ser NavigationResults ('public, static, final').");
    }else{
      if (!tree.symbol().isPublic() ){
        LOGGER.debug("SJ1040: (REPORT ISSUE) La clase debe tener el atributo public: " + tree.simpleName().toString());
        context.reportIssue(this, tree, "SJ1040: La propiedad "+tree.simpleName().toString()+" debe tener el atributo public");
      }
      if (!tree.symbol().isStatic() ){
        LOGGER.debug("SJ1040: (REPORT ISSUE) La clase debe tener el atributo static: " + tree.simpleName().toString());
        context.reportIssue(this, tree, "SJ1040: La propiedad "+tree.simpleName().toString()+" debe tener el atributo static");
      }
      if (!tree.symbol().isFinal()){
        LOGGER.debug("SJ1040: (REPORT ISSUE) La clase debe tener el atributo final: " + tree.simpleName().toString());
        context.reportIssue(this, tree, "SJ1040: La propiedad "+tree.simpleName().toString()+" debe tener el atributo final");
      }
    }
  }

  super.visitVariable(tree);
}

}
