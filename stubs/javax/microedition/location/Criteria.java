/*
 * Stand-in for the JSR-179 Location API (device stand-in, not the real API): only what GpsSource
 * calls. Criteria are accepted and place no restriction on the one stand-in provider.
 */
package javax.microedition.location;

public class Criteria {
}
