/*
 * Launches a stub server from stubs/ with the current JVM in single-file source mode and port 0.
 * It then blocks reading the first stdout line to learn the chosen port, and kills the process on
 * close. shared keeps one process per name for the whole run, closed by a shutdown hook.
 */
package com.elvalio.itelmobiledialer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs one of the stand-ins of stubs/ as its own process (`java stubs/Name.java 0`) and reads
 * the port it listens on from its first line ("listening on PORT").
 */
public final class StubProcess implements AutoCloseable
{
	/** The stand-ins shared by the tests of a run, by name; they end with the run. */
	private static final java.util.Map<String, StubProcess> SHARED = new java.util.HashMap<>();

	public final int port;
	private final Process process;

	/** The stand-in of this name that the tests share, started on first use. */
	public static synchronized StubProcess shared(String name)
	{
		StubProcess stub = SHARED.get(name);
		if (stub == null)
		{
			try
			{
				stub = new StubProcess(name);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			SHARED.put(name, stub);
			Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
		}
		return stub;
	}

	public StubProcess(String name) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The stubs path is relative, so the working directory must hold stubs/; stderr is
		// inherited so the stub's errors appear in the run's output.
		process = new ProcessBuilder(java, "stubs/" + name + ".java", "0").redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the stub prints a line; if it exits first, line is null.
		String line = out.readLine();
		if (line == null || !line.startsWith("listening on "))
		{
			process.destroyForcibly();
			throw new IllegalStateException(name + " did not start: " + line);
		}
		// "listening on 40123" gives port 40123; text that is not a number throws
		// NumberFormatException.
		port = Integer.parseInt(line.substring("listening on ".length()).trim());
	}

	@Override
	public void close()
	{
		// Kills the process at once; nothing after the first line is ever read from its output.
		process.destroyForcibly();
	}
}
