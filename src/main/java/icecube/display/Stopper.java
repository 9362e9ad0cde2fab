/*
 * Exposes one abort flag for long-running code to poll.
 */
package icecube.display;

interface Stopper {

    public boolean getAbortFlag();
}
