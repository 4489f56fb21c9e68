/*
 * Test input: only the log4j Logger import is expected to raise an issue.
 */
import org.apache.log4j.Logger; // Noncompliant
import java.util.List;

class Users { }
