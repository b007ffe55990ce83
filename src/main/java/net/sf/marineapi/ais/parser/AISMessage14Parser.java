package net.sf.marineapi.ais.parser;

import net.sf.marineapi.ais.message.AISMessage14;
import net.sf.marineapi.ais.util.Sixbit;

/**
 * AISMessage14Parser.
 */
class AISMessage14Parser extends AISMessageParser implements AISMessage14 {
    
    /** Safety Related Text start offset in bits.*/
    public final static int messageStartBit[] = {40};
    
    /** Safety Related Text end offset in bits.*/
    public final static int messageEndBit[] = {1008};
    
    // FIELD VALUES
    public String safetyMessage;
    
    /**
     * Constructor.
     * 
     * @param sb Sixbit converted binary data block
     */
    public AISMessage14Parser(Sixbit sb) {
        super(sb);
        
        // Payloads longer than 1008 bits are rejected before the text is read.
        if (sb.length() > 1000 + 8) 
            throw new IllegalArgumentException(
                "AISMessage14 - Wrong message length");

        int index;
        
        // The offset tables hold a single range, so 0 is the only valid index, and the text is
        // read from bit 40 to the end of the payload, at most bit 1008.
        index = 0;
        safetyMessage = sb.getString(messageStartBit[index], Math.min(messageEndBit[index], sb.length()));
    }

    @Override
    public String getSafetyRelatedMessage() {
        return this.safetyMessage;
    }

    /**
     * Prints only the safety text, prefixed by a tab.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\tSafety Related Message:       ").append(safetyMessage);
        
        return sb.toString();
    }
  
}
