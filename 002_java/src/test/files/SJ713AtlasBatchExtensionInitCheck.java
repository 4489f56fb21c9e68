/*
 * Fixture for SJ713: an empty AtlasBatchInit subclass and a class extending it are both expected
 * issues.
 */
package org.madrid.init;

class BatchBase extends AtlasBatchInit { } // Noncompliant

class BatchInit extends BatchBase { } // Noncompliant
