package net.ralrolin.utils.protocols.cvs;

/**
 * Lets new URL("cvs://...") resolve once SCCS has set java.protocol.handler.pkgs.
 */
public class Handler extends net.ralrolin.utils.protocols.sccs.Handler {
}
