/*
 * Fixture for SJ715: the constructor form of AppInitializerModule is accepted, while an empty
 * AtlasWsContextInit subclass and a class extending it are both expected issues.
 */
package org.madrid.init;

class AppInitializerModule extends AtlasWsContextInit {
  public AppInitializerModule() {
    super(ApplicationContextModule.class);
    super.modo = "ws";
  }
}

class WsBase extends AtlasWsContextInit { } // Noncompliant

class WsInit extends WsBase { } // Noncompliant
