/*
 * Runs real commands through ProcessInputStream to read their output, feed stdin, set the
 * environment and merge stderr. It also checks exit codes, how failures are reported as
 * IOExceptions, how command strings and kernel error messages are split, and how shutdown clears
 * the set of open streams. Several tests need /bin/sh, echo, cat and sleep on the path.
 */
package net.ralrolin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProcessInputStreamTest {

	/**
	 * Copies until end of stream and decodes the bytes as UTF-8.
	 */
	private static String readAll(ProcessInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IoUtil.copy(in, out);
		return out.toString("UTF-8");
	}

	@Test
	public void readsOutputAndExitCode() throws IOException {
		// The quoted argument stays one word, so its double space survives into echo's output.
		ProcessInputStream echo = ProcessInputStream.createStream("echo hello \"big  world\"");
		assertEquals("hello big  world\n", readAll(echo));
		echo.close();
		assertEquals(Integer.valueOf(0), echo.getExitCode());
		// After close the stream is expected to report end of input rather than fail.
		assertEquals(-1, echo.read());

		ProcessInputStream cat = ProcessInputStream.createStream(new String[] {"cat"});
		cat.getStdIn().write("fed through stdin".getBytes("UTF-8"));
		// Closing stdin gives cat end of input; without it cat would wait and the read below would
		// never end.
		IoUtil.safeClose(cat.getStdIn());
		// With close-at-end, reading to the end closes the stream, so the exit code is expected
		// without an explicit close.
		cat.setCloseAtEnd(true);
		assertEquals("fed through stdin", readAll(cat));
		assertEquals(Integer.valueOf(0), cat.getExitCode());
	}

	@Test
	public void environmentAndMergedStderr() throws IOException {
		ProcessInputStream env = ProcessInputStream.createStream(new String[] {"/bin/sh", "-c", "echo $A$B"});
		// The environment is set after createStream yet still reaches the child; "A=b=c" splits at
		// the first '=' only, and "NOVALUE" leaves B empty in the output.
		env.setEnvironment(new String[] {"A=b=c", "NOVALUE"});
		assertEquals("b=c\n", readAll(env));
		env.close();

		ProcessInputStream merged = ProcessInputStream.createStream(new String[] {"/bin/sh", "-c", "echo err >&2"});
		merged.pipeStderrToStdout();
		assertEquals("err\n", readAll(merged));
		merged.close();
	}

	@Test
	public void nonZeroExitThrowsWithStderr() throws IOException {
		// Closing stdout and then sleeping ends stdout while the process still runs, so finish
		// must wait for the exit to get status 3.
		ProcessInputStream failing = ProcessInputStream.createStream(new String[] {"/bin/sh", "-c", "echo oops >&2; exec >&-; sleep 0.5; exit 3"});
		try {
			failing.finish();
			fail("expected IOException");
		} catch (IOException e) {
			assertTrue(ProcessInputStream.isExceptionFromTool(e));
			assertFalse(ProcessInputStream.isExceptionFromKernel(e));
			assertEquals(3, ProcessInputStream.getToolStatus(e));
			// The stderr text is expected with a leading newline.
			assertEquals("\noops", ProcessInputStream.getToolMsg(e));
		}
		assertEquals(Integer.valueOf(3), failing.getExitCode());
	}

	@Test
	public void splitsCommand() {
		// Runs of spaces separate words and are dropped, and quotes group a word; an unclosed
		// quote is rejected.
		assertArrayEquals(new String[] {"ls", "my dir", "-l"}, ProcessInputStream.splitCommand("ls  \"my dir\" -l"));
		try {
			ProcessInputStream.splitCommand("ls \"my dir");
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void parsesKernelErrors() {
		// Messages of the form "error=N, text" count as kernel failures: N gives the status and
		// the text after the comma gives the message.
		IOException kernel = new IOException("error=12, Cannot allocate memory");
		assertTrue(ProcessInputStream.isExceptionFromKernel(kernel));
		assertFalse(ProcessInputStream.isExceptionFromTool(kernel));
		assertEquals(ProcessInputStream.KERNEL_STATUS_OUTOFMEMORY, ProcessInputStream.getKernelStatus(kernel));
		assertEquals("Cannot allocate memory", ProcessInputStream.getKernelMsg(kernel));
		try {
			ProcessInputStream.getKernelStatus(new IOException("No such file"));
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void shutdownClosesOpenStreams() throws Exception {
		ProcessInputStream open = ProcessInputStream.createStream("cat");
		// Asking for stdin here is what the test relies on to put the stream in the open set.
		open.getStdIn();
		assertTrue(ProcessInputStream.getOpenStreams().contains(open));
		ProcessInputStream.shutdown();
		assertFalse(ProcessInputStream.getOpenStreams().contains(open));
		assertEquals(null, open.getProcess());
	}
}
