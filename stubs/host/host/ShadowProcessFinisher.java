/*
 * Host stand-in: after a crash ACRA kills the app's process; here the process is the whole JVM, so
 * the kill is printed and the JVM lives on.
 */
package host;

import org.acra.util.ProcessFinisher;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProcessFinisher.class)
public class ShadowProcessFinisher {
    @Implementation
    protected void killProcessAndExit() {
        System.out.println("android: the app's process is killed");
    }
}
