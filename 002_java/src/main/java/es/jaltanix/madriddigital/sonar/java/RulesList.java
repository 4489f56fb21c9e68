/*
 * Gathers the custom check classes that the plugin exposes. getChecks joins the main list from
 * getJavaChecks and the test list from getJavaTestChecks into one immutable list, with the main
 * checks first. getJavaTestChecks returns an empty list, so getChecks holds exactly the entries of
 * getJavaChecks, in the same order. A new check is exposed only once its class is imported here
 * and added to one of the two lists.
 */
package es.jaltanix.madriddigital.sonar.java;

import com.google.common.collect.ImmutableList;

import es.jaltanix.madriddigital.sonar.java.checks.JAPI0003JAPIPaqueteBaseCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0004JAPI_CONTEXTOCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0006JAPIControladoresCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0007JAPIResponsesCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0008JAPI_NOMBRE_DTOSCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0009JAPI_MAPPERSCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0012JAPI_ADIdentificadorCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0013JAPI_ADHibernateDAOImplCheck;
import es.jaltanix.madriddigital.sonar.java.checks.JAPI0014JAPILoggersCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ059ReflexionCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ073SNCustomExceptionCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ074TransactionAnnotationCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ076ADMapeoTablaCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ1027ADDAONomenclaturaCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ1035DAODatasourceCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ1051SNTransactionDefaultCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ144ScopeAnnotationCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ145ServicesMethodsServiceExceptionCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ149SNTransactionRollbackCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ150ADHibernateCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ219DataAccessExceptionCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ297ThreadCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ335ADCatalogosCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ349GarbageCollectorCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ624AdStoredProcCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ703ForbiddenGetSessionCheck;
import es.jaltanix.madriddigital.sonar.java.checks.SJ720SBLoggerStackTraceCheck;

import java.util.Arrays;
import java.util.List;

import org.sonar.plugins.java.api.JavaCheck;

public final class RulesList {

  private RulesList() { // NOSONAR
  }

  public static List<Class> getChecks() {
    // The raw Class element type lets the two wildcard-bounded lists be joined into one. The
    // builder keeps insertion order, so main checks come before test checks. The result cannot be
    // modified, and the builder rejects null elements.
    return ImmutableList.<Class>builder()
       .addAll(getJavaChecks())
      .addAll(getJavaTestChecks())
      .build();
  }

  public static List<Class<? extends JavaCheck>> getJavaChecks() {
    // Arrays.asList builds a new fixed-size list on each call: add or remove throw
    // UnsupportedOperationException. The SJ checks come first, then the JAPI checks, and getChecks
    // keeps that order.
    return Arrays.asList(
      SJ073SNCustomExceptionCheck.class,
      SJ074TransactionAnnotationCheck.class,
      SJ076ADMapeoTablaCheck.class,
      SJ144ScopeAnnotationCheck.class,
      SJ149SNTransactionRollbackCheck.class,
      SJ150ADHibernateCheck.class,
      SJ219DataAccessExceptionCheck.class,
      SJ297ThreadCheck.class,
      SJ335ADCatalogosCheck.class,
      SJ349GarbageCollectorCheck.class,
      SJ624AdStoredProcCheck.class,
      SJ703ForbiddenGetSessionCheck.class,
      SJ720SBLoggerStackTraceCheck.class,
      SJ059ReflexionCheck.class,
      SJ145ServicesMethodsServiceExceptionCheck.class,
      SJ1027ADDAONomenclaturaCheck.class,
      SJ1035DAODatasourceCheck.class,
      SJ1051SNTransactionDefaultCheck.class,
      JAPI0003JAPIPaqueteBaseCheck.class,
      JAPI0004JAPI_CONTEXTOCheck.class,
      JAPI0006JAPIControladoresCheck.class,
      JAPI0007JAPIResponsesCheck.class,
      JAPI0008JAPI_NOMBRE_DTOSCheck.class,
      JAPI0009JAPI_MAPPERSCheck.class,
      JAPI0010JAPI_SERVICIOS_DE_VALIDACIONCheck.class,
      JAPI0012JAPI_ADIdentificadorCheck.class,
      JAPI0013JAPI_ADHibernateDAOImplCheck.class,
      JAPI0014JAPILoggersCheck.class
      );
  }

    public static List<Class<? extends JavaCheck>> getJavaTestChecks() {
        // With no arguments, the varargs call yields an empty list, so this method adds nothing to
        // getChecks.
        return Arrays.asList(
                
        );
    }
}
