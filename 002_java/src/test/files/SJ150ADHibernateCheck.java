/*
 * Fixture for SJ150: importing the Hibernate Formula annotation is the expected issue, and
 * importing Cascade is not.
 */
package org.madrid.app.domain;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula; // Noncompliant

class User { }
