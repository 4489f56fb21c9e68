/*
 * Central list of the check classes that FileSystemProfile activates. getChecks joins the main
 * checks with the test checks, which are returned as an empty list, into one immutable list.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import com.google.common.collect.ImmutableList;

import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0002JapiImplRestCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0005JAPI_PAQUETE_RECURSOSCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0011JAPI_STATUSCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.SJ1003SNServiceImplCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.SJ301SqlSelectCheck;

import java.util.Arrays;
import java.util.List;

public final class RulesList {

    private RulesList (){}

    /**
     * Returns both {@link #getFileSystemChecks} and {@link #getFileSystemTestsChecks}.
     */
    public static List<Class> getChecks() {
        return ImmutableList.<Class>builder()
                .addAll(getFileSystemChecks())
                .addAll(getFileSystemTestsChecks())
                .build();
    }

    public static List<Class> getFileSystemChecks() {
        // Fixed-size list. FileSystemSensor.execute calls each check's scan itself and does not
        // read this list, so a new check has to be added both here and there.
        return Arrays.asList(

                SJ301SqlSelectCheck.class,
                SJ1003SNServiceImplCheck.class,
                JAPI0002JapiImplRestCheck.class,


                JAPI0005JAPI_PAQUETE_RECURSOSCheck.class,
                // JAPI_STATUS
                JAPI0011JAPI_STATUSCheck.class,
                // JAPI_CONFIGURACION
                JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck.class
        );
    }

    public static List<Class> getFileSystemTestsChecks() {
        return Arrays.asList(
        );
    }
}
