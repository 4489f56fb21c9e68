/*
 * Fixture for SJ710: the constructor form of AppInitializerModule is accepted, while an empty
 * AtlasWebContextInit subclass and a class extending it are both expected issues.
 */
package org.madrid.init;

class AppInitializerModule extends AtlasWebContextInit {
  public AppInitializerModule() {
    super(ApplicationContextModule.class);
    super.modo = "web";
  }
}

class WebBase extends AtlasWebContextInit { } // Noncompliant

class WebInit extends WebBase { } // Noncompliant
