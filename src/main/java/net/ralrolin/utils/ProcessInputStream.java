/*
 * Runs an external command and exposes its standard output as an InputStream. The factories build
 * a ProcessBuilder, and the process starts lazily on the first read or getStdIn call, so
 * environment and stderr settings must be made before that. Unless stderr is piped into stdout, a
 * daemon thread keeps the first 1024 bytes of stderr and discards the rest. close() drains stdout,
 * waits for the exit and throws an IOException carrying the exit code and the saved stderr when
 * the code is non-zero. Each stream registers in a static set that a JVM shutdown hook closes,
 * oldest first.
 */
package net.ralrolin.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ProcessInputStream extends InputStream {

	static final Logger logger = Logger.getLogger(ProcessInputStream.class);
  
  /**
   * Only a whole message of this form matches: "error=12, text" gives status 12 and message
   * "text".
   */
  private static final Pattern KERNEL_ERROR_PATTERN = Pattern.compile("error=(\\d+), (.*)");
  private static final int KERNEL_STATUS_GROUP = 1;
  private static final int KERNEL_MSG_GROUP = 2;
  public static final int KERNEL_STATUS_OUTOFMEMORY = 12;

  private static final String EXCEPTION_MSG_HEADER = "Process ended with exit code ";
  /**
   * Must match the message close() builds from EXCEPTION_MSG_HEADER; DOTALL lets group 2 take the
   * stderr text across line breaks.
   */
  private static final Pattern EXCEPTION_MSG_PATTERN = Pattern.compile("Process ended with exit code (-?\\d*)(.*)",
          Pattern.DOTALL);
  private static final int TOOL_STATUS_GROUP = 1;
  private static final int TOOL_MSG_GROUP = 2;
  
  /**
   * Volatile because the wait thread reads it while close() sets it to null from another thread.
   */
  private volatile Process _process;
  private ProcessBuilder _processBuilder;

  /**
   * Holds the constructor's stdIn argument until init() replaces it with the process stdout, which
   * all reads then use.
   */
  private InputStream _inputStream;
  /**
   * Filled by the stderr thread and read in close() only after that thread has been joined.
   */
  private ByteArrayOutputStream _errorStream;
  private Thread _thread;
  private String _charset;
  private boolean _closeAtEnd = false;
  private boolean _pipeStderr = false;
  /**
   * Null until close() has collected an exit code; it stays null if the process was destroyed
   * during shutdown.
   */
  private Integer _exitCode;
  private boolean _started = false;
  
  //JVM ShutdownHook support
  private static volatile boolean _shutdown = false;
  /**
   * Fair lock: constructors take the read lock to check _shutdown and register, and the hook takes
   * the write lock to set it, so no stream registers after the hook has begun draining the set.
   */
  private static ReadWriteLock _shutdownLock = new ReentrantReadWriteLock(true);
  private static SortedSet<ProcessInputStream> _openStreams;
  private static final AtomicLong _nextSerial = new AtomicLong();
  /**
   * Unique creation number used by the set's comparator, so two streams never compare equal and
   * the hook closes the oldest first.
   */
  private final long _serial = _nextSerial.getAndIncrement();
  
  static {
	// The set is ordered by creation, which lets the hook take first() one element at a time.
	_openStreams = Collections.synchronizedSortedSet(new TreeSet<ProcessInputStream>(
					new Comparator<ProcessInputStream>(){
						public int compare(ProcessInputStream o1,
								ProcessInputStream o2) {
							return Long.compare(o1._serial, o2._serial);
						}

					}));
	
    // Registered once at class load; it closes any stream still registered when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
  }

  public static ProcessInputStream createStream(String[] commandParts, File workingDirectory, InputStream stdIn) {
    return createStream(commandParts, workingDirectory, "UTF-8", stdIn);
  }

  public static ProcessInputStream createStream(String[] commandParts, File workingDirectory) {
    return createStream(commandParts, workingDirectory, "UTF-8", null);
  }

  /**
   * A single command string is split by splitCommand, so double quotes group several words into
   * one argument.
   */
  public static ProcessInputStream createStream(String command, File workingDirectory, String charset) {
    return createStream(splitCommand(command), workingDirectory, charset, null);
  }

  /**
   * Every overload ends here; a null working directory makes the process run in this JVM's current
   * directory.
   */
  public static ProcessInputStream createStream(String[] commandArray, File workingDirectory, String charset, InputStream stdIn) {
    ProcessBuilder pb = new ProcessBuilder(commandArray);
    pb.directory(workingDirectory);
    return new ProcessInputStream(pb, charset, stdIn);
  }

  public static ProcessInputStream createStream(String[] commandArray) {
    return createStream(commandArray, null, "UTF-8", null);
  }

  public static ProcessInputStream createStream(String command, File workingDirectory) {
    return createStream(command, workingDirectory, "UTF-8");
  }

  public static ProcessInputStream createStream(String command) {
    return createStream(command, null);
  }

  public ProcessInputStream(ProcessBuilder processBuilder, String charset, InputStream stdIn) {
    if (logger.isDebugEnabled()) {
      List<String> cmds = processBuilder.command();
      StringBuffer sb = new StringBuffer("Creating ProcessBuilder with commands: ");
      for (int i = 0; i < cmds.size(); i++)  {
        sb.append(cmds.get(i));
        if (i != cmds.size() - 1) {
          sb.append(", ");
        }
      }
      logger.debug(sb.toString());
    }
    _charset = charset;
    _processBuilder = processBuilder;
    _process = null;
    _inputStream = stdIn;
    
    // The read lock lets many constructors register at once, but none while the hook holds the
    // write lock; after shutdown begins this throws IllegalStateException.
    _shutdownLock.readLock().lock();
    try {
    	if(_shutdown)
    		throw new IllegalStateException("JVM is shutting down. No more processes may be started.");
    	
    	_openStreams.add(this);
    }finally {
    	_shutdownLock.readLock().unlock();
    }
  }

  /**
   * Only takes effect before the process starts, because init() uses the builder once.
   */
  public void setEnvironmentVariable(String name, String value) {
    Map<String, String> env = _processBuilder.environment();
    env.put(name, value);
  }

  /**
   * Starts the process if needed and closes its stdin so a command reading input sees end of file.
   * It then discards the remaining output and closes to collect the exit code, so a non-zero code
   * surfaces as the IOException from close().
   */
  public void finish() throws IOException {
    init();
    IoUtil.safeClose(getStdIn());
    eat(_inputStream);
    close();
  }

  /**
   * With setCloseAtEnd(true), the first end of stream closes the stream, so a non-zero exit code
   * is thrown from this read; the flag is cleared first so later reads at end of stream do not
   * close again.
   */
  public int read() throws IOException {
    init();
    int b = _inputStream.read();
    if (_closeAtEnd && b == -1) {
      _closeAtEnd = false;
      close();
    }
    return b;
  }

  /**
   * Same lazy start and end-of-stream handling as read().
   */
  public int read(byte[] cbuf, int off, int len) throws IOException {
    init();
    int b = _inputStream.read(cbuf, off, len);
    if (_closeAtEnd && b == -1) {
      _closeAtEnd = false;
      close();
    }
    return b;
  }

  public int read(byte[] cbuf) throws IOException {
    init();
    int b = _inputStream.read(cbuf);
    if (_closeAtEnd && b == -1) {
      _closeAtEnd = false;
      close();
    }
    return b;
  }

  /**
   * Unregistering first means the shutdown hook will not close this stream again.
   */
  public void close() throws IOException {
  	_openStreams.remove(this);
  	
    // _process is null before the first read and after a completed close, so repeated close()
    // calls return here without waiting.
    if (_process == null) {
      return;
    }
    try {
      // Drains stdout in the background so a process blocked on a full output pipe can run to its
      // end; it also closes stdin so the process sees end of input.
      Thread stdOut = new Thread() {
        public void run() {
          try {
            IoUtil.safeClose(getStdIn());
            eat(_inputStream);
          } catch (IOException ioe) {}
        }
      };
      stdOut.setDaemon(true);
      stdOut.setName("read-on-stdout");
      stdOut.start();

      // Vector because the wait thread adds the code and this thread reads it after the join.
      final List<Integer> exitCodes = new Vector<Integer>();
      
      final Thread waitThread = new Thread() {
    	  public void run() {
    	    try{
    	      Process p = _process;
    	      if (p != null)
    	        exitCodes.add(p.waitFor());
    	    }
    	    catch (InterruptedException e) {
    	    	logger.warn("waitThread was interrupted.");
    	    }
    	  }
    	};
      
      waitThread.setDaemon(true);
      waitThread.setName("process-waitThread");
      waitThread.start();
      
      //Wait for the process to end; during shutdown give it up to 200 ms, otherwise destroy it
      waitThread.join(_shutdown ? 200 : 0);
      // Only reachable with the 200 ms timeout, that is during shutdown: the process is destroyed
      // and close() returns with no exit code and no exception.
      if(waitThread.isAlive()) {
    	  _process.destroy();
    	  return;
      }
      
      //Wait until the Process waitFor() thread has terminated
      waitThread.join();
      
      //Wait until the thread reading the stderr has terminated
      if (_thread != null) {
        // Joining the stderr thread makes _errorStream complete before it is read below.
        _thread.join();
      }
      
      //Wait until the thread reading the stdout has terminated
      stdOut.join();

      _exitCode = exitCodes.get(0);

      if (exitCodes.get(0) != 0) {
        // Example: exit code 2 with stderr "oops" gives "Process ended with exit code 2\noops",
        // which getToolStatus and getToolMsg parse back into 2 and "\noops".
        String message = EXCEPTION_MSG_HEADER + exitCodes.get(0);
        if (_errorStream != null) {
          message += "\n" + new String(_errorStream.toByteArray(), _charset);
        }

        throw new IOException(message.trim());
      }
    } 
    catch (InterruptedException e) {
    	// Restores the interrupt flag for the caller; _process is still reset in finally, so no
    	// exit code is kept and no exception is thrown.
    	logger.info("Thread was interrupted.", e);
    	Thread.currentThread().interrupt();
    } finally {
      _process = null;
    }
  }

  /**
   * Starts the process once. close() resets _process to null, but a read after close does not
   * start the process again.
   */
  private void init() throws IOException {
    if (!_started) {
      if (_pipeStderr) {
        // Merges stderr into stdout, so no stderr thread is started and _errorStream stays null.
        _processBuilder.redirectErrorStream(true);
      }
      _process = _processBuilder.start();
      _started = true;
      
      _inputStream = _process.getInputStream();
      if (logger.isTraceEnabled()) {
        logger.trace("Initializing process with environment settings:");
        Map<String, String> env = _processBuilder.environment();
        for (String key: env.keySet()) {
          logger.trace("\t" + key + ": " + env.get(key));
        }
      }

      if (!_pipeStderr) {
        _errorStream = new ByteArrayOutputStream();
        _thread = new Thread() {
          public void run() {
            InputStream stderr = _process.getErrorStream();
            byte[] buffer = new byte[1024];
            int remaining = buffer.length;
            try {
              // Keeps at most 1024 bytes: after a read of 600 bytes the next read asks for only
              // 424, so a second read of 500 available bytes still stops the total at 1024.
              while (remaining > 0) {
                int len = stderr.read(buffer, 0, remaining);
                if (len == -1) {
                  break;
                }
                _errorStream.write(buffer, 0, len);
                remaining -= len;
              }
              // Keeps draining stderr past the kept part so the process does not block on a full
              // error pipe.
              eat(stderr);
              if (logger.isDebugEnabled()) {
                  String errOut = new String(_errorStream.toByteArray(), _charset);
                  if (errOut.length() > 0) {
                      logger.debug("stderr was output while executing the last command. stderr was: " + errOut);
                  }
              }
            } catch (IOException e) {
            }
          }
        };
        _thread.setDaemon(true);
        _thread.setName("read-on-stderr");
        _thread.start();
      }
    }
  }

  /**
   * Reads and discards until end of stream, blocking until the writer closes it.
   */
  private void eat(InputStream in) throws IOException {
    byte[] buffer = new byte[1024];
    while (in.read(buffer) != -1);
  }

  /**
   * Only IOExceptions can match; see KERNEL_ERROR_PATTERN for the required message form.
   */
  public static boolean isExceptionFromKernel(Exception e) {
    if (e instanceof IOException) {
      return KERNEL_ERROR_PATTERN.matcher(e.getMessage()).matches();
    }
    return false;
  }

  /**
   * Throws IllegalArgumentException when the message does not match, so check
   * isExceptionFromKernel first; getKernelMsg behaves the same way.
   */
  public static int getKernelStatus(IOException e) {
    Matcher match = KERNEL_ERROR_PATTERN.matcher(e.getMessage());
    if (match.matches()) {
      return Integer.parseInt(match.group(KERNEL_STATUS_GROUP));
    }
    throw new IllegalArgumentException("IOException not returned by kernel", e);
  }

  public static String getKernelMsg(IOException e) {
    Matcher match = KERNEL_ERROR_PATTERN.matcher(e.getMessage());
    if (match.matches()) {
      return match.group(KERNEL_MSG_GROUP);
    }
    throw new IllegalArgumentException("IOException not returned by kernel", e);
  }

  public static boolean isExceptionFromTool(Exception e) {
    if (e instanceof IOException) {
      return EXCEPTION_MSG_PATTERN.matcher(e.getMessage()).matches();
    }
    return false;
  }

  /**
   * Throws IllegalArgumentException when the message is not one built by close(), so check
   * isExceptionFromTool first.
   */
  public static int getToolStatus(IOException e) {
    Matcher match = EXCEPTION_MSG_PATTERN.matcher(e.getMessage());
    if (match.matches()) {
      return Integer.parseInt(match.group(TOOL_STATUS_GROUP));
    }
    throw new IllegalArgumentException("IOException not returned by tool", e);
  }

  public static String getToolMsg(IOException e) {
    Matcher match = EXCEPTION_MSG_PATTERN.matcher(e.getMessage());
    if (match.matches()) {
      return match.group(TOOL_MSG_GROUP);
    }
    throw new IllegalArgumentException("IOException not returned by tool", e);
  }

  /**
   * Quoted text becomes one argument without its quotes, and unquoted text splits on spaces: ls -l
   * "my dir" x gives ls, -l, my dir, x. An empty command gives an empty array, and an odd number
   * of quotes throws.
   */
  public static String[] splitCommand(String command) {
    ArrayList<String> args = new ArrayList<String>();
    int offset, endOffset, oldOffset = 0;
    while ((offset = command.indexOf("\"", oldOffset)) != -1) {
      String[] pieces = command.substring(oldOffset, offset).split(" ");
      for (String piece : pieces) {
        if (piece.length() > 0) {
          args.add(piece);
        }
      }

      endOffset = command.indexOf("\"", offset + 1);
      if (endOffset == -1) {
        throw new IllegalArgumentException("Invalid command line (unmatched double quotes): " + command);
      }
      args.add(command.substring(offset + 1, endOffset));
      oldOffset = endOffset + 1;
    }
    // Handles the text after the last closing quote, or the whole command when it has no quotes;
    // empty pieces from repeated spaces are dropped.
    String[] pieces = command.substring(oldOffset).split(" ");
    for (String piece : pieces) {
      if (piece.length() > 0) {
        args.add(piece);
      }
    }

    return args.toArray(new String[args.size()]);
  }

  /**
   * Interactive loop: runs each entered command and prints its output. An empty line or the end
   * of input ends the loop.
   */
  public static void main(String[] args) throws IOException {
    InputStreamReader isr = new InputStreamReader(System.in);
    BufferedReader br = new BufferedReader(isr);
    while (true) {
      System.out.print("Command: ");
      String command = br.readLine();
      if (command == null || command.length() == 0) {
        return;
      }
      System.out.println("----");
      ProcessInputStream inputStream = null;
      try {
        inputStream = createStream(command);
        IoUtil.copy(inputStream, System.out);
        // close() raises a non-zero exit code as an exception; the safeClose in finally then finds
        // _process null and only unregisters the stream.
        inputStream.close();
      } 
      catch (Throwable e) {
        System.err.println("Exception: " + e.getMessage());
        e.printStackTrace(System.err);
      }
      finally {
      	IoUtil.safeClose(inputStream);
      }
    }
  }

  public Process getProcess() {
    return _process;
  }

  /**
   * The close is triggered by the first end of stream that a read returns.
   */
  public void setCloseAtEnd(boolean closeAtEnd) {
    _closeAtEnd = closeAtEnd;
  }

  public void pipeStderrToStdout() {
    _pipeStderr = true;
  }

  public static Logger getLogger() {
    return logger;
  }

  /**
   * Calling this starts the process if it has not been started yet.
   */
  public OutputStream getStdIn() throws IOException {
    init();
    return _process.getOutputStream();
  }

  /**
   * Clears the whole builder environment, inherited variables included, then adds entries split at
   * the first '=': "A=b=c" sets A to "b=c", and an entry without '=' is logged and skipped. A null
   * array leaves the environment empty.
   */
  public void setEnvironment(String[] env) {
    _processBuilder.environment().clear();

    if (env != null) {
      for (String variable: env) {
        String[] values = variable.split("=", 2);
        if (values.length == 2) {
          setEnvironmentVariable(values[0], values[1]);
        } else {
          logger.warn("Could not set environment:" + variable);
        }
      }
    }
  }

  public Integer getExitCode() {
    return _exitCode;
  }
  
  /**
   * Returns the synchronized registry set itself, not a copy.
   */
  static Set<ProcessInputStream> getOpenStreams() {
  	return _openStreams;
  }
  
  /**
   * Runs the hook logic on a new thread and waits for it, then clears _shutdown so streams can be
   * created again.
   */
  static void shutdown() throws InterruptedException {
  	ShutdownHook sh = new ShutdownHook();
  	sh.start();
  	sh.join();
  	_shutdown = false;
  }
  
  /**
   * Once _shutdown is set under the write lock, constructors are rejected and the set can only
   * shrink, so the loop ends.
   */
  private static class ShutdownHook extends Thread {
  	public void run() {
  		
  		_shutdownLock.writeLock().lock();
  		try {
  			_shutdown = true;
  		}finally {
  			_shutdownLock.writeLock().unlock();
  		}
  		
  		while(!_openStreams.isEmpty()) {
  			// first() is the oldest stream; it is removed before closing, and the removal inside
  			// close() then finds nothing to remove.
  			ProcessInputStream toClose = _openStreams.first();
  			_openStreams.remove(toClose);
  			IoUtil.safeClose(toClose);
  		}
  	}
  }
}
