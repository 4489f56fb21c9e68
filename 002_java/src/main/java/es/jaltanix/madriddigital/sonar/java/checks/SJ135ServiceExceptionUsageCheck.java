/*
 * Checks exception types in files whose package has a jsf or services segment, skipping the rest
 * of a file once a class name ending in "test" is seen. visitPackage sets targetPackage and
 * visitClass clears isNoTestClass; visitMethod then checks each throws-clause type and walks the
 * body with TryCatchVisitor for throw-new statements. A name is accepted when it is one of the
 * listed exceptions or when ExcepcionAMedidaCorrecta finds, in source files on disk, an extends
 * chain ending at ServiceException.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.ThrowStatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;

/**
 * Sonar check SJ135: in jsf or services packages, outside test classes, declared and thrown
 * exceptions must be one of the listed types or a class whose source declares that it extends
 * ServiceException, directly or through other such classes.
 */
public class SJ135ServiceExceptionUsageCheck extends BaseTreeVisitor implements JavaFileScanner {

  private static final Logger LOGGER = LoggerFactory.getLogger(SJ135ServiceExceptionUsageCheck.class);

  /**
   * Example: "es.app.services" and "es.app.jsf.beans" match, while "es.appservices" does not,
   * because a dot must come right before jsf or services.
   */
  private static final String TARGET_PACKAGE_PATTERN = "((.+)\\.)+(jsf|services)(\\.(.)+)*";
  /**
   * Matched with matches() against the simple name of the exception, which must equal one of
   * these exactly.
   */
  private static final String SERVICE_EXCEPTION_PATTERN = "(ServiceException|StandardResponseException|ValidatorException|AsfResultadoException|UsignerResultadoException)";

  private boolean targetPackage;
  private boolean isNoTestClass;
  /**
   * Compiled on the first scanFile only and reused for every later file.
   */
  private Pattern targetPackagePattern;
  private Pattern serviceExceptionPattern;

  protected JavaFileScannerContext context;

  @Override
  public void scanFile(final JavaFileScannerContext context) {
    // Initializing Class variables
    this.targetPackage = false;
    // Reset for each file; visitClass may clear it.
    this.isNoTestClass = true;
    // Initializing Patterns
    if (this.targetPackagePattern == null) {
      this.targetPackagePattern = Pattern.compile(TARGET_PACKAGE_PATTERN, Pattern.DOTALL);
    }
    if (this.serviceExceptionPattern == null) {
      this.serviceExceptionPattern =
          Pattern.compile(SERVICE_EXCEPTION_PATTERN, Pattern.DOTALL);
    }

    this.context = context;
    scan(context.getTree());
  }

  @Override
  public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
    if (packageDeclarationTree != null) {
      String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
      if (targetPackagePattern.matcher(packageName).matches()) {
        this.targetPackage = true;
      }
      super.visitPackage(packageDeclarationTree);
    }
  }

  @Override
  public void visitClass(final ClassTree classTree) {
    if (classTree != null && classTree.simpleName() != null) {
      String className = classTree.simpleName().name();
      // Lowercased, so "FooTest" and "FooTEST" both count; the flag stays false for every later
      // class and method in the file.
      if (className.toLowerCase().endsWith("test")) {
        this.isNoTestClass = false;
      }
      super.visitClass(classTree);
    }
  }

  @Override
  public void visitMethod(final MethodTree methodTree) {
    if (targetPackage && isNoTestClass && !methodTree.throwsClauses().isEmpty()) {
      for (TypeTree typeTree : methodTree.throwsClauses()) {
        String exceptionName = "";
        if (typeTree.kind().equals(Tree.Kind.IDENTIFIER)) {
          exceptionName = ((IdentifierTree) typeTree).name();
        } else if (typeTree.kind().equals(Tree.Kind.MEMBER_SELECT)) {
          // A qualified type keeps only its last identifier, so "java.io.IOException" is checked
          // as "IOException".
          exceptionName = ((MemberSelectExpressionTree) typeTree).identifier().name();
        }
        if (!serviceExceptionPattern.matcher(exceptionName).matches()) {
          LOGGER.debug("SJ135: {} is not ServiceException, Checking if has a correct heritage...",
              exceptionName);
          if (!ExcepcionAMedidaCorrecta(exceptionName)) {
            LOGGER.debug(
                "SJ135: {} is not valid Ad hoc Exception, it does not inherit from ServiceException  , reporting issue..",
                exceptionName);
            context.reportIssue(this, typeTree,
                "SJ135: La excepción " + exceptionName
                    + " no es válida, debe ser ServiceException o heredar de esta");
          }
        }
      }
    }

    // Look for throw statements inside the method
    TryCatchVisitor tryCatchVisitor = new TryCatchVisitor();
    // The throw statements in the body are checked by this separate walk, while super.visitMethod
    // continues the main traversal into the body.
    methodTree.accept(tryCatchVisitor);
    super.visitMethod(methodTree);
  }


  private class TryCatchVisitor extends BaseTreeVisitor {
    @Override
    public void visitCatch(final CatchTree tree) {
      if (tree != null && targetPackage && isNoTestClass) {
        super.visitCatch(tree);
      }
    }

    @Override
    public void visitThrowStatement(final ThrowStatementTree tree) {
      // Only "throw new X(...)" is checked; a throw of an existing variable, such as a rethrown
      // catch parameter, is not.
      if (tree != null && tree.expression().is(Tree.Kind.NEW_CLASS) && targetPackage
          && isNoTestClass) {
        NewClassTree newClassTree = (NewClassTree) tree.expression();
        // Last token of the type, so "new a.b.FooException()" is checked as "FooException".
        String exceptionTypeName = newClassTree.identifier().lastToken().text();
        if (!serviceExceptionPattern.matcher(exceptionTypeName).matches()
            && !ExcepcionAMedidaCorrecta(exceptionTypeName)) {
          LOGGER.debug("SJ135: {} is not valid, reporting issue..", exceptionTypeName);
          // Reported with the outer check instance, since the inner visitor is not itself a
          // registered check.
          context.reportIssue(SJ135ServiceExceptionUsageCheck.this, tree,
              "SJ135: La excepción " + exceptionTypeName
                  + " no es válida, debe ser ServiceException o heredar de esta");
        }
      }
      super.visitThrowStatement(tree);
    }
  }


  /**
   * Looks for the exception's source file in the "exceptions" folder next to "services" and checks
   * that it extends ServiceException, directly or through another exception in that folder.
   */
  public boolean ExcepcionAMedidaCorrecta(String exceptionName) {
    // Captures the parent name: for "class BarException extends BaseException" group 1 is
    // "BaseException".
    Pattern regex = Pattern.compile("\\b" + Pattern.quote(exceptionName) + "\\s+extends\\s+(\\w+)");
    String pathAdHocException = "";
    // The file name is removed from the URI path, leaving the directory that holds the file.
    String fileOriginal = context.getInputFile().filename().toString();
    String baseDir = context.getInputFile().uri().getPath().toString()
        .replaceAll("(" + fileOriginal + ")", "");
    // Example: directory "/p/src/app/services/impl/" is cut before "services", giving
    // "/p/src/app/exceptions/FooException.java". With no "services" in the path, split returns the
    // whole directory, so "exceptions" is looked for inside it.
    if (baseDir.contains("services")) {
      pathAdHocException =
          baseDir.split("services")[0] + "exceptions" + File.separator + exceptionName + ".java";
    } else {
      pathAdHocException =
          baseDir.split("services")[0] + "exceptions" + File.separator + exceptionName + ".java";
    }

    // A missing file throws FileNotFoundException, an IOException, so the method returns false and
    // the exception is reported.
    try (InputStream in = new FileInputStream(pathAdHocException);
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
      StringBuilder source = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        source.append(line).append('\n');
      }
      // The whole file is searched, so "Name extends Parent" may span lines; a Parent other than
      // ServiceException is valid when its own file in the same folder extends it in turn.
      Matcher extendsMatcher = regex.matcher(source);
      if (extendsMatcher.find()) {
        String parentName = extendsMatcher.group(1);
        // Recurses on the parent's file in the same folder; the chain stops at ServiceException,
        // or returns false at a missing file or a file without a match.
        return "ServiceException".equals(parentName) || ExcepcionAMedidaCorrecta(parentName);
      }
    } catch (IOException e) {
      LOGGER.debug(
          "SJ135-NewMethod: unable to process file " + pathAdHocException + ":" + e);
    }
    return false;

  }



}
