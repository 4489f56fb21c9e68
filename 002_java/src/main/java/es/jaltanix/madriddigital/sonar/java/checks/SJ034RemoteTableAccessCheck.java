/*
 * Reports string literals that use FROM, UPDATE or INSERT INTO on a table name written with an '@'
 * suffix. For each keyword found in a literal, the word after it is captured, and the literal is
 * flagged if that word followed by '@' appears anywhere in it. A single literal can therefore be
 * reported up to three times.
 */
package es.jaltanix.madriddigital.sonar.java.checks;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;
import org.sonar.plugins.java.api.tree.LiteralTree;

public class SJ034RemoteTableAccessCheck extends BaseTreeVisitor implements JavaFileScanner {

	public static final String ISSUE_MESSAGE = "SJ034: Se debe acceder a una tabla remota mediante su sinónimo remoto.";

	protected static final String RULE_KEY = "SJ034";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ034RemoteTableAccessCheck.class);

	private static final List<String> SQL_WORDS = Arrays.asList("FROM", "UPDATE", "INSERT INTO");

	protected JavaFileScannerContext context;

	public static boolean hasNextWordAtCharacter(String text, String word) {
		boolean result = false;

		// Pattern and text are both lower-cased, which makes the match case-insensitive, and only
		// the first occurrence of the keyword is examined. Example: "select * from tabla@enlace"
		// captures "tabla" and finds "tabla@", giving true.
		Pattern pattern = Pattern.compile(word.toLowerCase() + "\\W+(\\w+)");
        Matcher matcher = pattern.matcher(text.toLowerCase());
        if (matcher.find() && text.toLowerCase().contains(matcher.group(1) + "@")) {
        	result = true;
        }
		return result;
	}

	@Override
	public void scanFile(JavaFileScannerContext context) {
		this.context = context;
		scan(context.getTree());
	}

	@Override
	public void visitLiteral(LiteralTree tree) {
		if (tree != null) {
			String value = tree.value();
			for (String sqlStatement : SQL_WORDS) {
				if (StringUtils.containsIgnoreCase(value, sqlStatement)
						&& hasNextWordAtCharacter(value, sqlStatement)) {
					LOGGER.debug("{} : @ character found in next word, reporting issue...", RULE_KEY);
					this.context.reportIssue(this, tree, ISSUE_MESSAGE);
				}
			}
			super.visitLiteral(tree);
		}
	}

}
