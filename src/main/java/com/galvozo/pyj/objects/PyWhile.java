package com.galvozo.pyj.objects;

import com.galvozo.pyj.Scanner;

/**
 * Keeps the scanner given at construction; getCd returns that same instance.
 */
public class PyWhile extends PyLoop {

	private final Scanner scanner;
	
	/**
     * <b>Constructeur</b><br>
     * Creer un objet PyWhile
     * @param sc scanner
     */
	public PyWhile(Scanner sc) {
		scanner = sc;
	}
	
	public Scanner getCd() {
		return scanner;
	}
	
}
