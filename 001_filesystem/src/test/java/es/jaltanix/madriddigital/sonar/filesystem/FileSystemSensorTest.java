/*
 * Runs FileSystemSensor against a temporary project and checks the messages it reports for each
 * rule. Each test writes files under the JUnit @TempDir and builds a SensorContextTester whose
 * only active rule is the one under test. Some tests also set sonar.sources or rule settings. scan
 * then executes the sensor and returns just the primary messages. The last two tests call
 * SJ400CertificadosCheck.scan and FileSystemUtils.findDirByDeep directly.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.batch.rule.internal.ActiveRulesBuilder;
import org.sonar.api.batch.rule.internal.NewActiveRule;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.rule.RuleKey;

import es.jaltanix.madriddigital.sonar.filesystem.checks.SJ400CertificadosCheck;

class FileSystemSensorTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; it is the base directory
     * of every context built through context(String).
     */
    @TempDir
    Path dir;

    private SensorContextTester context(String ruleKey) {
        return context(dir, ruleKey);
    }

    /**
     * Activates exactly one rule of the repository, so issues from the other rules cannot leak
     * into an assertion.
     */
    private static SensorContextTester context(Path baseDir, String ruleKey) {
        SensorContextTester context = SensorContextTester.create(baseDir);
        context.setActiveRules(new ActiveRulesBuilder().addRule(new NewActiveRule.Builder()
                .setRuleKey(RuleKey.of(FileSystemConstants.REPOSITORY_KEY, ruleKey)).build()).build());
        return context;
    }

    private static List<String> scan(SensorContextTester context) {
        new FileSystemSensor().execute(context);
        // Only the text of the primary location is kept, so assertions ignore positions and the
        // order of issues.
        return context.allIssues().stream().map(issue -> issue.primaryLocation().message()).collect(Collectors.toList());
    }

    private void write(String path, String content) throws IOException {
        // Creates any missing parent folders first, so one call can write a nested path such as
        // src/main/java/a/services/X.java.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), content);
    }

    /**
     * SensorContextTester.create alone activates no rule, so the sensor must report nothing even
     * where a rule would fire.
     */
    @Test
    void inactiveRulesReportNothing() {
        // JAPI0002, JAPI0005 and JAPI0011 would all report on this empty project.
        assertThat(scan(SensorContextTester.create(dir))).isEmpty();
    }

    @Test
    void sj301ReportsDdlSelectAllAndForUpdateAnywhereWithoutNowait() throws IOException {
        // Four queries: DROP is DDL, SELECT * is forbidden, and FOR UPDATE without NOWAIT is
        // forbidden; d uses NOWAIT and gives no issue, so three messages are expected.
        write("src/main/resources/queries.properties", "a=DROP TABLE T\nb=SELECT * FROM T\n"
                + "c=SELECT ID FROM T WHERE ID = ? FOR UPDATE\nd=SELECT ID FROM T FOR UPDATE NOWAIT\n");
        // Compares only the text before " ("; a message without " (" would make indexOf return -1
        // and substring throw.
        assertThat(scan(context("SJ301"))).extracting(m -> m.substring(0, m.indexOf(" (")))
                .containsExactlyInAnyOrder("SJ301: No se admiten sentencias SQL-DDL", "SJ301: No se admiten sentencias SELECT *",
                        "SJ301: No se admiten sentencias SELECT FOR UPDATE sin la clausula NOWAIT");
    }

    @Test
    void sj1003ChecksEveryServicesFolderAndOnlyTheTrailingImpl() throws IOException {
        // Folder a holds ImplantacionService with its Impl and UsuarioService without one; folder
        // b holds PagoServiceImpl without an interface. "Impl" inside "Implantacion" must not
        // count as the suffix.
        write("src/main/java/a/services/ImplantacionService.java", "");
        write("src/main/java/a/services/ImplantacionServiceImpl.java", "");
        write("src/main/java/a/services/UsuarioService.java", "");
        write("src/main/java/b/services/PagoServiceImpl.java", "");
        assertThat(scan(context("SJ1003"))).containsExactlyInAnyOrder("SJ1003: Falta la implementacion de UsuarioService.java",
                "SJ1003: Falta la interfaz de PagoServiceImpl.java");
    }

    @Test
    void japi0002ReportsAProjectKeyOutsideTheRestNaming() {
        // No files are written; the message names 'projectKey', the key the tester context uses.
        assertThat(scan(context("JAPI0002"))).containsExactly("JAPI0002: La nomenclatura del módulo rest 'projectKey' no es correcta");
    }

    @Test
    void japi0005GoesOnAfterASourceWithoutStatusAndAFolderWithFavicon() throws IOException {
        write("pom.xml", "");
        write("web/x/status/StatusController.java", "");
        write("web/x/FaviconController.java", "");
        write("src/main/java/a/status/StatusController.java", "");
        write("src/main/java/b/status/StatusController.java", "");
        write("src/main/java/b/UsuarioV1Controller.java", "");
        SensorContextTester context = context("JAPI0005");
        // Three sources: pom.xml is a file with no Status resource; web has status and a
        // FaviconController, so it passes; under src, folder b has UsuarioV1Controller while a has
        // only status, so a is reported.
        context.settings().setProperty("sonar.sources", "pom.xml,web,src");
        assertThat(scan(context)).containsExactlyInAnyOrder(
                "JAPI0005: No se ha encontrado el recurso obligatorio 'Status' a partir del directorio de fuentes: " + dir.resolve("pom.xml"),
                "JAPI0005: No se ha encontrado un controlador con el patron <nombre><versión>Controller.java para el recurso: "
                        + dir.resolve("src/main/java/a"));
    }

    @Test
    void japi0011ReportsAStatusControllerOutsideOrgMadridStatus() throws IOException {
        write("src/main/java/org/madrid/x/web/StatusController.java", "");
        // The expected path uses backslash separators and is relative to the base directory.
        assertThat(scan(context("JAPI0011"))).containsExactly("JAPI0011: Se ha detectado el siguiente fichero de controlador de status "
                + "fuera de la ruta 'org.madrid.<CodigoPoaps>.<paquetesIntermedios>.Status' que es donde debe estar ubicado: "
                + "src\\main\\java\\org\\madrid\\x\\web\\StatusController.java");
    }

    /**
     * Two settings rows: server.port is required with value 8080 and matches; logging.level.root
     * may be absent but must be INFO, so DEBUG gives the single issue.
     */
    @Test
    void japi0015ReportsTheWrongValueOfEachVariableOncePerScan() throws IOException {
        write("src/main/resources/conf/application.properties", "server.port=8080\nlogging.level.root=DEBUG\n");
        // A second module scanned in the same JVM gets the same single issue.
        for (int module = 0; module < 2; module++) {
            SensorContextTester context = context("JAPI0015");
            context.settings().setProperty("sonar.sources", "src")
                    .setProperty(FileSystemPluginProperties.JAPI0015_ATLASCSS_SETTINGS, "1,2")
                    .setProperty(row(1, FileSystemPluginProperties.JAPI0015_ATLASCSS_VARIABLE), "server.port")
                    .setProperty(row(1, FileSystemPluginProperties.JAPI0015_ATLASCSS_ESTADOS), "Obligatoria;Obligatoria;Obligatoria;8080")
                    .setProperty(row(2, FileSystemPluginProperties.JAPI0015_ATLASCSS_VARIABLE), "logging.level.root")
                    .setProperty(row(2, FileSystemPluginProperties.JAPI0015_ATLASCSS_ESTADOS),
                            "Puede no aparecer;Puede no aparecer;Puede no aparecer;INFO");
            assertThat(scan(context)).containsExactly("JAPI0015: ERROR -> La variable \"logging.level.root\" tiene el valor \"DEBUG\", "
                    + "pero debe tener el valor \"INFO\" en el fichero \"application.properties\".");
        }
    }

    @Test
    void japi0015GoesOnAfterASourceWithoutConf() throws IOException {
        // core/src has application.properties but no conf folder, so it is passed over and
        // scanning continues with web/src, where 9090 differs from 8080.
        write("core/src/main/resources/application.properties", "");
        write("web/src/main/resources/conf/application.properties", "server.port=9090\n");
        assertThat(scan(japi0015("core/src,web/src", "server.port", "Obligatoria;Obligatoria;Obligatoria;8080")))
                .containsExactly("JAPI0015: ERROR -> La variable \"server.port\" tiene el valor \"9090\", "
                        + "pero debe tener el valor \"8080\" en el fichero \"application.properties\".");
    }

    @Test
    void japi0015ReadsAValueThatHoldsAnEqualsSign() throws IOException {
        // The value holds a second '=', so the whole text after the first '=' must be read as the
        // value for it to match.
        write("src/main/resources/conf/application.properties", "app.url.login=http://h/login?app=1\n");
        assertThat(scan(japi0015("src", "app.url.login", "Obligatoria;Obligatoria;Obligatoria;http://h/login?app=1"))).isEmpty();
    }

    @Test
    void japi0015ReadsAnEmptyValueAtTheEndOfTheStates() throws IOException {
        write("src/main/resources/conf/application.properties", "debug=true\n");
        // The trailing ';' leaves an empty fourth field; under "No tiene que estar" the mere
        // presence of debug is the error.
        assertThat(scan(japi0015("src", "debug", "No tiene que estar;No tiene que estar;No tiene que estar;")))
                .containsExactly("JAPI0015: ERROR -> La variable \"debug\" no debe aparecer en el fichero \"application.properties\".");
    }

    @Test
    void japi0015ChecksASourceWhosePathStartsAnotherOne() throws IOException {
        // "src" is a prefix of "src-batch"; both sources are read, and only src, with 9090,
        // reports.
        write("src-batch/main/resources/conf/application.properties", "server.port=8080\n");
        write("src/main/resources/conf/application.properties", "server.port=9090\n");
        assertThat(scan(japi0015("src-batch,src", "server.port", "Obligatoria;Obligatoria;Obligatoria;8080")))
                .containsExactly("JAPI0015: ERROR -> La variable \"server.port\" tiene el valor \"9090\", "
                        + "pero debe tener el valor \"8080\" en el fichero \"application.properties\".");
    }

    @Test
    void sj400FindsCertificadosDirectlyUnderTheProjectRoot() throws IOException {
        // certificados sits directly under the context base directory projectKey, which must be
        // enough to avoid an issue.
        Files.createDirectories(dir.resolve("projectKey/certificados"));
        SensorContextTester context = context(dir.resolve("projectKey"), "SJ400");
        SJ400CertificadosCheck.scan(context);
        assertThat(context.allIssues()).isEmpty();
    }

    @Test
    void findDirByDeepReturnsThePathOfEachMatchingDirectory() throws IOException {
        Files.createDirectories(dir.resolve("a/conf"));
        Files.createDirectories(dir.resolve("b/conf"));
        // A depth of 2 reaches dir/a/conf and dir/b/conf; the result holds their full paths as
        // strings.
        assertThat(FileSystemUtils.findDirByDeep(dir.toFile(), "conf", 2))
                .containsExactlyInAnyOrder(dir.resolve("a/conf").toString(), dir.resolve("b/conf").toString());
    }

    /**
     * Builds a context with the single settings row id 1 for JAPI0015, covering the variable and
     * its states.
     */
    private SensorContextTester japi0015(String sources, String variable, String estados) {
        SensorContextTester context = context("JAPI0015");
        context.settings().setProperty("sonar.sources", sources)
                .setProperty(FileSystemPluginProperties.JAPI0015_ATLASCSS_SETTINGS, "1")
                .setProperty(row(1, FileSystemPluginProperties.JAPI0015_ATLASCSS_VARIABLE), variable)
                .setProperty(row(1, FileSystemPluginProperties.JAPI0015_ATLASCSS_ESTADOS), estados);
        return context;
    }

    /**
     * Setting keys take the form <settings>.<id>.<field>; for example, row(2, VARIABLE) gives
     * SETTINGS + ".2." + VARIABLE.
     */
    private static String row(int id, String field) {
        return FileSystemPluginProperties.JAPI0015_ATLASCSS_SETTINGS + "." + id + "." + field;
    }
}
