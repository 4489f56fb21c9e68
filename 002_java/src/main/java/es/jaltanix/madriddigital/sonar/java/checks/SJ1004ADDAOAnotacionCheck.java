/*
 * In packages with a "dao" segment, requires @Repository on classes named like XDAOImpl and
 * forbids it on interfaces named like XDAO. scanFile resets the package flag, and visitPackage
 * sets it from the package name. When the flag is set, visitClass classifies each named type and
 * asks RepositoryAnnotationMethod whether any annotation on it ends with the token Repository.
 * Because visitClass calls super.visitClass only inside its guard, nested types are walked only in
 * DAO packages.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.java.model.PackageUtils;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.PackageDeclarationTree;

/**
 * <i>Regla que comprueba que las clases DAOImpl incluyen la anotacion @repository y las interfaces DAO no</i>
 *
 */
public class SJ1004ADDAOAnotacionCheck extends BaseTreeVisitor implements JavaFileScanner {
  protected static final String RULE_KEY = "SJ1004";

    private static final Logger LOGGER = //
            LoggerFactory.getLogger(SJ1004ADDAOAnotacionCheck.class);

    /**
     * As with the other package patterns, "org.app.dao" and "org.app.dao.impl" match, while "dao"
     * alone and "org.app.mydao" do not.
     */
    private static final String DAO_PACKAGE_PATTERN = "((.+)\\.)+dao(\\.(.)+)*";

    /**
     * Case-sensitive: "UserDAO" matches but "UserDao" does not, so interfaces named in the second
     * style are never checked.
     */
    private static final String DAO_INTERFACE_REGEXP="^[A-Z][a-zA-Z0-9]*(DAO)$";
   
    /**
     * Likewise, "UserDAOImpl" matches and "UserDaoImpl" does not.
     */
    private static final String DAO_IMPLEMENTATION_REGEXP="^[A-Z][a-zA-Z0-9]*(DAOImpl)$";
  
    
    private JavaFileScannerContext context;
    private Pattern daoPackagePattern;
    /**
     * Cleared per file in scanFile and set by visitPackage; when it is false, visitClass does
     * nothing at all.
     */
    private boolean daoPackage;
    /**
     * RepositoryAnnotation is shared state. It is reset per file and again by the helper below for
     * each DAO class it looks at.
     */
    private boolean RepositoryAnnotation;
    
    

    @Override
    public void scanFile(final JavaFileScannerContext context) {
    		daoPackage=false;
        	RepositoryAnnotation=false;
        if (daoPackagePattern == null) {
            daoPackagePattern = Pattern.compile(DAO_PACKAGE_PATTERN, Pattern.DOTALL);
        }
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitPackage(final PackageDeclarationTree packageDeclarationTree) {
        if (packageDeclarationTree != null) {
            final String packageName = PackageUtils.packageName(packageDeclarationTree, ".");
            LOGGER.debug("{}: packageName: {}", RULE_KEY, packageName);
            if (daoPackagePattern.matcher(packageName).matches()) {
            		LOGGER.debug("{}: Is dao package", RULE_KEY);
                daoPackage = true;
            }
            super.visitPackage(packageDeclarationTree);
        }
    }
    
    private boolean RepositoryAnnotationMethod(ClassTree tree) {
    	RepositoryAnnotation = false;
    	List<AnnotationTree> annotationTreeList = tree.modifiers().annotations();
    	for(AnnotationTree annotationTree : annotationTreeList) {
    		if (annotationTree.annotationType().lastToken() != null) {
        		String annotationLastToken = annotationTree.annotationType().lastToken().text();
        		LOGGER.debug("SJ1004: annotation in class:  {}", annotationLastToken);
        		if (annotationLastToken.equals("Repository")) {
        			RepositoryAnnotation = true;
        			LOGGER.debug("SJ1004: Repository Annotation found!");
        		}   
        	}
    	}
    	return RepositoryAnnotation;
    }

    @Override
    public void visitClass(final ClassTree tree) {
        if (tree != null && tree.simpleName() != null && daoPackage) {
            String className = tree.simpleName().name();
            boolean isInterface = tree.symbol().isInterface(); 
            
            // Implementaciones DAO, deben incluir @Repository
            if (!isInterface && className.matches(DAO_IMPLEMENTATION_REGEXP) && !className.equals("BaseDAOImpl")) {
            	
            	// BaseDAOImpl is exempt from the @Repository requirement.
            	LOGGER.debug("SJ1004: DAO Implementation Found");
            	RepositoryAnnotation = RepositoryAnnotationMethod(tree);
            	if(!RepositoryAnnotation) {
     			    context.reportIssue(this, tree.simpleName(),
                            "SJ1004 : No se ha declarado la clase con la anotación @Repository");
     		    }else {
     			   LOGGER.debug("SJ1004: OK-> DAO Impl declara la anotación @Repository");
     		    }
            }
            //Interfaces DAO, no incluir @Repository
            if(isInterface && className.matches(DAO_INTERFACE_REGEXP) && !className.equals("BaseDAOImpl")) {
            	// An interface such as "UserDAO" carrying @Repository is reported; a class named
            	// "UserDAO" matches neither branch and is not checked.
            	LOGGER.debug("SJ1004: DAO Interface Found");
            	RepositoryAnnotation=RepositoryAnnotationMethod(tree);
            	if(RepositoryAnnotation) {
                    context.reportIssue(this, tree.simpleName(),
                            "SJ1004 : No se tiene que incluir la anotación @Repository en las interfaces DAO");
                }else {
               	 LOGGER.debug("SJ1004: OK-> La interfaz DAO no incluye la anotación @Repository");
                }
            }  

           
           
            
           
            // Descends into members only for named types in a DAO package, so nested DAOImpl
            // classes there are checked too.
            super.visitClass(tree);
        }
    }

}
