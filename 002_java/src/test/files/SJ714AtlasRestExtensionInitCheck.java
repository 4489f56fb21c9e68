/*
 * Fixture for SJ714: the constructor form of AppInitializerModule is accepted, while an empty
 * AtlasRestContextInit subclass and a class extending it are both expected issues.
 */
package org.madrid.init;

class AppInitializerModule extends AtlasRestContextInit {
  public AppInitializerModule() {
    super(ApplicationContextModule.class);
    super.modo = "rest";
  }
}

class RestBase extends AtlasRestContextInit { } // Noncompliant

class RestInit extends RestBase { } // Noncompliant
