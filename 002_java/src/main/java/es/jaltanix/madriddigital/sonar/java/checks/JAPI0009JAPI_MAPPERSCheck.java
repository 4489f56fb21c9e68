/*
 * Enforces rule JAPI0009 on mapper classes. visitPackage sets the mappers-package flag before
 * visitClass judges the first named class of the file; later classes are ignored. A class whose
 * name contains Mapper is checked four ways, and each failure is reported separately: the naming
 * pattern, location in a mappers package, an extends clause starting with
 * JapiAbstractCustomMapper, and a member method named dtoToEntity or entityToDto. A class without
 * Mapper in its name is flagged only when it sits in a mappers package. Files without a semantic
 * model are skipped.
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
import org.sonar.plugins.java.api.tree.MethodTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;
import org.sonar.plugins.java.api.tree.Tree;

@Rule(key = "JAPI0009", name = "Mappers",
		description = "Los mappers deben seguir la nomenclatura de la norma (&lt;nombre&gt;OutputMapper o &lt;nombre&gt;InputMapper), encontrarse dentro de un paquete 'mappers', heredar de 'JapiAbstractCustomMapper' y sobreescribir 'dtoToEntity' o 'entityToDto'.")
public class JAPI0009JAPI_MAPPERSCheck extends BaseTreeVisitor implements JavaFileScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0009JAPI_MAPPERSCheck.class);
    protected static final String RULE_KEY = "JAPI0009"; 
	
	private boolean infoActiveRule = false;
	protected JavaFileScannerContext context;
	/**
	 * Set by visitPackage when the package name contains mappers as a substring; cleared per file
	 * in scanFile.
	 */
	private boolean mapperPackage;
    /**
     * Stays true until the first named class is visited, so nested classes reached later are never
     * judged.
     */
    private boolean mainClassName;

    /**
     * Optional Get or Post, one or more word characters, then Output or Input before Mapper.
     * UsuarioOutputMapper passes. UsuarioMapper fails, and so does OutputMapper, because at least
     * one character must come before Output.
     */
    private static final String MAPPER_CLASS_PATTERN = "^(Get|Post)?\\w+(Output|Input)Mapper$";

	
	@Override
	public void scanFile(final JavaFileScannerContext context) {
		this.context = context;

		if(!infoActiveRule)	{		    
            LOGGER.debug("JAPI0009: " + "--------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
        }
        
        mainClassName = true;
        mapperPackage = false;

		if (context.getSemanticModel() != null) {
			scan(context.getTree());
		}
	}

    @Override
	public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
		if(packageDeclarationTree!=null) {
			String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            
            if (packageName.contains("mappers"))
            {
                mapperPackage = true;  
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
                // Stays empty when there is no extends clause: superClass() is then null, the
                // NullPointerException is swallowed, and the inheritance check below reports the
                // class.
                String extendsOf = "";

                try {extendsOf = classTree.superClass().firstToken().text();}
                catch (NullPointerException e) {}

                // Cleared before any check, so nested classes reached through super.visitClass are
                // not judged.
                mainClassName = false;

                // This is a substring test. MapperUtils or UsuarioMapperHelper also enter the
                // mapper checks and then fail the naming pattern.
                if (className.contains("Mapper")) 
                {
                    //Primero se comprueba si cumple con la nomenclatura.
                    if (!className.matches(MAPPER_CLASS_PATTERN))
                    {
                        LOGGER.debug("JAPI0009: " + "(REPORT ISSUE) El nombre de la clase '" + className + "' no corresponde con la nomenclatura de la norma."); 
                        context.reportIssue(this, classTree, "JAPI0009: El nombre de la clase '" + className + "' no corresponde con la nomenclatura de la norma.");			
                    }

                    //Despues se comprueba si se encuentra en un paquete 'mappers'.
                    if (!mapperPackage)
                    {
                        LOGGER.debug("JAPI0009: " + "(REPORT ISSUE) La clase '" + className + "' no se encuentra dentro de un paquete 'mappers'."); 
                        context.reportIssue(this, classTree, "JAPI0009: La clase '" + className + "' no se encuentra dentro de un paquete 'mappers'.");	
                    }

                    //Comprobación de 'JapiAbstractCustomMapper'
                    if (!extendsOf.contentEquals("JapiAbstractCustomMapper"))
                    {                        
                        // Only the first token of the extends clause is compared. A generic form
                        // such as JapiAbstractCustomMapper<A, B> passes because its first token is
                        // the bare name, while a qualified name fails.
                        LOGGER.debug("JAPI0009: " + "(REPORT ISSUE) La clase '" + className + "' no contiene la herencia de 'JapiAbstractCustomMapper'."); 
                        context.reportIssue(this, classTree, "JAPI0009: La clase '" + className + "' no contiene la herencia de 'JapiAbstractCustomMapper'.");	
                    }

                    // Only direct members are scanned, and a method counts by name alone. Neither
                    // @Override nor the parameters are checked, so a single method named
                    // entityToDto is enough.
                    boolean hasOverrideMethod = false;

                    //Comprobación de al menos uno de los métodos dtoToEntity o entityToDto
                    for (Tree t : classTree.members()) 
                    {
                        if (t.is(Tree.Kind.METHOD))
                        {
                            MethodTree methodTree = (MethodTree) t;
                            String methodName = methodTree.simpleName().name();

                            if (methodName.equals("dtoToEntity") || methodName.equals("entityToDto"))
                            {
                                hasOverrideMethod = true;
                            }
                        }
                    }
                    
                    if (!hasOverrideMethod)
                    {
                        LOGGER.debug("JAPI0009: " + "(REPORT ISSUE) La clase '" + className + "' no contiene alguno de los métodos que debe sobreescribir, 'dtoToEntity' o 'entityToDto'."); 
                        context.reportIssue(this, classTree, "JAPI0009: La clase '" + className + "' no contiene alguno de los métodos que debe sobreescribir, 'dtoToEntity' o 'entityToDto'.");	
                    }
                }
                else
                {
                    //Comprobar que si esta dentro de un paquete 'mappers'.
                    if (mapperPackage)
                    {
                        // A non-mapper first class inside a mappers package, such as UsuarioUtils
                        // in org.x.mappers, is flagged.
                        LOGGER.debug("JAPI0009: " + "(REPORT ISSUE) La clase '" + className + "' no es de tipo 'Mapper' y se encuentra dentro de un paquete 'mappers'."); 
                        context.reportIssue(this, classTree, "JAPI0009: La clase '" + className + "' no es de tipo 'Mapper' y se encuentra dentro de un paquete 'mappers'.");			
                    }
                }
            }		
		}
		super.visitClass(classTree);
	}
}
