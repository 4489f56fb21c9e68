/*
 * Test input: the HttpSessionListener import and AuthFilter implementing Filter are marked
 * noncompliant.
 */
import javax.servlet.http.HttpSessionListener; // Noncompliant
import java.util.List;

class AuthFilter implements Filter { } // Noncompliant

class Task implements Runnable { }
