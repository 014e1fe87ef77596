package net.ralrolin.utils.protocols.svn;

/**
 * Lets new URL("svn://...") resolve once SCCS has set java.protocol.handler.pkgs.
 */
public class Handler extends net.ralrolin.utils.protocols.sccs.Handler {
}
