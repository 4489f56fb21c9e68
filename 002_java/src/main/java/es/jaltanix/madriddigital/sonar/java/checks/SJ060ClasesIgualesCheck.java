/*
 * Reports a class whose simple name was already seen in any earlier file or class this instance
 * visited. The map keeps the first fully qualified name recorded for each simple name and is never
 * cleared. Every later class with that name is reported, and the message quotes the first one.
 * Classes whose full name contains '$', or ends with the simple name followed by ';', are neither
 * checked nor stored.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.IssuableSubscriptionVisitor;
import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.tree.ClassTree;
import org.sonar.plugins.java.api.tree.Tree;

public class SJ060ClasesIgualesCheck extends IssuableSubscriptionVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ060ClasesIgualesCheck.class);

	private Map<String, String> classNamesList = new HashMap<String,String>();
	
	@Override
	public List<Tree.Kind> nodesToVisit() {
		return Collections.singletonList(Tree.Kind.CLASS);
	}

	@Override
	public void visitNode(Tree tree) {
		ClassTree classTree = (ClassTree) tree;
		Symbol.TypeSymbol symbol = classTree.symbol();
		String className = symbol.name();
		final String fullClassName = symbol.type().fullyQualifiedName();
		
		if (fullClassName.contains("$")){
			//For inner classes skip check
			return;
		}
		
		if ((fullClassName.endsWith(className+";"))){
			//Full names ending in the class name followed by ';' are skipped and not stored
			return;
		}
		if (classNamesList.containsKey(className)){
			//Already found a class with the same name: reports the duplicated class name
			final String duplicatedClassFullName = classNamesList.get(className);
			LOGGER.debug("SJ060: class {} is duplicated by {}! Issue found!",fullClassName , duplicatedClassFullName);
			reportIssue(classTree.simpleName(), "SJ060: No pueden existir dos clases con el mismo nombre. Detectadas "+fullClassName +" y "+duplicatedClassFullName);
		} else if (!className.isEmpty()){
			this.classNamesList.put(className,fullClassName);
		}
		
		
	}

	
}
