/*
 * AppStart and AppTestCase call reset after every test, undoing GrillApplication's Parse setup.
 */
package com.parse;

/** Lets the next test's Application initialise Parse again (Parse allows one initialisation). */
public class ParseTestReset {
    public static void reset() {
        ParseUser.disableAutomaticUser();
        Parse.destroy();
    }
}
