package net.sf.marineapi.ais.message;

/** AIS message 14, safety related broadcast: a text. */
public interface AISMessage14 extends AISMessage {

    String getSafetyRelatedMessage();
}
