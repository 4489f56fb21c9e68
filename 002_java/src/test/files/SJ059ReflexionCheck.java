/*
 * Test input: only the java.lang.reflect import is expected to raise an issue.
 */
import java.lang.reflect.Method; // Noncompliant
import java.util.List;

class Reflection { }
