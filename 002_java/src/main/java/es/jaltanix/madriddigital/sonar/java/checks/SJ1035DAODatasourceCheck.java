/*
 * Reports two things in a Java source file: imports whose lowercased name contains ".jdbc." other
 * than the two allowed names, and calls whose written text contains DriverManager.getConnection or
 * DataSource.getConnection. scanFile stores the context and walks the tree. visitImport and
 * visitMethodInvocation each report at the node they check and then let the walk continue, and
 * validaJDBC decides which jdbc imports pass.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.checks.helpers.ExpressionsHelper;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;

@Rule(key = "SJ1035", name = "Acceso a la base de datos mediante DataSource o DriverManager",
        description = "No están permitidos los imports de paquetes jdbc (salvo org.hibernate.jdbc.Work y oracle.jdbc.OracleTypes) ni las llamadas a 'getConnection' mediante 'DataSource' o 'DriverManager'.")
public class SJ1035DAODatasourceCheck extends BaseTreeVisitor implements JavaFileScanner {
  private final static Logger LOGGER = LoggerFactory.getLogger(SJ1035DAODatasourceCheck.class);
  private JavaFileScannerContext context;
  /**
   * Lets the start message be logged once per check instance, not once per file.
   */
  private boolean infoActiveRule = false; // To disable active message rule, true otherwise.
  /**
   * Metadata key.
   */
  private static final String RULE_KEY = "SJ1035";
  /**
   * Dots on both sides, so a jdbc segment inside the name matches, e.g. "oracle.jdbc.oracletypes".
   */
  private static final String JDBC_PACKAGE = ".jdbc.";
  private static final String DRIVERMANAGER = "DriverManager.getConnection";
  private static final String DATASOURCE = "DataSource.getConnection";
  private static final String JDBC_WORK = "org.hibernate.jdbc.Work";
  private static final String ORACLE_JDBC_ORACLETYPES = "oracle.jdbc.OracleTypes";


  @Override
  public void scanFile(JavaFileScannerContext context) {
    if (!infoActiveRule) {
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      infoActiveRule = true;
    }
    this.context = context;
    scan(context.getTree());
  }

  @Override
  public void visitImport(ImportTree tree) {
    // The name is lowercased before any test, so the ".jdbc." search ignores case and validaJDBC
    // has to compare without case.
    String importName = ExpressionsHelper.concatenate((ExpressionTree) tree.qualifiedIdentifier()).toLowerCase();
    String message;

    if (importName.contains(JDBC_PACKAGE)) {
      boolean importOK = validaJDBC(importName);
      if (!importOK) {
        message = RULE_KEY + ": Aparece un import no v\u00e1lido '" + importName + "'.";
        LOGGER.debug("{}: (REPORT ISSUE) Aparece un import no v\u00e1lido '" + importName + "'.", RULE_KEY);
        context.reportIssue(this, tree, message);
      }
    }
    super.visitImport(tree);
  }

  @Override
  public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {
    // The method select is turned back into its written text, e.g.
    // DriverManager.getConnection(url) gives "DriverManager.getConnection". The test is a
    // case-sensitive substring match on that text, not on the receiver's type, so
    // myDataSource.getConnection() is reported while ds.getConnection() is not.
    String methodInvocationName = ExpressionsHelper.concatenate(methodInvocationTree.methodSelect());
    String message;

    if (methodInvocationName.contains(DRIVERMANAGER) || methodInvocationName.contains(DATASOURCE)) {
        message = RULE_KEY + ": Se está realizando una llamada a 'getConnection' en el código mediante la sentencia 'DataSource' o 'DriverManager' y no están permitidas.";
        LOGGER.debug("{}: (REPORT ISSUE) Se está realizando una llamada a 'getConnection' en el código mediante la sentencia 'DataSource' o 'DriverManager' y no están permitidas.", RULE_KEY);
        context.reportIssue(this, methodInvocationTree, message);
    }
    super.visitMethodInvocation(methodInvocationTree);

  }

  /**
   * Returns true only for an exact match, ignoring case, with one of the two allowed names; any
   * other name, and null, gives false, so e.g. "org.hibernate.jdbc.returningwork" is reported.
   */
  private boolean validaJDBC(String sJDBC) {

    if (sJDBC != null && (
            sJDBC.equalsIgnoreCase(JDBC_WORK) ||
            sJDBC.equalsIgnoreCase(ORACLE_JDBC_ORACLETYPES)
    )
      ) {
      return true;
    }

    return false;
  }

}
