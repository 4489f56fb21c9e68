package es.jaltanix.madriddigital.sonar.java.checks;

import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonar.java.checks.verifier.CheckVerifier;
import org.sonar.plugins.java.api.JavaFileScanner;

/**
 * Each listed check on its file under src/test/files, whose "// Noncompliant" lines are the issues
 * it must report, and no others.
 */
class ChecksTest {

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
      arguments("JAPI0014JAPILoggersCheck.java", new JAPI0014JAPILoggersCheck()));
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("checks")
  void check_reports_its_noncompliant_lines(String file, JavaFileScanner check) {
    CheckVerifier.newVerifier().onFile("src/test/files/" + file).withCheck(check).verifyIssues();
  }

}
