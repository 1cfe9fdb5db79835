/*
 * Passes a URL and a script text to Scraper.add, then prints what scrape returns for that URL and
 * an inline HTML page.
 */
package com.galvozo.scraper;

public class Main {
    public static void main(String[] args) {
        Scraper s = new Scraper();
        s.add("https://scraper.example/", "test={'name':\"jane\", 'age':`div`.text}\nout={filtered:test[_index - 1].age}");
        System.out.println(s.scrape("<html><body><div><p>why?</p></div><div><p>why not?</p></div></body></html>", "https://scraper.example/"));
    }
}
