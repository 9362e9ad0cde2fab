/*
 * Holds a fixed table of reference boards, grouped by lab, and answers lookups by board MBID. The
 * static initializer builds one Lab record per lab. It stores each record under the lab's sync
 * MBID and, when the lab has one, its ref PMT MBID, so a query by either board returns that lab's
 * values. It then derives the allSyncBoards and allRefPMTBoards sets from the map. The is* methods
 * test membership in those sets. The getters read the Lab record: the long-returning ones throw
 * Error for an unknown MBID, and the Double-returning ones return null. Each primitive-long
 * overload boxes its argument and delegates to the Long version.
 */
package icecube.display;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ReferenceBoards
{
    /** 
     * Map MBID -> Lab object describing all the reference boards at this lab.
     */
    private static Map LabMap = new HashMap();

    /**
     * One lab's reference constants. A refPMTMBID of 0 marks a lab with no ref PMT board, and the
     * two fractions are given as counts over 80000.
     */
    private static class Lab {
       long syncMBID;
       String syncDomID;
       String syncNickname;
       long laserSyncTimeOffset;
       long ledSyncTimeOffset;
       long refPMTMBID;
       String refPMTDomID;
       String refPMTNickname;
       long refPMTTimeOffset;
       double refPMTTailFrac15ns;
       double laserAfterglowFrac15ns;
    }


    /**
     * List of MBIDs of all Sync DOMs regardless of lab.
     */
    static Collection allSyncBoards;

    /**
     * List of MBIDs of all Ref PMT DOMs regardless of lab.
     */
    static Collection allRefPMTBoards;


    /**
     * Initialize reference board information and fill
     * MBID -> Lab map and all*Boards lists.
     */
    static {
        // Each block below fills one Lab and keys it under each board MBID it has. Those keys are
        // why the set-building loop can reach a lab twice.
        Lab ranLab = new Lab();
	ranLab.syncMBID = 154788303859051L;
	ranLab.syncNickname = "RanDOM";
	ranLab.syncDomID = "DFLREF01";
	ranLab.refPMTMBID = 106363038584106L;
	ranLab.refPMTNickname = "WisDOM";
	ranLab.refPMTDomID = "DFLREF02";
	ranLab.laserSyncTimeOffset = 1720L;
	ranLab.ledSyncTimeOffset = 1230L;
	ranLab.refPMTTimeOffset = 150L;
	// Kept as a ratio: 600/80000 evaluates to 0.0075.
	ranLab.refPMTTailFrac15ns = (600. / 80000.);
	ranLab.laserAfterglowFrac15ns = (2400. / 80000.);
	LabMap.put(new Long(ranLab.syncMBID), ranLab);
	LabMap.put(new Long(ranLab.refPMTMBID), ranLab);

	Lab selLab = new Lab();
	selLab.syncMBID = 84359314000226L;
	selLab.syncNickname = "SelDOM";
	selLab.syncDomID = "TSLREF01";
	selLab.refPMTMBID = 128633918118309L;
	selLab.refPMTNickname = "KingDOM";
	selLab.refPMTDomID = "TSLREF02";
	selLab.laserSyncTimeOffset = 3765L;
	selLab.ledSyncTimeOffset = 1450L;
	selLab.refPMTTimeOffset = 0L;
	selLab.refPMTTailFrac15ns = (1200./80000.);
	selLab.laserAfterglowFrac15ns = (2400./80000.);
	LabMap.put(new Long(selLab.syncMBID), selLab);
	LabMap.put(new Long(selLab.refPMTMBID), selLab);

        Lab boreLab = new Lab();
	boreLab.syncMBID = 172644618205432L;
	boreLab.syncNickname = "BoreDOM";
	boreLab.syncDomID = "DSYREF01";
	boreLab.refPMTMBID = 270769515586265L;
	boreLab.refPMTNickname = "FiefDOM";
	boreLab.refPMTDomID = "DSYREF02";
	boreLab.laserSyncTimeOffset = 2150L;
	boreLab.ledSyncTimeOffset = 2150L;
	boreLab.refPMTTimeOffset = 0L;
	boreLab.refPMTTailFrac15ns = (1200./80000.);
	boreLab.laserAfterglowFrac15ns = (3200./80000.);
	LabMap.put(new Long(boreLab.syncMBID), boreLab);
	LabMap.put(new Long(boreLab.refPMTMBID), boreLab);

	Lab sptsLab = new Lab();
	sptsLab.syncMBID = 79916708154870L;
	sptsLab.syncNickname = "SPTSSyncDOM";
	sptsLab.syncDomID = "SPTSREF01";
	// With the MBID at 0, this lab gets only its sync key, and the loop below skips it when
	// filling allRefPMTBoards.
	sptsLab.refPMTMBID = 0;                     // No Ref PMT
	sptsLab.refPMTNickname = "";              
	sptsLab.refPMTDomID = "";
	sptsLab.laserSyncTimeOffset = 0L;
	sptsLab.ledSyncTimeOffset = 1800L;
	sptsLab.refPMTTimeOffset = 0L;
	sptsLab.refPMTTailFrac15ns = 0.0;
	sptsLab.laserAfterglowFrac15ns = 0.0;
	LabMap.put(new Long(sptsLab.syncMBID), sptsLab);

        Lab starLab = new Lab();
	starLab.syncMBID = 145195620545013L;
	starLab.syncNickname = "StarDOM";
	starLab.syncDomID = "DFLRef04";
	starLab.refPMTMBID = 0;                     // No Ref PMT
	starLab.refPMTNickname = "";              
	starLab.refPMTDomID = "";
	starLab.laserSyncTimeOffset = 0L;
	starLab.ledSyncTimeOffset = 1800L;
	starLab.refPMTTimeOffset = 0L;
	starLab.refPMTTailFrac15ns = 0.0;
	starLab.laserAfterglowFrac15ns = 0.0;
	LabMap.put(new Long(starLab.syncMBID), starLab);

        // This lab follows the same pattern as the first, with both boards as keys.
        Lab domLab = new Lab();
	domLab.syncMBID = 142002236549517L;
	domLab.syncNickname = "DomDOM";
	domLab.syncDomID = "DFLREF05";
	domLab.refPMTMBID = 30858276583282L;
	domLab.refPMTNickname = "ConDOM";
	domLab.refPMTDomID = "DFLREF06";
	domLab.laserSyncTimeOffset = 1950L;
	domLab.ledSyncTimeOffset = 1080L;
	domLab.refPMTTimeOffset = 777L;
	domLab.refPMTTailFrac15ns = (600./80000.);
	domLab.laserAfterglowFrac15ns = (6000./80000.);
	LabMap.put(new Long(domLab.syncMBID), domLab);
	LabMap.put(new Long(domLab.refPMTMBID), domLab);

        Lab cryLab = new Lab();
	cryLab.syncMBID = 164134383388879L;
	cryLab.syncNickname = "CryDOM";
	cryLab.syncDomID = "DFLSYN01";
	cryLab.refPMTMBID = 29152046576619L;
	cryLab.refPMTNickname = "SurfDOM";
	cryLab.refPMTDomID = "DFLREF07";
	cryLab.laserSyncTimeOffset = 1950L;
	cryLab.ledSyncTimeOffset = 1080L;
	cryLab.refPMTTimeOffset = 730L;
	cryLab.refPMTTailFrac15ns = (1120./80000.);
	cryLab.laserAfterglowFrac15ns = (320./80000.);
	LabMap.put(new Long(cryLab.syncMBID), cryLab);
	LabMap.put(new Long(cryLab.refPMTMBID), cryLab);

	// make List of all Sync and RefPMT boards
	allSyncBoards   = new HashSet();
	allRefPMTBoards = new HashSet();
	// Labs with two keys are visited twice, and the HashSets drop the repeats. With the data
	// above, allSyncBoards gets 7 members and allRefPMTBoards gets 5.
	Iterator it = LabMap.keySet().iterator();
	while (it.hasNext()) {
	    Lab boardLab = (Lab )LabMap.get(it.next());
	    if (boardLab.syncMBID != 0) {
		allSyncBoards.add(new Long(boardLab.syncMBID));
	    }
	    if (boardLab.refPMTMBID != 0) {
		allRefPMTBoards.add(new Long(boardLab.refPMTMBID));
	    }
	}
    }

    // Look for MBIDs among known sync or ref pmt boards
    public static boolean isSyncBoard(long mbid)
    {
	// Long compares by value, so a fresh boxed key finds an entry stored from a different Long
	// object.
	return allSyncBoards.contains(new Long(mbid));
    }
    public static boolean isSyncBoard(Long mbid)
    {
	return allSyncBoards.contains(mbid);
    }
    public static boolean isRefPMTBoard(long mbid)
    {
	return allRefPMTBoards.contains(new Long(mbid));
    }
    public static boolean isRefPMTBoard(Long mbid)
    {
	return allRefPMTBoards.contains(mbid);
    }
    /**
     * True when the MBID is in either set, that is, when it is a key of LabMap.
     */
    public static boolean isKnown(long mbid)
    {
        Long mbidLong = new Long(mbid);
	if (allSyncBoards.contains(mbidLong))   return true;
	if (allRefPMTBoards.contains(mbidLong)) return true;
	return false;
    }
    public static boolean isKnown(Long mbid)
    {
	if (allSyncBoards.contains(mbid))   return true;
	if (allRefPMTBoards.contains(mbid)) return true;
	return false;
    }

    public static long getLaserSyncTimeOffset(long mbid)
    {
    	return getLaserSyncTimeOffset(new Long(mbid));
    }

    public static long getLaserSyncTimeOffset(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	// Error is not a subclass of Exception, so a caller's catch (Exception) block will not catch
	// this.
	if (lab == null) { throw new Error("\nUnknown reference board.\n"); }
	return lab.laserSyncTimeOffset;
    }

    public static long getLEDSyncTimeOffset(long mbid)
    {
    	return getLEDSyncTimeOffset(new Long(mbid));
    }

    public static long getLEDSyncTimeOffset(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	if (lab == null) { throw new Error("\nUnknown reference board.\n"); }
	return lab.ledSyncTimeOffset;
    }

    public static long getRefPMTTimeOffset(long mbid)
    {
    	return getRefPMTTimeOffset(new Long(mbid));
    }

    public static long getRefPMTTimeOffset(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	if (lab == null) { throw new Error("\nUnknown reference board.\n"); }
	return lab.refPMTTimeOffset;
    }

    public static long getRefPMTMBID(long mbid)
    {
    	return getRefPMTMBID(new Long(mbid));
    }

    /**
     * Given a sync MBID, this returns the paired ref PMT MBID, or 0 for a lab without one. Given a
     * ref PMT MBID, it returns that same value.
     */
    public static long getRefPMTMBID(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	if (lab == null) { throw new Error("\nUnknown reference board.\n"); }
	return lab.refPMTMBID;
    }

    /**
     * Returns null for an unknown MBID instead of throwing, and has no primitive-long overload.
     */
    public static Double getRefPMTTailFrac15ns(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	if (lab == null) return null;
	return new Double(lab.refPMTTailFrac15ns);
    }

    /**
     * Same lookup as getRefPMTTailFrac15ns. Labs with no ref PMT give 0.0 here.
     */
    public static Double getLaserAfterglowFrac15ns(Long mbid)
    {
        Lab lab = (Lab )LabMap.get(mbid);
	if (lab == null) return null;
	return new Double(lab.laserAfterglowFrac15ns);
    }

}
