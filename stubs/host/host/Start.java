/*
 * The start: runs the app in Robolectric as Android would (MainApplication from the manifest,
 * MainActivity launched and resumed), prints what React Native holds, then carries out the steps
 * given as arguments, in order (see README).
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("host.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        System.out.println("native modules: " + host.bridge.modules.keySet());
        System.out.println("view managers: " + host.bridge.viewManagers.keySet());
        for (String step : System.getProperty("host.steps").split("\n")) {
            if (!step.trim().isEmpty()) {
                host.step(step.trim());
            }
        }
    }
}
