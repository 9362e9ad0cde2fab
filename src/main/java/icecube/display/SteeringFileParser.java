/*
 * Parses a steering file from a stream into per-DOM settings. The constructor does all the work in
 * two passes over one reader. The first pass must end at a </steeringFile> line; it records
 * pulser, filter-wheel and monochromator values as test parameters and, for each <dom> block, a
 * cable-connection string and the block's integer parameters. The second pass reads to the end of
 * the stream, collecting <activeDOMs> IDs. Malformed input raises Failure, except an invalid hex
 * ID, which raises RuntimeException.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SteeringFileParser {
	/**
	 * Checked exception for malformed or truncated steering input and for read errors, holding the
	 * parser that raised it.
	 */
	public static class Failure extends Exception {
        private final SteeringFileParser parser;
		public Failure(SteeringFileParser parser, String msg) {
            super(msg);
            this.parser = parser;
        }
	}
	
	/**
	 * Active MBIDs in the order their <activeDOMs> lines appear; only IDs that also had a <dom>
	 * block are added, and an ID listed twice appears twice.
	 */
	private ArrayList mbidList;
	
	public Long[] getActiveDOMs() {
		// Returns a new array, which is empty when no <activeDOMs> line matched a configured DOM.
		return (Long[])mbidList.toArray(new Long[0]);
	}
	
	/**
	 * Keyed by padded MBID hex plus upper-cased parameter name, e.g. MBID 0x1a2b and a param named
	 * dac_x give key 000000001a2bDAC_X.
	 */
	private HashMap configParams;
	/**
	 * Test-wide values keyed PULSER_MODE, PULSER_FREQUENCY, FILTER_WHEEL_POSITION and
	 * MONOCHROMATOR_WAVELENGTH; a later line of the same kind overwrites an earlier one.
	 */
	private HashMap testParams;
	/**
	 * Maps each configured MBID to the string built from its <dom> tag's domhub, card, pair and ab
	 * values.
	 */
	private HashMap cableConnections;
	
	/**
	 * Returns null for an MBID that had no <dom> block.
	 */
	public String getCableConnection(Long mbid) {
		return (String)cableConnections.get(mbid);
	}
	
	/**
	 * Builds the same key the parser stored, so the parameter name matches case-insensitively;
	 * returns null when the DOM or parameter is absent.
	 */
	public Integer getDOMConfigParam(Long mbid, String paramName) {
		String key = longToString(mbid) + paramName.toUpperCase();
		return (Integer)configParams.get(key);
	}
	
    public Integer getTestParam(String paramName) {
        return (Integer)testParams.get(paramName.toUpperCase());
    }
    
    public SteeringFileParser(InputStream is) throws Failure {
        mbidList = new ArrayList();
        configParams = new HashMap();
        testParams = new HashMap();
        cableConnections = new HashMap();
        
        // Fills zeroString so that zeroString[i] holds i zeros for i from 0 to 11; longToString
        // depends on this table, so it must exist before the first <dom> line is parsed.
        zeroString[0] = "";
        for (int i = 1; i < 12; i++) {
            zeroString[i] = "0" + zeroString[i - 1];
        }
        
        try { 
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            // IDs of every <dom> block seen, used by the second pass to filter active DOMs.
            Set configuredList = new HashSet();

            for (;;) {
                String lineBuf = in.readLine();
                if (lineBuf == null) {
                    throw new Failure(this, "unexpected EOF in <steeringFile> "
                    + "entry");
                }
                // Only the end tag stops the first pass; the rest of the stream is left for the
                // active-DOM scan.
                if (lineBuf.indexOf("</steeringFile>") >= 0) { break; }

                // Splitting on double quotes puts tag text at even indexes and attribute values at
                // odd ones, e.g. a pulser line with mode "3" and frequency "100" splits into
                // "<pulser mode=", "3", " frequency=", "100", "/>".
                String[] lineTokens = lineBuf.split("\"");

                if (lineTokens[0].trim().equalsIgnoreCase("<pulser mode=")) {
                    try { 
                        Integer pulserMode = 
                            new Integer(Integer.parseInt(lineTokens[1]));
                        testParams.put("PULSER_MODE", pulserMode);
                        if (!lineTokens[2].trim().equalsIgnoreCase("frequency="))
                            throw new Failure(this, 
                                                "<pulser mode...> tag format "
                            + "does not match");
                        Integer pulserFrequency = 
                            new Integer(Integer.parseInt(lineTokens[3]));
                        testParams.put("PULSER_FREQUENCY", pulserFrequency);
                    }
                    catch (NumberFormatException e) {
                        throw new Failure(this, "\nparsing error in line:\n"
                        + lineBuf + "\n");
                    }
                    continue;
                }
                else if (lineTokens[0].trim().equalsIgnoreCase
                                                    ("<filter_wheel position=")) {
                    try { 
                        Integer filterWheelPosition = 
                            new Integer(Integer.parseInt(lineTokens[1]));
                        testParams.put("FILTER_WHEEL_POSITION", 
                        filterWheelPosition);
                    }
                    catch (NumberFormatException e) {
                        throw new Failure(this, "\nparsing error in line:\n"
                        + lineBuf + "\n");
                    }
                    continue;
                }
                else if (lineTokens[0].trim().equalsIgnoreCase
                                            ("<monochromator wavelength=")) {
                    try { 
                        Integer monochromatorWavelength = 
                            new Integer(Integer.parseInt(lineTokens[1]));
                        testParams.put("MONOCHROMATOR_WAVELENGTH", 
                            monochromatorWavelength);
                    }
                    catch (NumberFormatException e) {
                        throw new Failure(this, "\nparsing error in line:\n"
                        + lineBuf + "\n");
                    }
                    continue;
                }
                
                // Any line that is neither a known test tag nor a <dom> tag is skipped.
                if (!lineTokens[0].trim().equalsIgnoreCase("<dom domId=")) {
                    continue;
                }

                if (lineTokens.length < 2) {
                    throw new Failure(this, "<dom...> "
                                        + "tag format does not match");
                }

                // The domId is hex; a non-hex value raises RuntimeException from stringToLong
                // rather than Failure.
                Long mbid = stringToLong(lineTokens[1].trim());
				String mbidString = longToString(mbid);

                configuredList.add(mbid);
                HashMap headerInfo = new HashMap();
                // Reads the remaining attribute name/value pairs from index 2; stopping before the
                // last token leaves out trailing tag text such as >.
                for (int i = 2; i < lineTokens.length - 1; i+=2) {
                    String key = lineTokens[i].trim().toLowerCase();
                    if (!key.endsWith("=")) {
                        throw new Failure(this, "<dom...> "
                                            + "tag format does not match");
                    }
                    headerInfo.put(key, lineTokens[i + 1].trim().toLowerCase());
                }
                String card = (String)headerInfo.get("card=");
                String domhub = (String)headerInfo.get("domhub=");
                String ab = (String)headerInfo.get("ab=");
                String pair = (String)headerInfo.get("pair=");
                if (card == null || domhub == null || ab == null 
                                                    || pair == null) {
                    throw new Failure(this, "<dom...> "
                                        + "tag format does not match");
                }
                // Example: domhub 5, card 2, pair 1 and ab a give 5.21a; all values were
                // lower-cased above.
                String cableConnection = domhub + '.' + card + ""
                                                    + pair + "" + ab; 
                cableConnections.put(mbid, cableConnection);

                // Reads this DOM's parameter lines until </dom>; each must split into "<param
                // name=", name, "value=", integer, "/>", and a mismatch in those tokens throws
                // Failure.
                for (;;) {
                    lineBuf = in.readLine();
                    if (null == lineBuf) {
                        throw new Failure(this, "unexpected EOF in <dom...> "
                        																	+ "entry");
                    }
                    if (lineBuf.indexOf("</dom>") >= 0) { break; }
                    String[] tokens = lineBuf.split("\"");
                    if (!tokens[0].trim().equalsIgnoreCase("<param name=") ||
                        !tokens[2].trim().equalsIgnoreCase("value=") ||
                        !tokens[4].trim().equalsIgnoreCase("/>") ) {
                        throw new Failure(this, "\nunrecognized line in <dom...> "
                        						+ "entry\n" + lineBuf + "\n");
                    }
                    String paramName = tokens[1].toUpperCase();  
                    Integer value;
                    try {
	                    value = new Integer(Integer.parseInt(tokens[3]));
	                }
	                catch (NumberFormatException e) {
		                  throw new Failure(this, "\nparsing error in line:\n"
		                  						+ lineBuf + "\n");
		            }
        
                    // DAC_FADC_REF and DAC_FAST_ADC_REF are stored under both names, so a lookup
                    // by either finds the value.
                    configParams.put(mbidString + paramName, value);
                    if (paramName.equals("DAC_FADC_REF")) {
                        configParams.put(mbidString + "DAC_FAST_ADC_REF", value);
					}
                    if (paramName.equals("DAC_FAST_ADC_REF")) {
                        configParams.put(mbidString + "DAC_FADC_REF", value);                    
                    }
				}
                
            }

            
            // Continues on the same reader after </steeringFile>; here end of stream is normal and
            // ends parsing.
            for (;;) {   // second pass processes active doms
                String lineBuf = in.readLine();
                if (lineBuf == null) { break; }

                int p = lineBuf.indexOf("<activeDOMs>");
                if (p < 0) { continue; }
                
                try {
                    // <activeDOMs> is 12 characters long, so this takes the 12 characters right
                    // after the tag as the hex MBID.
                    String mbidString = lineBuf.substring(p+12, p+24);
                    Long mbid = new Long(Long.parseLong(mbidString, 16));
                    // IDs with no <dom> block are dropped.
                    if (configuredList.contains(mbid)) {
                        mbidList.add(mbid);
                    }
                }
                catch (NumberFormatException e) {
	                  throw new RuntimeException
	                  	("\n\nMBID was not valid hex number: " + lineBuf);
		        }
            }
        }
        catch (IOException e) {
            // Read errors surface as Failure carrying the I/O message.
            throw new Failure(this, e.getMessage());
        }
    }
    
    /**
     * Command-line check: parses the file named in the first argument and prints each active MBID
     * with its cable connection, or prints an error message.
     */
    public static void main(String[] args) {
        InputStream is = null;
        try {
            is = new FileInputStream(args[0]);
        }
        catch (Exception e) {
	          System.out.println("ERROR: could not open " + (args.length > 0 ? args[0] : ""));
              System.out.println("Message: " + e.getMessage());
              return; 
        }

		Long[] mbidList = null;
		SteeringFileParser sfp = null;
        try {
            sfp = new SteeringFileParser(is);
            mbidList = sfp.getActiveDOMs();
        }
	    catch (Exception e) {
	          System.out.println("ERROR: could not parse " + args[0]);
              System.out.println(e.getMessage());
              return; 
        }
          for (int i = 0; i < mbidList.length; i++) {
	          System.out.println(sfp.longToString(mbidList[i]) + " "
	        			 	+ sfp.getCableConnection(mbidList[i]));
          }    
    }
    
    /**
     * Parses an MBID written in hex and turns a bad value into an unchecked exception.
     */
    private Long stringToLong(String mbidHex) {
         try { 
           return new Long(Long.parseLong(mbidHex,16)); 
         } catch (NumberFormatException e) { 
           throw new RuntimeException
	                  ("invalid hexadecimal string: " + mbidHex);	  
         }
         
      } 
	private String[] zeroString = new String[12];
	/**
	 * Formats an MBID as exactly 12 lowercase hex digits, left-padded with zeros: 0x1a2b gives
	 * "1a2b", which has length 4, so zeroString[8] is prefixed to give 000000001a2b. Values longer
	 * than 12 digits are rejected.
	 */
	private String longToString(Long mbid) {
        String temp = Long.toHexString(mbid.longValue());
        if (temp.length() > 12) {
            throw new RuntimeException("invalid mbid value, more than 12 "
            + "hex digits: " + temp);
        }
        return zeroString[12 -temp.length()] + temp;
    }


}
