package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.ExpressionUtils;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Flags every call named prepareStatement or executeQuery, whatever its receiver, unless the
 * innermost enclosing class implements an interface named Work.
 */
public class SJ1032ADSQLCheck extends BaseTreeVisitor implements JavaFileScanner {

  private final static Logger LOGGER = LoggerFactory.getLogger(SJ1032ADSQLCheck.class);
  // Checks that a class is not creating a preparedStatement outside the permitted classes.
  protected static final String RULE_KEY = "SJ1032";
  private static final List<String> FORBIDDEN_METHODS = new ArrayList<>(Arrays.asList("prepareStatement", "executeQuery"));
  /**
   * Matches a package whose name holds a "dao" segment after at least one other segment, e.g.
   * "com.app.dao" or "com.app.dao.impl", but not a bare "dao".
   */
  private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";
  protected JavaFileScannerContext context;
  private boolean infoActiveRule = false; // To disable active message rule, true otherwise.
  private Pattern daoPackagePattern;
  private boolean daoPackage;
  boolean workInterface = false;


  @Override
  public void scanFile(JavaFileScannerContext context) {
    // Reset per file, since one instance of the check scans many files in turn.
    daoPackage = false;
    if (!infoActiveRule) {
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      infoActiveRule = true;
    }
    if (daoPackagePattern == null) {
      daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
    }
    this.context = context;
    scan(context.getTree());
  }

  @Override
  public void visitPackage(PackageDeclarationTree packageDeclarationTree) {
    if(packageDeclarationTree != null) {
      final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
      if (daoPackagePattern.matcher(packageName).matches()) {
        daoPackage = true;
      }
      super.visitPackage(packageDeclarationTree);
    }
  }

  @Override
  public void visitMethodInvocation(MethodInvocationTree methodInvocationTree) {
    String methodInvocationName = ExpressionUtils.methodName(methodInvocationTree).name();
    // Matching is on the simple method name only, so a call like foo.executeQuery() on any type is
    // flagged too.
    if (FORBIDDEN_METHODS.contains(methodInvocationName) && !workInterface) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE line {} ) Solo se permite usar metodos de AtlasBaseDAO o Hibernate (createSQLQuery) para ejecutar SQL", methodInvocationTree.firstToken().line());
        context.reportIssue(this, methodInvocationTree, RULE_KEY + ": Solo se permite usar metodos de AtlasBaseDAO o Hibernate (createSQLQuery) para ejecutar SQL");
    }
    super.visitMethodInvocation(methodInvocationTree);
  }


  @Override
  public void visitClass(ClassTree classTree) {
    // Comprobamos si el DAO esta implementando la interfaz 'Work' de hibernate.
     List<TypeTree> classInterfacesList = new ArrayList<>(classTree.superInterfaces());
     // An anonymous class names its interface in the new that creates it, e.g. new Work() { ... }.
     if (classTree.parent().is(Tree.Kind.NEW_CLASS)) {
       classInterfacesList.add(((NewClassTree) classTree.parent()).identifier());
     }
     // Set for each class and restored after it, so a nested class does not change the flag for
     // the rest of the outer class.
     boolean outerWorkInterface = workInterface;
     workInterface = false;

    for (TypeTree classInterface : classInterfacesList) {
      // Only the first token of the interface is compared, so "Work" and "org.hibernate.jdbc.Work"
      // give "Work" and "org" respectively; only the simple form sets the flag.
      String interfaceName = classInterface.firstToken().text();
      if (interfaceName.equals("Work")) {
        workInterface = true;
        LOGGER.debug("WOOOOOOOOOOOORK");
      }

    }

    super.visitClass(classTree);
    workInterface = outerWorkInterface;
  }




}
