/*
 * Parses source-control URLs with the cvs, svn or archive scheme and derives locations from them.
 * Each constructor hands the URL to init(), which lowercases and checks the scheme, copies host,
 * port and user info, then reads module, revision and file path from the query through
 * processQuery. getSVNReposURL and getCVSRoot rebuild a server address from these parts, each for
 * its own scheme only, and getFSPath turns the URL into a relative directory path. A static block
 * sets the protocol handler package property when the class loads.
 */
package net.ralrolin.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Logger;

import net.ralrolin.utils.protocols.sccs.Handler;

public class SCCS {

    private static final String kJavaProtocolHandlerPropertyName = "java.protocol.handler.pkgs";
    private static final String kRalrolinProtocolHandlerPropertyValue = "net.ralrolin.utils.protocols";
    /**
     * Platform path separator used by getFSPath, such as '/' on Unix.
     */
    private static final String kFileSeparator = System.getProperty("file.separator");
    public static final Logger LOG;

    private static final String CHARACTER_ENCODING = "UTF-8";

    static {
        // Lets URL parsing resolve these schemes through handler packages under
        // net.ralrolin.utils.protocols. It must be set before such a URL is first created.
        System.setProperty(kJavaProtocolHandlerPropertyName, kRalrolinProtocolHandlerPropertyValue);
        LOG = Logger.getLogger(SCCS.class.getName());
    }

    /**
     * Set once by init(); module, filepath and revision stay null when the query lacks an m, f or
     * r parameter.
     */
    private URL url;
    private String protocol;
    private String host;
    private int port;
    private String userInfo;
    private String module;
    private String filepath;
    private String revision;

    private void init(URL url) throws IOException {

        this.url = url;
        // Lowercased so "SVN" and "svn" pass the same check and the equality tests in the address
        // builders.
        this.protocol = url.getProtocol().toLowerCase();

        if (!this.protocol.equals("cvs") && !this.protocol.equals("svn")
                && !this.protocol.equals("archive")) {
            throw new IOException("not a sccs url");
        }
        this.host = url.getHost();
        // URL.getPort() gives -1 when the URL names no port, and the address builders then omit
        // the ":port" part.
        this.port = url.getPort();
        this.userInfo = url.getUserInfo();

        // Runs last, so a bad scheme fails before any query error; MalformedURLException is itself
        // an IOException.
        this.processQuery(this.url.getQuery());
    }

    public SCCS(String urlString) throws IOException {
        // The Handler passed here parses this URL whatever the handler package property says.
        init(new URL(null, urlString, new Handler()));
    }

    public SCCS(URL url) throws IOException {
        init(url);
    }

    public URL getUrl() {
        return url;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getModule() {
        return this.module;
    }

    public String getFilePath() {
        return this.filepath;
    }

    public String getRevision() {
        return this.revision;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Example: user info "u", host "h", port 8080 and path "/repo%20x" give the http scheme
     * followed by u@h:8080/repo x, since the path is URL-decoded.
     */
    public String getSVNReposURL() throws SCCSException {

        if (!this.protocol.equals("svn")) {
            throw new SCCSException("unable to contruct svnReposUrl for: " + this.url);
        }

        if (this.host == null) {
            throw new SCCSException("unable to contruct svnReposUrl for: " + this.url);
        }

        String path = null;
        try {
            path = URLDecoder.decode(url.getPath(), CHARACTER_ENCODING);
        }
        catch (UnsupportedEncodingException uee) {
        	throw new SCCSException(uee);
        }
        return "http://" + (this.userInfo == null ? "" : this.userInfo + "@") + this.host
                + (this.port == -1 ? "" : ":" + this.port) + path;
    }

    /**
     * Uses the same parts as getSVNReposURL behind ":pserver:": with no port and path "/cvs" it
     * gives ":pserver:u@h/cvs".
     */
    public String getCVSRoot() throws SCCSException {

        if (!this.protocol.equals("cvs")) {
            throw new SCCSException("unable to contruct cvsRoot for: " + this.url);
        }

        if (this.host == null) {
            throw new SCCSException("unable to contruct cvsRoot for: " + this.url);
        }

        String path = null;
        try {
            path = URLDecoder.decode(url.getPath(), CHARACTER_ENCODING);
        }
        catch (UnsupportedEncodingException uee) {
        	throw new SCCSException(uee);
        }
        return ":pserver:" + (this.userInfo == null ? "" : this.userInfo + "@") + this.host +
                (this.port == -1 ? "" : ":" + this.port) + path;
    }

        /**
         * Return the file system path for this SCCS url: the protocol, the host name with its
         * segments reversed, the first and the last character of the module name, the module
         * name and the file path. Using the first and last characters of the module name as
         * directories spreads the modules over the file system.
         */
        public String getFSPath() {

            String hostname = this.url.getHost();

            // Reverses the host segments, so "a.b.org" becomes "org.b.a"; a host with no dot is
            // used as is.
            String segs[] = hostname.split("\\.");
            hostname = segs[segs.length - 1];
            for (int i = 1; i < segs.length; i++) {
                hostname += "." + segs[segs.length - 1 - i];
            }

            // Needs a non-empty module: with module "core", file path "x/y" and '/' as separator,
            // an svn URL on a.b.org gives svn/org.b.a/c/e/core/x/y.
            return this.protocol + kFileSeparator +
                    hostname + kFileSeparator +
                    this.module.charAt(0) + kFileSeparator +
                    this.module.charAt(this.module.length() - 1) + kFileSeparator +
                    this.module + kFileSeparator + this.filepath;
        }

    /**
     * Parameter names are one character and each may appear only once. Unknown or repeated names
     * throw MalformedURLException, as does a piece without a value or with more than one '='.
     * Module and file path must not contain a ".." segment.
     */
    private void processQuery(String query) throws MalformedURLException {

        String pieces[];
        String parameters[];

        // No query leaves module, revision and file path null.
        if (query == null) {
            return;
        }

        // foo=bar&baz=42
        parameters = query.split("&");
        for (int i = 0; i < parameters.length; i++) {
            // An empty query splits to one empty piece here and is rejected as a bad format below.
            pieces = parameters[i].split("=");
            int paramSize = pieces.length;
            if (paramSize == 2) {
                if (pieces[0].length() == 1) {
                    switch (pieces[0].charAt(0)) {
                        case 'm':
                            if (this.module == null) {
                                // The module value is checked as given, without URL decoding.
                                if (containsParentSegment(pieces[1])) {
                                    throw new MalformedURLException("Invalid module parameter");
                                }
                                this.module = pieces[1];
                            }
                            else {
                                throw new MalformedURLException("Multiple module parameters");
                            }
                            break;

                        case 'r':
                            if (this.revision == null) {
                                this.revision = pieces[1];
                            }
                            else {
                                throw new MalformedURLException("Multiple revision parameters");
                            }
                            break;

                        case 'f':
                            if (this.filepath == null) {
                            	try {
                                    // Decoded before the ".." check, so a percent-encoded ".."
                                    // segment is caught as well.
                                    this.filepath = URLDecoder.decode(pieces[1], CHARACTER_ENCODING);                            		
                            	}
                            	catch(UnsupportedEncodingException uee) {
                            		//FIXME: handle smartly and not just log
                            		LOG.severe("unsupported encoding: " + CHARACTER_ENCODING);
                            	}
                                // filepath stays null if decoding failed, in which case the check
                                // is skipped.
                                if (this.filepath != null && containsParentSegment(this.filepath)) {
                                    throw new MalformedURLException("Invalid filepath parameter");
                                }
                            }
                            else {
                                throw new MalformedURLException("Multiple filepath parameters");
                            }
                            break;

                        default:
                            throw new MalformedURLException("Unknown parameter name");
                    }
                }
                else {
                    throw new MalformedURLException("Invalid parameter name");
                }
            }
            else {
                throw new MalformedURLException(
                        "Invalid parameter format (" + parameters[i] + ")");
            }
        }
    }

    private static boolean containsParentSegment(String path) {
        // Splits on both '/' and '\' so either separator style counts: "a\..\b" is caught, while
        // "a..b" is not.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {

        SCCS sccs;
        String urlString = null;
        String usage = "Usage: SCCS urlString";

        // Exactly one argument is accepted; none, or more than one, prints the usage and exits
        // with -1.
        if (args.length == 0) {
            System.err.println(usage);
            System.exit(-1);
        }

        for (int i = 0; i < args.length; i++) {
            // Any index before the last one means there are extra arguments.
            if (i != (args.length - 1)) {
                System.err.println(usage);
                System.exit(-1);
            }
            else {
                urlString = args[i];
            }
        }

        sccs = new SCCS(urlString);
        System.out.println("FSPath: " + sccs.getFSPath());

        // Each builder throws SCCSException for a scheme other than its own, so at least one of
        // these two prints an exception.
        try {
            System.out.println("CVSRoot: " + sccs.getCVSRoot());
        }
        catch (Exception e) {
            System.out.println("CVSRoot: " + e);
        }

        try {
            System.out.println("SVNReposURL: " + sccs.getSVNReposURL());
        }
        catch (Exception e) {
            System.out.println("SVNReposURL: " + e);
        }

        System.exit(0);
    }
}
