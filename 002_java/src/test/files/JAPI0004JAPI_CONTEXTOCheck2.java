/*
 * Test input in an org.madrid.japi.web package, with no expected issue at all.
 */
package org.madrid.japi.web;

import javax.servlet.ServletContextListener;

class CoreFilter implements Filter { }
