/*
 * Reports each import that starts with atlas.clientws, compared after lowercasing, in a file whose
 * package name does not contain ".client". scanFile resets the package flag, visitPackage sets it
 * from the package declaration, and visitImport reads it. This works because a package declaration
 * comes before the imports, so the flag is already set when the imports are visited.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

public class SJ1037INTNomClientCheck extends BaseTreeVisitor implements JavaFileScanner {

  private final static Logger LOGGER = LoggerFactory.getLogger(SJ1037INTNomClientCheck.class);
  private static final String RULE_KEY = "SJ1037";
  private static final String PACKAGE_PATTERN = ".client";
  private static final String ATLAS_PACKAGE = "atlas.clientws";
  private boolean validPackage = false;
  protected JavaFileScannerContext context;
  private boolean infoActiveRule = false; // To disable active message rule, true otherwise.

  /**
   * A plain substring test: "app.client" and "app.clientws.x" pass, while a package named just
   * "client", with no dot before it, does not; no declaration gives false.
   */
  private boolean isClientPackage(PackageDeclarationTree packageDeclarationTree) {

    if (packageDeclarationTree != null) {
      String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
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
      // Overwritten on every package visit; scanFile resets it first, so the value from one file
      // does not leak into the next.
      validPackage = isClientPackage(packageDeclarationTree);
      super.visitPackage(packageDeclarationTree);
    }
  }

  @Override
  public void visitImport(ImportTree tree) {
    // Lowercasing lets an import such as "Atlas.ClientWS.Foo" match the all-lowercase prefix as
    // well.
    String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier()).toLowerCase();
    // Without a package declaration the flag stays false, so any such import is reported.
    if (importName.startsWith(ATLAS_PACKAGE) && !validPackage) {
      LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Si se hace uso del import de 'atlas.clientws...' el paquete debera de encontrarse en un directorio 'client'.");
      context.reportIssue(this, tree, RULE_KEY + ": Si se hace uso del import de 'atlas.clientws...' el paquete debera de encontrarse en un directorio 'client'.");
    }
    super.visitImport(tree);
  }
}
