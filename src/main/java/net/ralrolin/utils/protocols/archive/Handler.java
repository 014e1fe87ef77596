package net.ralrolin.utils.protocols.archive;

/**
 * Lets new URL("archive://...") resolve once SCCS has set java.protocol.handler.pkgs.
 */
public class Handler extends net.ralrolin.utils.protocols.sccs.Handler {
}
