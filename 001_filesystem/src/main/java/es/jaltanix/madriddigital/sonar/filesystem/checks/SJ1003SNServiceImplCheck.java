/*
 * Rule SJ1003 pairs service interfaces with their implementations. For each source root it finds
 * services directories under src/main/java and lists the .java files directly inside whose names
 * end in Service.java or ServiceImpl.java. Each listed file's counterpart is then sought in that
 * same listing. A missing counterpart raises a project issue naming the file. The @Rule annotation
 * carries the key, name and description.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

@Rule(key = "SJ1003", name = "Cada servicio debe tener su interfaz y su implementacion",
		description = "En cada carpeta <em>services</em> bajo src/main/java, cada XService.java debe tener su implementacion "
				+ "XServiceImpl.java en la misma carpeta, y cada XServiceImpl.java su interfaz XService.java.")
public class SJ1003SNServiceImplCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1003SNServiceImplCheck.class);

	
	/**
	 * The unescaped dots match any character. A name ending in ServiceImpl.java does not match the
	 * interface pattern, so each file goes through exactly one of the two branches below.
	 */
	private static final String SERVICES_INTERFACE_REGEXP = "^.*(Service).java$";
	private static final String SERVICES_IMPL_REGEXP = "^.*(ServiceImpl).java$";
	private static final String servicesFolder = "services";


	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ1003"));
		if (activeRule == null) {
			return;
		}
		// get sources paths
		ArrayList<File> BaseDirectory = FileSystemUtils.contextSources(context);

		// look for folder "services"
		for (File source : BaseDirectory) {
				// Only the root's last name segment is logged.
				LOGGER.debug("SJ1003: Checking services folder in baseDir: {}", source.getName());
				String[] servicesFolderFound = FileSystemUtils.findDirSJ(source, servicesFolder);

			if (servicesFolderFound != null) {
				for (int i = 0; i < servicesFolderFound.length; i++) {

					// Both separator styles are accepted, so the test works on Unix and on Windows
					// paths.
					if (servicesFolderFound[i].contains("src/main/java")
							|| servicesFolderFound[i].contains("src\\main\\java")) {
						LOGGER.debug("SJ1003: Carpeta services encontrada:    {}", servicesFolderFound[i]);

					File dir = new File(servicesFolderFound[i]);
					// Only files directly in this services folder are listed, and the pairing
					// looks only within this listing.
					File[] files = dir.listFiles((dir1, name) -> name.matches(SERVICES_INTERFACE_REGEXP) || name.matches(SERVICES_IMPL_REGEXP));

					if (files != null) {
					for (File f : files) {
						if (f.getName().matches(SERVICES_INTERFACE_REGEXP)) {
							// The counterpart path is built from the full path. For example,
							// /x/services/UsuarioService.java becomes
							// /x/services/UsuarioServiceImpl.java.
							String interface_name = f.toString().replace(".java", "");
							String Impl_name = interface_name + "Impl.java";
							LOGGER.debug("SJ1003: Existe implementación?:  {}", Arrays.asList(files).contains(new File(Impl_name)));
							// File.equals compares the abstract paths, so the implementation must
							// sit in the same folder under exactly that name.
							if (!Arrays.asList(files).contains(new File(Impl_name))) {
		                        LOGGER.debug("SJ1003: Implementation of " + f.getName() + " not found!");
								FileSystemSensor.createIssueOnProject(context, "SJ1003",
										"SJ1003: Falta la implementacion de " + f.getName());
							}

						}
						if (f.getName().matches(SERVICES_IMPL_REGEXP)) {
							String impl_name = f.toString().replace(".java", "");
							// Only the trailing "Impl" of the name is removed, e.g. ImplantacionServiceImpl
							// looks for ImplantacionService.java.
							String interface_name = impl_name.replaceAll("Impl$", "") + ".java";
							LOGGER.debug("SJ1003: Existe interfaz?: {}", Arrays.asList(files).contains(new File(interface_name)));
							if (!Arrays.asList(files).contains(new File(interface_name))) {
								
		                        LOGGER.debug("SJ1003: Interface of " + f.getName() + " not found!");
								// One issue is raised per implementation without an interface. The
								// loop then goes on to the next file.
								FileSystemSensor.createIssueOnProject(context, "SJ1003",
										"SJ1003: Falta la interfaz de " + f.getName());

							}

						}

					}
					}
					}
				}
			}
	

		}
	}

}
