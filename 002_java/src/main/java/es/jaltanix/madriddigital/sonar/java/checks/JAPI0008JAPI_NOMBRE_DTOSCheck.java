/*
 * Enforces rule JAPI0008, which ties DTO class names to packages named dtos. For each file,
 * visitPackage records whether the package name contains dtos. The package declaration is visited
 * before any class, so that flag is ready when visitClass examines the first named class it meets.
 * Only that one class per file is judged: a DTO-named class must match the naming pattern and sit
 * in a dtos package, and any other class must not sit in one. Files are scanned only when a
 * semantic model is available.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

@Rule(key = "JAPI0008", name = "Nombre de los DTOs",
		description = "Las clases DTO deben seguir la nomenclatura de la norma y encontrarse dentro de un paquete 'dtos', que solo contendrá clases de tipo DTO.")
public class JAPI0008JAPI_NOMBRE_DTOSCheck extends BaseTreeVisitor implements JavaFileScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0008JAPI_NOMBRE_DTOSCheck.class);
    protected static final String RULE_KEY = "JAPI0008"; 
	
	private boolean infoActiveRule = false;
	protected JavaFileScannerContext context;
	/**
	 * Set by visitPackage and cleared per file in scanFile, so it never carries over from an
	 * earlier file.
	 */
	private boolean dtoPackage;
    /**
     * Stays true until the first named class of the file is visited; classes visited after it,
     * nested ones included, are not judged.
     */
    private boolean mainClassName;

    /**
     * Optional Get or Post, at least one word character, then DTO or Dto. UsuarioDto and
     * GetUsuarioDTO pass, while a class named just Dto fails because at least one character must
     * come before the D.
     */
    private static final String DTO_CLASS_PATTERN = "^(Get|Post)?\\w+D(TO|to)$";

	
	@Override
	public void scanFile(final JavaFileScannerContext context) {
		this.context = context;

		if(!infoActiveRule)	{		    
            LOGGER.debug("JAPI0008: " + "--------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
        }
        
        mainClassName = true;
        dtoPackage = false;

		// Without a semantic model the file is skipped entirely and no issue is raised.
		if (context.getSemanticModel() != null) {
			scan(context.getTree());
		}
	}

    @Override
	public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
		if(packageDeclarationTree!=null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");

            // This is a substring test, so a package such as org.x.dtosold also counts as a dtos
            // package.
            if (packageName.contains("dtos"))
            {
                dtoPackage = true;  
            }
			super.visitPackage(packageDeclarationTree);

		}
		
    }
    
	@Override
	public void visitClass(final ClassTree classTree) {
		if(classTree!=null && classTree.simpleName() != null ){
            if (mainClassName)
            {
                String className = classTree.simpleName().name();
                mainClassName = false;
                
                // Only the DTO and Dto suffixes send a class into the DTO checks; a name ending in
                // lowercase dto is treated as a non-DTO.
                if (className.endsWith("DTO") || className.endsWith("Dto")) 
                {
                    //Primero se comprueba si cumple con la nomenclatura.
                    if (!className.matches(DTO_CLASS_PATTERN))
                    {
                        // The naming and package checks run independently, so one class can
                        // receive both issues.
                        LOGGER.debug("JAPI0008: " + "(REPORT ISSUE) El nombre de la clase '" + className + "' no corresponde con la nomenclatura de la norma."); 
                        context.reportIssue(this, classTree, "JAPI0008: El nombre de la clase '" + className + "' no corresponde con la nomenclatura de la norma.");			
                    }

                    //Despues se comprueba si se encuentra en un paquete 'dtos'.
                    if (!dtoPackage)
                    {
                        LOGGER.debug("JAPI0008: " + "(REPORT ISSUE) La clase '" + className + "' no se encuentra dentro de un paquete 'dtos'."); 
                        context.reportIssue(this, classTree, "JAPI0008: La clase '" + className + "' no se encuentra dentro de un paquete 'dtos'.");	
                    }
                }
                else
                {
                    //Comprobar que si esta dentro de un paquete 'dtos'.
                    if (dtoPackage)
                    {
                        // A non-DTO first class in a dtos package is flagged, for example
                        // UsuarioService in org.x.dtos.
                        LOGGER.debug("JAPI0008: " + "(REPORT ISSUE) La clase '" + className + "' no es de tipo 'DTO' y se encuentra dentro de un paquete 'dtos'."); 
                        context.reportIssue(this, classTree, "JAPI0008: La clase '" + className + "' no es de tipo 'DTO' y se encuentra dentro de un paquete 'dtos'.");			
                    }
                }
            }		
		}
		// Recursion still runs for every class so the walk reaches nested trees, but mainClassName
		// keeps those classes from being judged.
		super.visitClass(classTree);
	}
}
