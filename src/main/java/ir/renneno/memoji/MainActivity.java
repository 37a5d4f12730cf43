/*
 * An activity that adds nothing to the navigation library's SplashActivity, so all of its
 * behaviour is inherited.
 */
package ir.renneno.memoji;

import com.reactnativenavigation.controllers.SplashActivity;

public class MainActivity extends SplashActivity {

}
