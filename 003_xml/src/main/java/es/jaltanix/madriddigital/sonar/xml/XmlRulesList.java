/*
 * Gathers the rule classes the sensor runs and turns them into ready instances. getChecks joins
 * the source and test lists into one immutable list. getXmlRules creates each class through its
 * no-argument constructor, loads its key from the @Rule annotation and returns the instances in
 * list order. Only JAPI0001 and SJ1010 are listed here, so the other check classes in the package
 * run only if they are added to getJavaChecks.
 */
package es.jaltanix.madriddigital.sonar.xml;

import com.google.common.collect.ImmutableList;

import es.jaltanix.madriddigital.sonar.xml.checks.JAPI0001JAPI_DEPENDENCIAS;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ1010SpringNoXmlCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaCheck;

public final class XmlRulesList {
    private static final Logger LOGGER = LoggerFactory.getLogger(XmlRulesList.class);

    private XmlRulesList() {
    }

    public static List<Class> getChecks() {
        return ImmutableList.<Class>builder()
                .addAll(getJavaChecks())
                .addAll(getJavaTestChecks())
                .build();
    }

    /**
     * These rules are applicable for source code.
     *
     * @return list of classes for rules applicable for source code
     */
    public static List<Class> getJavaChecks() {
        return Arrays.asList(
                SJ1010SpringNoXmlCheck.class,
                JAPI0001JAPI_DEPENDENCIAS.class
        );
    }

    /**
     * These rules are applicable for test code.
     *
     * @return list of classes for rules applicable for test code
     */
    @SuppressWarnings("rawtypes")
	public static List<Class<? extends JavaCheck>> getJavaTestChecks() {
        // This list is empty, so getChecks returns just the two source checks.
        return Arrays.asList();
    }

    public static List<XmlRule> getXmlRules() {
        List<Class> ruleClassList = getChecks();
        List<XmlRule> xmlRulesList = new ArrayList<>();
        for (Class ruleClass : ruleClassList) {
            try {
                // Every listed class must extend XmlRule and have an accessible no-argument
                // constructor. A class that cannot be instantiated is logged and skipped. A class
                // of another type fails the cast with a ClassCastException, which this catch does
                // not handle.
                XmlRule xmlRule = (XmlRule) ruleClass.newInstance();
                xmlRule.loadRuleKey();
                xmlRulesList.add(xmlRule);
                LOGGER.debug("MadridDigital XML Sensor: rule {} loaded", xmlRule.getRuleKey());
            } catch (InstantiationException | IllegalAccessException e) {
                LOGGER.error("MadridDigital XML Sensor: unable to load XML rule", e);
            }

        }

        return xmlRulesList;
    }
}
