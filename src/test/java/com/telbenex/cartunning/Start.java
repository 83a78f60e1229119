/*
 * A single test serves as the program's entry point: it resolves the launcher intent, loads the
 * named activity class by reflection and runs it through setup. It then prints the launched
 * component and every Unity log message to standard output.
 */
package com.telbenex.cartunning;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the activity that the manifest's launcher intent names is launched in
 * Robolectric, the Android host here, and what reached the Unity player is printed.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws ClassNotFoundException {
        Intent intent = Host.launchIntent();
        System.out.println("Launching " + intent.getComponent().flattenToShortString());
        // Class.forName throws if the named class is not on the test classpath, and asSubclass
        // throws if that class is not an Activity.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        for (String message : Host.unityLog()) {
            System.out.println("Unity: " + message);
        }
    }
}
