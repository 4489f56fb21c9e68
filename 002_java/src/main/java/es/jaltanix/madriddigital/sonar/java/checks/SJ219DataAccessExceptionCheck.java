/*
 * Reports each type named DataAccessException in a catch clause, unless the catch sits inside a
 * class whose name ends in DAOImpl or DaoImpl. visitClass keeps the flag on a stack-like save and
 * restore around each class. visitCatch splits multi-catch unions so every alternative is checked.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.check.Rule;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.CatchTree;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.TypeTree;
import org.sonar.plugins.java.api.tree.UnionTypeTree;

/**
 * [SJ219] La excepción DataAccessException solo se captura en las clases DAO (DAOImpl), donde
 * SJ148 espera que se trate.
 */
@Rule(key = "SJ219", name = "DataAccessException solo se captura en los DAO",
        description = "La excepción DataAccessException solo debe capturarse en las clases DAO (clases terminadas en DAOImpl o DaoImpl).")
public class SJ219DataAccessExceptionCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ219DataAccessExceptionCheck.class);

    protected static final String RULE_KEY = "SJ219";

    protected JavaFileScannerContext context;

    /**
     * True inside a class named *DAOImpl or *DaoImpl, nested classes included.
     */
    private boolean daoClass;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        // Reset per file so a flag left by a previous file cannot carry over.
        daoClass = false;
        this.context = context;
        scan(context.getTree());
    }

    @Override
    public void visitClass(ClassTree tree) {
        // The outer value is saved and restored after the body, so a non-DAO class after a nested
        // DAO class is again checked.
        boolean enclosingDaoClass = daoClass;
        // An anonymous class has a null simple name and simply inherits the enclosing flag; for
        // example, UserDAOImpl$Inner stays true.
        daoClass = enclosingDaoClass || (tree.simpleName() != null && tree.simpleName().name().matches(".*(DAOImpl|DaoImpl)"));
        super.visitClass(tree);
        daoClass = enclosingDaoClass;
    }

    @Override
    public void visitCatch(CatchTree tree) {
        TypeTree type = tree.parameter().type();
        // For catch (IOException | DataAccessException e), both alternatives are checked and only
        // the second is reported.
        List<TypeTree> types = type.is(Tree.Kind.UNION_TYPE) ? ((UnionTypeTree) type).typeAlternatives() : Collections.singletonList(type);
        for (TypeTree exceptionType : types) {
            // Matched by last token, so a qualified org...DataAccessException counts too;
            // subclasses under other names do not.
            if (!daoClass && "DataAccessException".equals(exceptionType.lastToken().text())) {
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Se captura DataAccessException fuera de un DAO");
                context.reportIssue(this, exceptionType, RULE_KEY + ": La excepción DataAccessException solo debe capturarse en las clases DAO.");
            }
        }
        // Continuing into the catch body reaches catches nested inside it.
        super.visitCatch(tree);
    }
}
