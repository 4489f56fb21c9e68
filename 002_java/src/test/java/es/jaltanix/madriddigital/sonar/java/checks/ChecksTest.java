/*
 * Runs SonarJava's CheckVerifier once for each fixture in checks(), giving each run a fresh check
 * instance and the path src/test/files/ followed by the file name. One more run verifies two
 * JAPI0004 fixtures together. A fixture need not be named after the check it serves, and one check
 * may serve several fixtures. Besides its key, the SJ1000 wrapper also fixes the module name that
 * the check works from.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonar.check.Rule;
import org.sonar.java.checks.verifier.CheckVerifier;
import org.sonar.plugins.java.api.JavaFileScanner;

/**
 * Each check on its file under src/test/files, whose "// Noncompliant" lines are the issues it must
 * report, and no others. The checks that RulesList does not list carry no rule annotation, which
 * the verifier needs to report an issue, so each runs through a subclass that has one.
 */
class ChecksTest {

  /**
   * The wrappers are static nested classes, so checks() can create them without a ChecksTest
   * instance. Each key repeats the number in its check's class name.
   */
  @Rule(key = "SJ1031")
  static class SJ1031 extends SJ1031ADRollbackCheck { }

  @Rule(key = "SJ1041")
  static class SJ1041 extends SJ1041JSFNavegacionPantallasCheck { }

  @Rule(key = "SJ133")
  static class SJ133 extends SJ133JSFMBAtributosCheck { }

  @Rule(key = "SJ148")
  static class SJ148 extends SJ148DaoTryCatchCheck { }

  @Rule(key = "SJ360")
  static class SJ360 extends SJ360RestVersionadoPaquetesCheck { }

  @Rule(key = "SJ651")
  static class SJ651 extends SJ651ADEntityImplCheck { }

  /**
   * Besides the key, this wrapper replaces getModuleName, so the check works from Module-Web
   * instead of the name it would otherwise obtain.
   */
  @Rule(key = "SJ1000")
  static class SJ1000 extends SJ1000NOMPaquetesCheck {
    @Override
    protected String getModuleName() {
      // Despite the mixed case and the -Web part, this value must still lead the check to the
      // package segment module, as the note in checks() states.
      return "Module-Web";
    }
  }

  @Rule(key = "SJ710")
  static class SJ710 extends SJ710AtlasWebExtensionInitCheck { }

  @Rule(key = "SJ712")
  static class SJ712 extends SJ712JSFComponentCheck { }

  @Rule(key = "SJ713")
  static class SJ713 extends SJ713AtlasBatchExtensionInitCheck { }

  @Rule(key = "SJ714")
  static class SJ714 extends SJ714AtlasRestExtensionInitCheck { }

  @Rule(key = "SJ715")
  static class SJ715 extends SJ715AtlasWebServiceExtensionInitCheck { }

  @Rule(key = "SJ1042")
  static class SJ1042 extends SJ1042JSFSesionCheck { }

  @Rule(key = "SJ135")
  static class SJ135 extends SJ135ServiceExceptionUsageCheck { }

  @Rule(key = "SJ1032")
  static class SJ1032 extends SJ1032ADSQLCheck { }

  /**
   * Each row holds the fixture name, which also labels the test case, and a new check instance. No
   * state a check keeps from one fixture reaches another, even for SJ133, whose two fixtures get
   * separate instances. Checks that carry their own rule annotation are created directly, and the
   * rest go through the wrappers above. A row's file need not match its check:
   * UsersV1Controller.java serves JAPI0006 and GetUserResponse.java serves JAPI0007.
   */
  static Stream<Arguments> checks() {
    return Stream.of(
      arguments("SJ073SNCustomExceptionCheck.java", new SJ073SNCustomExceptionCheck()),
      // Also the SJ074 verdict: @Service without @Transactional, and @Transactional above @Service.
      arguments("SJ074TransactionAnnotationCheck.java", new SJ074TransactionAnnotationCheck()),
      arguments("SJ076ADMapeoTablaCheck.java", new SJ076ADMapeoTablaCheck()),
      arguments("SJ144ScopeAnnotationCheck.java", new SJ144ScopeAnnotationCheck()),
      arguments("SJ149SNTransactionRollbackCheck.java", new SJ149SNTransactionRollbackCheck()),
      arguments("SJ150ADHibernateCheck.java", new SJ150ADHibernateCheck()),
      arguments("SJ219DataAccessExceptionCheck.java", new SJ219DataAccessExceptionCheck()),
      arguments("SJ297ThreadCheck.java", new SJ297ThreadCheck()),
      arguments("SJ335ADCatalogosCheck.java", new SJ335ADCatalogosCheck()),
      arguments("SJ349GarbageCollectorCheck.java", new SJ349GarbageCollectorCheck()),
      arguments("SJ624AdStoredProcCheck.java", new SJ624AdStoredProcCheck()),
      arguments("SJ703ForbiddenGetSessionCheck.java", new SJ703ForbiddenGetSessionCheck()),
      arguments("SJ720SBLoggerStackTraceCheck.java", new SJ720SBLoggerStackTraceCheck()),
      arguments("SJ059ReflexionCheck.java", new SJ059ReflexionCheck()),
      arguments("SJ145ServicesMethodsServiceExceptionCheck.java", new SJ145ServicesMethodsServiceExceptionCheck()),
      arguments("SJ1027ADDAONomenclaturaCheck.java", new SJ1027ADDAONomenclaturaCheck()),
      arguments("SJ1035DAODatasourceCheck.java", new SJ1035DAODatasourceCheck()),
      arguments("SJ1051SNTransactionDefaultCheck.java", new SJ1051SNTransactionDefaultCheck()),
      // The verifier's project key is "module", so org.madrid.module is the expected base package.
      arguments("JAPI0003JAPIPaqueteBaseCheck.java", new JAPI0003JAPIPaqueteBaseCheck()),
      arguments("JAPI0004JAPI_CONTEXTOCheck.java", new JAPI0004JAPI_CONTEXTOCheck()),
      arguments("UsersV1Controller.java", new JAPI0006JAPIControladoresCheck()),
      arguments("GetUserResponse.java", new JAPI0007JAPIResponsesCheck()),
      arguments("JAPI0008JAPI_NOMBRE_DTOSCheck.java", new JAPI0008JAPI_NOMBRE_DTOSCheck()),
      arguments("JAPI0009JAPI_MAPPERSCheck.java", new JAPI0009JAPI_MAPPERSCheck()),
      arguments("JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck.java", new JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck()),
      arguments("JAPI0012JAPI_ADIdentificadorCheck.java", new JAPI0012JAPI_ADIdentificadorCheck()),
      arguments("JAPI0013JAPI_ADHibernateDAOImplCheck.java", new JAPI0013JAPI_ADHibernateDAOImplCheck()),
      arguments("JAPI0014JAPILoggersCheck.java", new JAPI0014JAPILoggersCheck()),
      arguments("SJ1031ADRollbackCheck.java", new SJ1031()),
      arguments("SJ1041JSFNavegacionPantallasCheck.java", new SJ1041()),
      arguments("SJ133JSFMBAtributosCheck.java", new SJ133()),
      // A file that imports Lombok.
      arguments("SJ133JSFMBAtributosCheck2.java", new SJ133()),
      arguments("SJ148DaoTryCatchCheck.java", new SJ148()),
      // The verifier's project key is "module", so "module" is the expected third package segment.
      arguments("SJ360RestVersionadoPaquetesCheck.java", new SJ360()),
      // The project key "Module-Web" expects the package segment "module"; only the uppercase
      // "Users" is reported.
      arguments("SJ1000NOMPaquetesCheck.java", new SJ1000()),
      arguments("SJ651ADEntityImplCheck.java", new SJ651()),
      arguments("SJ710AtlasWebExtensionInitCheck.java", new SJ710()),
      arguments("SJ712JSFComponentCheck.java", new SJ712()),
      arguments("SJ713AtlasBatchExtensionInitCheck.java", new SJ713()),
      arguments("SJ714AtlasRestExtensionInitCheck.java", new SJ714()),
      arguments("SJ715AtlasWebServiceExtensionInitCheck.java", new SJ715()),
      arguments("SJ1042JSFSesionCheck.java", new SJ1042()),
      // The exceptions are read from src/test/files/exceptions, next to the checked file.
      arguments("SJ135ServiceExceptionUsageCheck.java", new SJ135()),
      arguments("SJ1032ADSQLCheck.java", new SJ1032()));
  }

  /**
   * {0} is the fixture file name, so each case in the report is named after the file it verifies.
   */
  @ParameterizedTest(name = "{0}")
  @MethodSource("checks")
  void check_reports_its_noncompliant_lines(String file, JavaFileScanner check) {
    // verifyIssues compares the raised issues with the file's Noncompliant marks, covering both
    // the lines and any message written in double braces. It fails on a mark that gets no issue or
    // on an issue at an unmarked line. The relative path is resolved from the directory the tests
    // run in.
    CheckVerifier.newVerifier().onFile("src/test/files/" + file).withCheck(check).verifyIssues();
  }

  /**
   * One check instance scans both files in a single verifier run, with
   * JAPI0004JAPI_CONTEXTOCheck2.java first. Anything the check keeps after the first file, such as
   * its package being exempt, must not change what is expected in the second, and the marks of
   * both files must match.
   */
  @Test
  void japi0004_japi_package_does_not_exempt_the_next_file() {
    CheckVerifier.newVerifier()
      .onFiles("src/test/files/JAPI0004JAPI_CONTEXTOCheck2.java", "src/test/files/JAPI0004JAPI_CONTEXTOCheck.java")
      .withCheck(new JAPI0004JAPI_CONTEXTOCheck())
      .verifyIssues();
  }

}
