/*
 * Checks under Robolectric that the generated R ids reach the app's resources: the project-name
 * string and the application label both read Klavier, and both theme ids name styles.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

  @Test
  public void idsNameTheAppsResources() {
    Context app = RuntimeEnvironment.getApplication();
    assertEquals("Klavier", app.getString(R.string.godot_project_name_string));
    assertEquals("Klavier", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
    // getResourceName returns package:type/name, so these checks also pin both styles to the
    // com.syvora.game package.
    assertEquals("com.syvora.game:style/GodotAppMainTheme",
        app.getResources().getResourceName(R.style.GodotAppMainTheme));
    assertEquals("com.syvora.game:style/GodotAppSplashTheme",
        app.getResources().getResourceName(R.style.GodotAppSplashTheme));
  }
}
