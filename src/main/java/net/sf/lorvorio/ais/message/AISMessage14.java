package net.sf.lorvorio.ais.message;

/**
 * AIS message 14, safety related broadcast: a free text.
 */
public interface AISMessage14 extends AISMessage {

    String getSafetyRelatedMessage();
}
