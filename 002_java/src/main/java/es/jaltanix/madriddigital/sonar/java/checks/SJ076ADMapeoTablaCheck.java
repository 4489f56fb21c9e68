/*
 * Reports named types declared in a package with a "domain" segment when they lack the expected
 * mapping annotation. scanFile resets the package flag and starts the walk, and visitPackage sets
 * the flag when the package name matches. visitClass then checks each named type's own annotations
 * by the last token of their type, requiring @Embeddable for names ending in "id" and @Table for
 * all others.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * <i>Regla para comprobar que las clases de dominio tienen la anotacion de @table
 * (o @Embeddable si el nombre de la clase termina en Id)</i>
 *
 */
@Rule(key = "SJ076", name = "Mapeo de tablas en las clases de dominio",
        description = "Las clases de dominio deben tener la anotación @Table (o @Embeddable si el nombre de la clase termina en Id).")
public class SJ076ADMapeoTablaCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = //
            LoggerFactory.getLogger(SJ076ADMapeoTablaCheck.class);

    /**
     * Same shape as the other package patterns: "org.app.domain" and "org.app.domain.model" match,
     * while "domain" alone and "org.app.subdomain" do not.
     */
    private static final String DOMAIN_PACKAGE_PATTERN = "((.+)\\.)+domain(\\.(.)+)*";

    private Pattern domainPackagePattern;

    /**
     * Set by visitPackage and cleared only in scanFile, so it applies to every type in the file,
     * nested ones included.
     */
    private boolean domainPackage;

    protected JavaFileScannerContext context;


    @Override
    public void scanFile(final JavaFileScannerContext context) {
        domainPackage = false;
        if (domainPackagePattern == null) {
            // Compiled on first use and kept for later files.
            domainPackagePattern = Pattern.compile(DOMAIN_PACKAGE_PATTERN, Pattern.DOTALL);
        }
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("SJ076: packageName: {}", packageName);

            if (domainPackagePattern.matcher(packageName).matches()) {
                LOGGER.debug("SJ076: package is domain");
                domainPackage = true;
            }

            super.visitPackage(packageDeclarationTree);
        }
    }

    @Override
    public void visitClass(final ClassTree classTree) {

        // Anonymous classes have no simple name and are not checked.
        if (classTree.simpleName() != null) {
            String className = classTree.simpleName().name();
            LOGGER.debug("SJ076: className: {}", className);

            if (domainPackage) {
                LOGGER.debug("SJ076: Class is in domain package");
                boolean tableAnnotation=false;
            	boolean embeddableAnnotation=false;
            	boolean endsWithId=false;
            	//Si la clase termina en id se exige @Embeddable en lugar de @Table
            	if(className.toLowerCase().endsWith("id") && !className.toLowerCase().endsWith("madrid")){
            		LOGGER.debug("SJ076: className : activamos endsWithId");
            		endsWithId=true;
            	}else {
            		endsWithId = false;
            	}
            	
                // Only annotations written on the type itself are read, matched by last token, so
                // both @Table and a qualified @x.Table count.
                for (AnnotationTree annotationTree : classTree.modifiers().annotations()) {
                	String annotationLastToken=annotationTree.annotationType().lastToken().text();
                    LOGGER.debug("SJ076: Class annotation found: @{}", annotationLastToken);
                    if("Table".equals(annotationLastToken)) {
                    	tableAnnotation=true;                
                    }else if("Embeddable".equals(annotationLastToken)) {
                    	embeddableAnnotation=true;
                    }
                    
                }
               
                // Only the annotation required by the name's branch matters. For example,
                // "Customer" carrying only @Embeddable is still reported for missing @Table.
                if(!endsWithId) {
                	 if (!tableAnnotation){
                		 LOGGER.debug("SJ076: Domain Class but no @Table annotation found!");
                		context.reportIssue(this, classTree.simpleName(), "SJ076: La clase de dominio no está correctamente anotada con @Table");
                	 }
                }else {
                	if(!embeddableAnnotation) {
                		LOGGER.debug("SJ076: Domain Class ends with Id but no @Embeddable annotation found!");
                		context.reportIssue(this, classTree.simpleName(), "SJ076: La clase de dominio no está correctamente anotada con @Embeddable");
                	}
                }
               
            }
        }
        // Runs for every type, so nested named types in a domain package are checked too.
        super.visitClass(classTree);
    }
}
