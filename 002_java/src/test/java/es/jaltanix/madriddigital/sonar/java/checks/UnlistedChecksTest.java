package es.jaltanix.madriddigital.sonar.java.checks;

import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonar.check.Rule;
import org.sonar.java.checks.verifier.CheckVerifier;
import org.sonar.plugins.java.api.JavaFileScanner;

/**
 * Checks that RulesList does not list, each on its file under src/test/files as in ChecksTest. They
 * carry no rule annotation, which the verifier needs to report an issue, so each runs here through
 * a subclass that has one.
 */
class UnlistedChecksTest {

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

  @Rule(key = "SJ1000")
  static class SJ1000 extends SJ1000NOMPaquetesCheck {
    @Override
    protected String getModuleName() {
      return "Module-Web";
    }
  }

  static Stream<Arguments> checks() {
    return Stream.of(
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
      arguments("SJ651ADEntityImplCheck.java", new SJ651()));
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("checks")
  void check_reports_its_noncompliant_lines(String file, JavaFileScanner check) {
    CheckVerifier.newVerifier().onFile("src/test/files/" + file).withCheck(check).verifyIssues();
  }

}
