/*
 * Tests a child-first loader with classes compiled at run time into temporary directories, loaded
 * through NBClassLoader above a parent URLClassLoader. The first test checks five things: a class
 * present in both places comes from the child, a parent-only class comes from the parent,
 * java.lang.String still resolves, a repeated load returns the same Class, and a missing name
 * fails. It also captures standard output to check the messages printed while loading. The second
 * test races eight threads on one class to check that each gets the child's definition.
 */
package com.velrator.cl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Child-first class loading */
class NBClassLoaderTest {

	static URL compile(Path dir, String name, String source) throws Exception {
		Path src = dir.resolve(name + ".java");
		Files.writeString(src, source);
		// The compiler returns 0 on success. With -d, the class files land under dir/demo to match
		// the package, so dir's URL works as the classpath root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		return dir.toUri().toURL();
	}

	static String greeter(String who) {
		return "package demo; public class Greeter { public String toString() { return \"" + who + "\"; } }";
	}

	@Test
	void childFirstThenParentFallbackWithCacheAndMessages(@TempDir Path tmp) throws Exception {
		Path p = Files.createDirectories(tmp.resolve("parent")), c = Files.createDirectories(tmp.resolve("child"));
		compile(p, "Greeter", greeter("parent"));
		URL parentUrl = compile(p, "OnlyParent", "package demo; public class OnlyParent {}");
		PrintStream out = System.out;
		ByteArrayOutputStream msgs = new ByteArrayOutputStream();
		// A null parent for the parent loader keeps the application classpath out of the lookup,
		// so only its own directory and the bootstrap classes are visible to it.
		try (URLClassLoader parent = new URLClassLoader(new URL[] { parentUrl }, null);
				NBClassLoader loader = new NBClassLoader(new URL[] { compile(c, "Greeter", greeter("child")) }, parent)) {
			// Output is redirected only after both loaders exist and is restored in finally, so
			// the captured log holds just the loading messages.
			System.setOut(new PrintStream(msgs, true));
			Class<?> greeter = loader.loadClass("demo.Greeter");
			assertSame(loader, greeter.getClassLoader());
			assertEquals("child", greeter.getDeclaredConstructor().newInstance().toString());
			assertSame(parent, loader.loadClass("demo.OnlyParent").getClassLoader());
			assertSame(String.class, loader.loadClass("java.lang.String"));
			assertSame(greeter, loader.loadClass("demo.Greeter")); // cached, not defined twice
			assertThrows(ClassNotFoundException.class, () -> loader.loadClass("demo.Missing"));
		} finally {
			System.setOut(out);
		}
		String log = msgs.toString();
		assertTrue(log.contains("current-loadClassName---------demo.Greeter"));
		assertTrue(log.contains("findClass---------class demo.Greeter"));
		assertTrue(log.contains("loadClass---------class demo.OnlyParent"));
		assertTrue(log.contains("className.get---------class demo.Greeter"));
	}

	@Test
	void concurrentLoadsOfOneClassGiveOneClassFromTheChild(@TempDir Path tmp) throws Exception {
		URL url = compile(tmp, "Greeter", greeter("child"));
		ExecutorService pool = Executors.newFixedThreadPool(8);
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
			for (int round = 0; round < 20; round++) {
				try (URLClassLoader parent = new URLClassLoader(new URL[0], null);
						NBClassLoader loader = new NBClassLoader(new URL[] { url }, parent)) {
					// The barrier releases all eight tasks together so their loadClass calls
					// overlap. Each of the 20 rounds uses a fresh loader pair, so every round is a
					// new race.
					CyclicBarrier start = new CyclicBarrier(8);
					Callable<Class<?>> load = () -> {
						start.await();
						return loader.loadClass("demo.Greeter");
					};
					Future<?>[] results = new Future<?>[8];
					for (int i = 0; i < 8; i++) {
						results[i] = pool.submit(load);
					}
					for (Future<?> result : results) {
						assertSame(loader, ((Class<?>) result.get()).getClassLoader());
					}
				}
			}
		} finally {
			System.setOut(out);
			pool.shutdown();
		}
	}

}
