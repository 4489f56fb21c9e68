package es.jaltanix.madriddigital.sonar.java.checks;

import org.junit.jupiter.api.Test;
import org.sonar.java.checks.verifier.CheckVerifier;

/**
 * One instance scans a japi package file and then a file of another package, whose listener and
 * filter must still be reported.
 */
class JAPI0004JAPI_CONTEXTOCheckTest {

  @Test
  void japi_package_does_not_exempt_the_next_file() {
    CheckVerifier.newVerifier()
      .onFiles("src/test/files/JAPI0004JAPI_CONTEXTOCheck2.java", "src/test/files/JAPI0004JAPI_CONTEXTOCheck.java")
      .withCheck(new JAPI0004JAPI_CONTEXTOCheck())
      .verifyIssues();
  }

}
