/*
 * Runs an interactive read-eval-print loop on standard input. Each line goes to one Pyj instance,
 * and the loop prints the elapsed microseconds and the result. A SyntaxError or other PyError
 * prints its position or message instead of a result, and the loop then goes on to the next line.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.errors.PyError;
import com.galvozo.pyj.errors.SyntaxError;

public class Main {
	public static void main(String[] args) {
		java.util.Scanner sc = new java.util.Scanner(System.in);
		Pyj pyj = new Pyj();
		System.out.println("PyForJ v1.0.");
		System.out.println("By Jamie Doe.");
		System.out.println(
				"Interactive commands are ':about',':help',':author' and ':exit' .\n");

		System.out.println("Welcome to Python.");

		System.out.print(">>> ");

		// The loop ends only on a line equal to "exit" in any case; every other line, including
		// the colon commands named in the banner, goes to execute.
		for (String s = sc.nextLine(); !s.equalsIgnoreCase("exit");) {
			long start = System.nanoTime();
			String ret;
			try {
				ret = pyj.execute(s).toString();
			} catch (SyntaxError e) {
				ret = "SyntaxError at " + e.at()
						+ (e.expected() != null ? ". Expected '" + e.expected()
								+ "'" : "");
				e.printStackTrace();
			} catch (PyError e) {
				ret = e.getClass().getSimpleName() + "::" + e.getMessage();
				e.printStackTrace();
			}
			long end = System.nanoTime();

			// The nanosecond difference divided by 1000 gives microseconds, so 2,500,000 ns prints
			// as "2500:" followed by the result.
			System.out.println((end - start) / 1000L + ":" + ret);

			System.out.print(">>> ");

			s = sc.nextLine();
		}
		System.out.println("Python is shutting down.");

		sc.close();
	}
}
