/*
 * Base class for the XML checks. The sensor hands each parsed file to scan, which runs the
 * subclass's scanFile only when the rule is active and the file path does not contain "/target/".
 * loadRuleKey must run before scan, because the active-rule lookup uses the key read from the
 * subclass's @Rule annotation.
 */
package es.jaltanix.madriddigital.sonar.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.utils.AnnotationUtils;
import org.w3c.dom.Document;

public abstract class XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlRule.class);

    protected String ruleKey;

    public void scan(SensorContext context, InputFile inputFile, Document document){
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-xml", ruleKey));
        if(activeRule != null && !inputFile.file().getPath().contains("/target/")){
            scanFile(context, inputFile, document);
        }
    }

    public abstract void scanFile(SensorContext context, InputFile inputFile, Document document);

    public void loadRuleKey(){
        org.sonar.check.Rule ruleAnnotation;
        ruleAnnotation = AnnotationUtils.getAnnotation(this, org.sonar.check.Rule.class);
        ruleKey = ruleAnnotation.key();
    }

    public String getRuleKey() {
        return ruleKey;
    }
}
