/*
 * ShortList for Δt values, with scale factor 0.1 and a sync MBID.
 */
package icecube.display;

class DeltaTList extends ShortList {

    public Long syncMBID;

    public DeltaTList(String title, RunSet.RunSpecifier runSpecifier) {
        super(title, runSpecifier);
        scaleFactor = 0.1;
    }
}
