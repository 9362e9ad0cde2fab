package icecube.display;

import icecube.daq.db.domprodtest.BasicDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** Encapsulate mapping between DOM identifiers.
 * Associated identifiers can be:
 * <ul>
 * <li>MBID: Main Board ID, a 12-digit hex number written to every board.
 * <li>String form of MBID item.
 * <li> DOM nickname: the most commonly used short identifier,
 *      like "212-x" or "AMANDA-C-2".
 * <li> DOM id: the digital optical module identifier, like "29A".
 * <li> Position: typically, a 5-digit position identifier,
 *      like "20-36" or "DECT 1".
 * </ul>
 * Name translation data is expected to appear as follows when read
 * from a resource or text file:
 *<br>
 * mbid	domID	name	position<br>
 *<br>
 * A separator character may be a tab or a '|' character.
 * Column names in the header are matched case-insensitively.
 * Lines are terminated by '\n' .
 * Some fields may be blank, but every line must have the same number
 * of columns as the header line.  Actual column sequence doesn't matter,
 * the relevant column identifiers are (the case may vary):
 * "mbid", "domID"/"thedomid", "nickname"/"name"/"thename",
 * "position"/"location"/"dor", and optionally "explanation".
 * The item names must appear in the first line of the file.
 * <br>
 * Examples:<br>
 * 484350282078 | 47E | 212-x | 20-36
 * 485A52424E4E	47F	MNEUT-1	20-36 SSW<br>
 */
public class
DOMNames implements Serializable
{
    /** map MBID to domID. */ 
    private HashMap<Long,String> mbidToDomIDMap					= new HashMap<Long,String>();
    /** map MBID to position. */ 
    private HashMap<Long,String> mbidToPositionMap				= new HashMap<Long,String>();
    /** map domID to nickname. */ 
    private HashMap<String,String> domIDToNicknameMap			= new HashMap<String,String>();
    /** map String to domID. */ 
    private HashMap<String,String> stringToDomIDMap				= new HashMap<String,String>();
    /** map String to 5-digit position ID. */ 
    private HashMap<String,String> stringToPositionMap			= new HashMap<String,String>();
    /** map String to mainboard ID. */ 
    private HashMap<String,Long> stringToMBIDMap				= new HashMap<String,Long>();
    /** map nickname to explanation. */ 
    private HashMap<String,String> nameToExplanationMap			= new HashMap<String,String>();
    /** padding character strings, each made up of sequential 0's. */
    static String[] zeroString = new String[12];
    
    /** Generate series of zero-strings for MBID formatting. */
    static {
        // Index i holds a string of i zeros, for i from 0 to 11, so longToString can pad hex text
        // of 1 to 12 digits to exactly 12 characters.
        zeroString[0] = "";
        for(int i=1; i<12; ++i) zeroString[i] = "0" + zeroString[i-1];
    }

    /** Read DOM names from the specified file.
     *@exception IOException if the input file is not readable
     * or doesn't contain valid data.
     */
    public DOMNames(String filename)
    throws IOException
    {
        this(new File(filename));
    }

    /** Read DOM names from the given file.
     * The file must contain a header line in which the column
     * headings for mbid, domID, name and position must appear.
     * The order doesn't matter.
     *@exception IOException if the input file is not readable
     * or doesn't contain valid data.
     */
    public DOMNames(File namesFile)
    throws IOException
    {
        this(new BufferedReader(new FileReader(namesFile)));
    }
    
    /** Read DOM names from the given InputStream.
     * See definition for file format.
     */
    public DOMNames(InputStream in) throws IOException
    {   this(new BufferedReader(new InputStreamReader(in)));
    }
    
    /** Read DOM names from the given BufferedReader.
     * See definition for file format.
     */
    public DOMNames(BufferedReader fBufReader) throws IOException
    {
        // The first line must be the header; an empty source is rejected before any column is
        // looked up.
        String lineBuf = fBufReader.readLine();
        if(lineBuf==null) { fBufReader.close(); throw new IOException("DOM names data file is empty"); }
        // Tab and '|' are interchangeable and may be mixed on one line. Trailing empty tokens are
        // kept, so a line whose last fields are blank has as many tokens as the header.
        String[] lineTokens = lineBuf.split("[\\t|]", -1);
        int nColumns = lineTokens.length;
        // -1 marks a column not found. When a heading repeats, the later column wins because each
        // match overwrites the index.
        int mbidIndex = -1;
        int nicknameIndex = -1;
        int domIDIndex = -1;
        int positionIndex = -1;
        int explanationIndex = -1;
        
        /* Read the column names from the header. */
        for(int i=0; i<nColumns; ++i)
        {   if(lineTokens[i].trim().equalsIgnoreCase("mbid")) mbidIndex=i;
            if(lineTokens[i].trim().equalsIgnoreCase("nickname")) nicknameIndex=i;
            if(lineTokens[i].trim().equalsIgnoreCase("domID")) domIDIndex=i;
            if(lineTokens[i].trim().equalsIgnoreCase("position")) positionIndex=i;
            if(lineTokens[i].trim().equalsIgnoreCase("explanation")) explanationIndex=i;
        }
        
        // Alternate headings are tried only when the primary one is absent, in fixed order:
        // "nickname", then "name", then "thename"; likewise "position", then "location", then
        // "dor".
        if(nicknameIndex<0) {
            // we didn't find 'nickname'
            // try alternate name used in database
            for (int i=0; i<lineTokens.length; i++) {
                if (lineTokens[i].trim().equalsIgnoreCase("name")) {
                    nicknameIndex = i;
                }
            }
        }
        if(nicknameIndex<0) {
            // we still didn't find 'nickname'
            // try alternate name used in database
            for (int i=0; i<lineTokens.length; i++) {
                if (lineTokens[i].trim().equalsIgnoreCase("thename")) {
                    nicknameIndex = i;
                }
            }
        }
        
        if(domIDIndex<0) {
            // we didn't find 'domID'
            // try alternate name used in database
            for (int i=0; i<lineTokens.length; i++) {
                if (lineTokens[i].trim().equalsIgnoreCase("thedomid")) {
                    domIDIndex = i;
                }
            }
        }
        
        if(positionIndex<0) {
            // we didn't find 'position'
            // try alternate name used in database
            for (int i=0; i<lineTokens.length; i++) {
                if (lineTokens[i].trim().equalsIgnoreCase("location")) {
                    positionIndex = i;
                }
            }
        }
        if(positionIndex<0) {
            // we still didn't find 'position'
            // try alternate name used in database
            for (int i=0; i<lineTokens.length; i++) {
                if (lineTokens[i].trim().equalsIgnoreCase("dor")) {
                    positionIndex = i;
                }
            }
        }
        
        // Explanation is the only optional column; without it add receives null for every row.
        if(mbidIndex<0 || nicknameIndex<0 || domIDIndex<0 || positionIndex<0)
        {   fBufReader.close();
            throw new IOException("Header line is missing required item(s)."
                + "\n" + lineBuf);
        }
        
        /* Read the rest of the file as data lines.
         * Only the columns we care about are given to the add method.
         */
        while((lineBuf=fBufReader.readLine())!=null)
        {
            lineTokens = lineBuf.split("[\\t|]", -1);
            // Every data line must split into exactly as many tokens as the header. A blank line
            // gives one token, so it fails unless the header has a single column, and the whole
            // load is aborted.
            if(lineTokens.length != nColumns)
            {   fBufReader.close();
                throw new IOException("Inconsistent column count in line:\n"
                    + lineBuf);
            }
            add(lineTokens[mbidIndex],  lineTokens[domIDIndex],
                    lineTokens[nicknameIndex], lineTokens[positionIndex],
                    (explanationIndex==-1 ? null : lineTokens[explanationIndex]));
        }

        // Closes the underlying reader or stream, including one passed in by the caller, also when
        // the data are rejected above.
        fBufReader.close();
    }

    /** Read DOM names from the fat database.  */
    public DOMNames()
    throws IOException
    {
        try
        {
            // Database rows go through add, so they get the same normalisation and filtering as
            // file rows.
            BasicDB db=new BasicDB("fat");
            Connection conn = db.getConnection();
            Statement stmt = null;
            try
            {
                stmt = conn.createStatement();
                String qStr = "use fat";
                stmt.execute(qStr);

                // Columns are selected in the order add takes its parameters: mbid, domID,
                // nickname, position, explanation.
                qStr = "select mbid,thedomid,thename,location,explanation from domtune";

                ResultSet rs = stmt.executeQuery(qStr);
                while(rs.next())
                {
                    add(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5));
                }
                try { rs.close(); } catch (SQLException se) {; }
            }
            finally
            {
                try { if (stmt != null) stmt.close(); } catch (SQLException se) {;}
                try { conn.close(); } catch (SQLException se) {;}
            }
        }
        catch (SQLException se)
        {
            // Any SQL failure surfaces as IOException, which readFromStandardLocations ignores so
            // the other sources still load.
            throw new IOException(se.getMessage());
        }
    }

    /** Add a row of data to the names table. */
    public void add(String  mbidString,  String domIDString,
        String nicknameString, String positionString, String explanationString)
    {
        // Rows without a parsable hex MBID are dropped silently, since every map needs the MBID
        // value or its text.
        if(mbidString==null) return;
        String  mbidHex = mbidString.trim().toUpperCase();
        if(mbidHex.endsWith("-x")) return;
        Long    mbid = null;
        // parseLong with radix 16 accepts a leading sign and values up to Long.MAX_VALUE; longer
        // or larger text throws and the row is dropped.
        try{ mbid = new Long(Long.parseLong(mbidHex,16)); }
        catch(NumberFormatException e){}
        if(mbid==null) return;
        String  domID = null;
        if(domIDString!=null)
        {
            // domID and position are stored upper-cased and nickname in its given case; nickname
            // keys and all string-keyed lookups are upper-cased.
            domID = domIDString.trim().toUpperCase();
            if(domID.equals("")) domID = null;
        }
        String  nickname = null;
        if(nicknameString!=null)
        {
            nickname = nicknameString.trim();
            if(nickname.equals("")) nickname = null;
        }
        String  position = null;
        if(positionString!=null)
        {
            position = positionString.trim().toUpperCase();
            // A lone "-" in the position column means no position.
            if(position.equals("") || position.equals("-")) position = null;
        }
        String explanation = null;
        if(explanationString!=null)
        {
            explanation = explanationString.trim();
            // The literal text "NULL" counts as no explanation.
            if(explanation.equals("") || explanation.equals("NULL")) explanation = null;
        }
        
        // The string-keyed maps hold hex MBIDs, domIDs, nicknames and positions side by side, so a
        // value that is one DOM's position and another's nickname collides and the later put wins.
        // The hex MBID key is the text as given, trimmed and upper-cased, not re-padded to 12
        // digits.
        if(domID!=null)
        {
            mbidToDomIDMap.put(mbid,domID);
            stringToDomIDMap.put(mbidHex,domID);
            if(nickname!=null) domIDToNicknameMap.put(domID,nickname);
            stringToMBIDMap.put(domID,mbid);
            if(position!=null) stringToPositionMap.put(domID,position);
        }
        if(nickname!=null)
        {
            stringToMBIDMap.put(nickname.toUpperCase(), mbid);
            if(domID!=null) stringToDomIDMap.put(nickname.toUpperCase(), domID);
            if(position!=null) stringToPositionMap.put(nickname.toUpperCase(), position);
            if(explanation!=null) nameToExplanationMap.put(nickname.toUpperCase(), explanation);
        }
        if(position!=null)
        {
            mbidToPositionMap.put(mbid,position);
            stringToPositionMap.put(mbidHex,position);
            stringToMBIDMap.put(position, mbid);
            // domIDToNicknameMap is also keyed by position, so nickname(position) resolves in a
            // single lookup.
            if(nickname!=null) domIDToNicknameMap.put(position,nickname);
            if(domID!=null) stringToDomIDMap.put(position,domID);
        }
    }

    /** Read DOM names from standard locations.
     *<br>
     * The method checks for a resource named "nicknames.txt" both relative
     * to this class (icecube/display/nicknames.txt) and at the resource root.
     * A text file (not resource) is also checked in the present directory.
     * If any of these locations contain a names file, its contents
     * is added to the returned object.
     *<br>
     * The fat database is also queried, if a connection to fat can be made.
     * The current implementation can overwrite names read from the
     * resource and/or data file.
     * The method can return null, but throws no exception.
     *@param frame parent window for error message dialogs.
     */
    public static DOMNames readFromStandardLocations(JFrame frame)
    {
        // Sources are merged in this order, and addAll lets later entries replace earlier ones:
        // class-relative resource, root resource, database, then ./nicknames.txt, which has the
        // final say.
        DOMNames domNames = null;
        try
        {
            // A relative name resolves within this class's package, icecube/display/nicknames.txt.
            InputStream nicknameStream = DOMNames.class.getResourceAsStream("nicknames.txt");
            if(nicknameStream!=null) domNames = new DOMNames(nicknameStream);
            
            nicknameStream = DOMNames.class.getResourceAsStream("/nicknames.txt");
            if(nicknameStream!=null)
            {
                DOMNames resourceNames = new DOMNames(nicknameStream);
                if(domNames==null) domNames = resourceNames;
                else domNames.addAll(resourceNames);
            }
            
            try
            {
                // A database failure is ignored, but an exception from any file source ends the
                // sequence; whatever was merged before it is still returned.
                DOMNames dbNames = new DOMNames();
                if(domNames==null) domNames = dbNames;
                else domNames.addAll(dbNames);
            }
            catch(IOException e){}  // ignore failure to read from fat
            
            File nicknameFile = new File("nicknames.txt");
            if(nicknameFile.exists())
            {
                DOMNames fileNames = new DOMNames(nicknameFile);
                if(domNames==null) domNames = fileNames;
                else domNames.addAll(fileNames);
            }
        }
        catch(Exception e)
        {
            if(frame!=null)
                new ShowMessageDialog(frame, "Error while reading nicknames.txt file.\n"
                    + e.getMessage() + "\nWill proceed anyway.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            else
                System.err.println("Error while reading nicknames.txt file, will proceed anyway.\n"
                + e.getMessage());
        }
        // Null when no source yielded data.
        return domNames;
    }

    /** Returns a nickname for the given identifier.
     *If both a domID and a nickname exist,
     * the nickname is returned.
     * The input identifier may be an MBID, domID, position or nickname.
     *
     * If no matching nickname is found, null is returned.
     */
    public String nickname(String key)
    {
        // domIDToNicknameMap holds domID and position keys; nicknames and hex MBIDs are resolved
        // through their domID instead. A null key throws NullPointerException.
        String  result = domIDToNicknameMap.get(key.toUpperCase());
        if(result!=null) return result;
        String domID = stringToDomIDMap.get(key.toUpperCase());
        return domIDToNicknameMap.get(domID);
    }
    /** Returns a nickname for the given identifier.
     *If both a domID and a nickname exist,
     * the nickname is returned.
     *If no matching nickname is found,
     * null is returned.
     * The input identifier is an MBID.
     */
    public String nickname(Long key)
    {
        // Only the domID path is used, so a DOM with a nickname but no domID gives null here.
        String domID = mbidToDomIDMap.get(key);
        if(domID==null) return null;
        return domIDToNicknameMap.get(domID);
    }
    
    /** Returns an explanation for the given identifier.
     *The input identifier is a nickname.
     *
     * If no matching explanation is found, null.
     */
    public String explanation(String key)
    {
        return nameToExplanationMap.get(key.toUpperCase());
    }

    /** Returns an MBID for the given identifier.
     *The input identifier may be a domID, position or nickname.
     */
    public Long mbid(String key) { return stringToMBIDMap.get(key.toUpperCase()); }
    
    /** Returns a domID for the given identifier.
     *The input identifier may be an MBID, position or nickname.
     */
    public String domID(String key) { return stringToDomIDMap.get(key.toUpperCase()); }
    /** Returns a domID for the given MBID. */
    public String domID(Long key) { return mbidToDomIDMap.get(key); }
    
    /** Returns a position for the given identifier.
     *The input identifier may be an MBID, domID or nickname.
     */
    public String position(String key) { return stringToPositionMap.get(key.toUpperCase()); }
    /** Returns a position for the given MBID. */
    public String position(Long key) { return mbidToPositionMap.get(key); }
    
    /** Add contents of the supplied object to this object's data.
     */
    public void addAll(DOMNames newNames)
    {
        // Map-by-map merge: entries from newNames replace equal keys here, and keys present only
        // here are kept, so aliases a DOM no longer has can remain.
        mbidToDomIDMap.putAll(newNames.mbidToDomIDMap);
        mbidToPositionMap.putAll(newNames.mbidToPositionMap);
        domIDToNicknameMap.putAll(newNames.domIDToNicknameMap);
        stringToDomIDMap.putAll(newNames.stringToDomIDMap);
        stringToPositionMap.putAll(newNames.stringToPositionMap);
        stringToMBIDMap.putAll(newNames.stringToMBIDMap);
        nameToExplanationMap.putAll(newNames.nameToExplanationMap);
    }
    
    /** Transforms hex-format string to Long mbid representation. */
    public static Long stringToLong(String mbidHex)
    {
        // Any hex length that fits a long is accepted, with no 12-digit check; a parse failure
        // becomes an unchecked exception.
        try{ return new Long(Long.parseLong(mbidHex,16)); }
        catch(NumberFormatException e)
        { throw new RuntimeException("invalid hexadecimal string: " + mbidHex); }
    }
    
    /** Transforms Long mbid representation to fixed-length string format. */
    public static String longToString(Long mbid)
    {
        // Example: 0x47E gives "47e", padded with zeroString[9] to "00000000047e". Output is
        // lower-case, unlike the upper-cased keys stored by add. Negative values give 16 digits
        // and are rejected; a null mbid throws on unboxing.
        String temp = Long.toHexString(mbid);
        if(temp.length()>12)
            throw new RuntimeException("invalid mbid value, more than 12 hex digits: " + temp);
        return zeroString[12-temp.length()] + temp;
    }
}
