package com.syvora.game;

/**
 * Ressourcen-IDs der App.
 */
public final class R {

  private R() {}

  public static final class string {
    private string() {}

    /** App-Name. */
    public static int godot_project_name_string = 0x7f0c0008;
  }

  public static final class style {
    private style() {}

    /** Haupt-Theme. */
    public static int GodotAppMainTheme = 0x7f0d0007;

    /** Splash-Theme. */
    public static int GodotAppSplashTheme = 0x7f0d0008;
  }
}
