package net.sf.lorvorio.ais.message;

/** AIS message 14, safety related broadcast: a text. */
public interface AISMessage14 extends AISMessage {

    String getSafetyRelatedMessage();
}
