/*
 * Enforces rule JAPI0012 on entity classes. The walk started in scanFile gathers file-wide facts.
 * visitAnnotation raises flags when any annotation in the file ends in Entity, Id or EmbeddedId,
 * and visitClass remembers the last named class reached. After the walk, scanFile reports a
 * missing identifier on that class, or on the file's first token if no named class was found.
 * Separately, visitVariable flags each identifier variable whose declared type names neither Long
 * nor Integer.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.semantic.SymbolMetadata;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "JAPI0012", name = "Identificador de las entidades",
		description = "Las entidades deben contener la anotación @Id, y la variable identificadora de la entidad debe ser de tipo Integer.")
public class JAPI0012JAPI_ADIdentificadorCheck extends BaseTreeVisitor implements JavaFileScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0012JAPI_ADIdentificadorCheck.class);
    protected static final String RULE_KEY = "JAPI0012"; 

	
	private boolean infoActiveRule = false;
	protected JavaFileScannerContext context;
	/**
	 * Raised by any annotation whose last token is Entity anywhere in the file, not only on the
	 * class.
	 */
	private boolean isEntityClass;
    private String entityNameClass;
    /**
     * Raised by an Id or EmbeddedId annotation on any member in the file, so one on a nested class
     * also satisfies the check.
     */
    private boolean hasIdAnnotation;
    /**
     * The last named class entered during the walk; a nested class overwrites its enclosing class
     * because it is visited later.
     */
    private Tree mainTree;

	
	@Override
	public void scanFile(final JavaFileScannerContext context) {
		this.context = context;

		if(!infoActiveRule)	{		    
            LOGGER.debug("JAPI0012: " + "--------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
        }

        isEntityClass = false;
        entityNameClass = "";
        hasIdAnnotation = false;
        mainTree = null;
        
		// Without a semantic model nothing is visited, so both flags stay false and no issue is
		// raised.
		if (context.getSemanticModel() != null) {
			scan(context.getTree());
		}

        // Falls back to the first token when the file declares no named class, so the report still
        // has a tree to attach to.
        if (mainTree == null) {
            mainTree = context.getTree().firstToken();
        }

		if (isEntityClass && !hasIdAnnotation) {
			LOGGER.debug("JAPI0012 : "+  "(REPORT ISSUE) En la entidad '" + entityNameClass + "' no contiene la anotación @Id."); 
			context.reportIssue(this, mainTree, "JAPI0012: En la entidad '" + entityNameClass + "' no contiene la anotación @Id.");
        }
	}


    @Override
	public void visitAnnotation(final AnnotationTree annotationTree) {
        if (annotationTree != null)
		{
			// Taking the last token drops any qualifier, so a.b.Entity and Entity both yield
			// Entity.
			String annotationLastToken = annotationTree.annotationType().lastToken().text();

            if ("Entity".equals(annotationLastToken)) 
            {
                isEntityClass = true;
            }

			if ("Id".equals(annotationLastToken) || "EmbeddedId".equals(annotationLastToken)) 
            {
                hasIdAnnotation = true;
            }
		}
		super.visitAnnotation(annotationTree);
    }
    


	@Override
	public void visitVariable(final VariableTree tree) {

		// Annotation names come from the semantic symbols, so they are simple names however the
		// annotation is written in the source.
		List<SymbolMetadata.AnnotationInstance> anotaciones = tree.symbol().metadata().annotations();
        List<String> anotaciones_string = new ArrayList<String>();
		anotaciones_string.clear();
		for(SymbolMetadata.AnnotationInstance anotacion : anotaciones){         //Comprueba todas las anotaciones 
			String nombre=anotacion.symbol().name();                            //Pasa todas las anotaciones a strings
			anotaciones_string.add(nombre);
		}

        // Example: @Id @SequenceGenerator String codigo is flagged, while @Id @SequenceGenerator
        // Long id and @EmbeddedId Integer pk are not. @Id without @SequenceGenerator is never
        // type-checked here. The type test looks for Long or Integer inside the first token of the
        // declared type.
        if ((anotaciones_string.contains("EmbeddedId") || (anotaciones_string.contains("Id") && anotaciones_string.contains("SequenceGenerator")
			&& !anotaciones_string.contains("ManyToMany") )) && (!tree.type().firstToken().text().contains("Long") && !tree.type().firstToken().text().contains("Integer"))){
            
			LOGGER.debug("JAPI0012: " + "(REPORT ISSUE) La variable identificadora '"+tree.simpleName().name()+"' de la entidad no es de tipo Integer.");
			context.reportIssue(this, tree, "JAPI0012: " + " La variable identificadora '"+tree.simpleName().name()+"' de la entidad no es de tipo Integer.");
		}

		super.visitVariable(tree);
	}

	@Override
	public void visitClass(final ClassTree classTree) { 
		if(classTree!=null && classTree.simpleName() != null ){
			// Anonymous classes have no simple name and leave mainTree and entityNameClass
			// unchanged.
			mainTree = classTree;
            entityNameClass = classTree.simpleName().name();
		}
		super.visitClass(classTree);
	}
}
