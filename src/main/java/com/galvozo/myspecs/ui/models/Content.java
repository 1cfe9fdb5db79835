/*
 * Downloads a review page with Jsoup and turns its HTML into an ordered list of SpecBase items,
 * such as rating, titles, image sliders, text, images, embedded web views and spins. Results are
 * kept per URL in a static map until clearCache is called. get builds the page navigation and the
 * title, then hands the body to parse, which walks the children of the element with id
 * "review-body" and maps each one by its tag name. A cache hit returns the stored instance itself,
 * and assign copies another instance's fields into an existing one.
 */
package com.galvozo.myspecs.ui.models;

import com.galvozo.macros.Strings;
import com.galvozo.utils.Config;
import com.galvozo.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Content {
	public static void clearCache() {
		cache.clear();
	}
	/**
	 * Builds a new pages array holding the same Page objects, and refills content with the other
	 * list's items. A Content whose pages is still null, such as a fresh instance, makes
	 * Arrays.copyOf throw NullPointerException.
	 */
	public void assign(Content other) {
		this.title = other.title;
		this.commentsUrl = other.commentsUrl;
		this.pages = Arrays.copyOf(other.pages, other.pages.length);
		this.selected = other.selected;
		this.content.clear();
		this.content.addAll(other.content);
	}
	
	public String title;
	public String commentsUrl;
	public Page[] pages;
	public int selected;
	/**
	 * Items are appended in page order: rating first when present, then the title, then the body,
	 * then an optional COMMENTS title.
	 */
	public final List<SpecBase> content = new ArrayList<>();
	
	/**
	 * Keyed by the exact review URL string, so the same page under a different URL is fetched
	 * again.
	 */
	private static final Map<String, Content> cache = new HashMap<>();
	
	/**
	 * Appends to the given list rather than replacing it. Jsoup's getElementById returns null when
	 * there is no "review-body" element, which then throws on children().
	 */
	public static void parse(Document document, List<SpecBase> content) {
		final Elements elements = document.getElementById("review-body").children();
		for (Element e : elements) {
			String tag = e.tagName();
			String className = e.className();
			if (tag.equals("p")) {
				// An image-row paragraph becomes one slider; each img URL is taken from onclick,
				// else a direct image href, else the thumbnail src.
				if (className.contains("image-row")) {
					final Elements images = e.getElementsByTag("img");
					String[] imageUrls = new String[images.size()];
					for (int i = 0; i < images.size(); i++) {
						boolean hasRealImage = false;
						Element image = images.get(i);
						if (image.parent().tagName().equals("a")) {
							try {
								final String attr = image.parent().attr("onclick");
								// Skips "(" and the quote after it, and drops the quote before
								// ")", e.g. onclick "ShowImg2('a/b.jpg')" gives name "a/b.jpg" and
								// URL site + "/imgroot/a/b.jpg". With no parentheses the indices
								// become 1 and -2, substring throws, and the catch leaves
								// hasRealImage false.
								final String name = attr.substring(attr.indexOf("(") + 2, attr.indexOf(")") - 1);
								imageUrls[i] = attr.contains("ShowImg2") ? (Config.site("https://cdn.gsmarena.com") + "/imgroot/" + name) : (Config.site("https://cdn.gsmarena.com") + "/vv/" + name);
								hasRealImage = true;
							} catch (Throwable t) {
								Logger.wrap(t);
							}
						}
						// Accepts the link target only when it ends with .jpg, .png or .jpeg.
						if (!hasRealImage && image.parent().tagName().equals("a") && image.parent().hasAttr("href")) {
							String rawUrl = image.parent().attr("href");
							if (!Strings.isEmpty(rawUrl) && (rawUrl.endsWith(".jpg") || rawUrl.endsWith(".png") || rawUrl.endsWith(".jpeg"))) {
								imageUrls[i] = rawUrl;
								hasRealImage = true;
							}
						}
						if (!hasRealImage) {
							imageUrls[i] = image.attr("src");
						}
					}
					String comment;
					try {
						// first() is null when there is no font tag, so html() throws and the
						// comment becomes empty, adding no Text item.
						comment = e.getElementsByTag("font").first().html();
					} catch (Throwable t) {
						Logger.wrap(t);
						comment = "";
					}
					for (int i = 0; i < imageUrls.length; i++) {
						// Every slider URL gets the "fit:" prefix, whichever of the three sources
						// it came from.
						imageUrls[i] = "fit:" + imageUrls[i];
					}
					content.add(new Spec.Slider(imageUrls));
					if (!Strings.isEmpty(comment)) {
						content.add(new SpecBase.Text(comment));
					}
				} else if (e.children().size() > 0 && e.child(0).tagName().equals("iframe")) {
					String url = e.child(0).attr("src");
					// A protocol- or site-relative source is resolved against the page.
					if (url.startsWith("/")) {
						url = e.child(0).absUrl("src");
					}
					if (url.startsWith("www")) {
						url = "http://" + url;
					}
					content.add(new SpecBase.Web(url));
				} else {
					final Elements images = e.getElementsByTag("img");
					if (!images.isEmpty()) {
						content.add(new SpecBase.Image(images.first().attr("src")));
					} else {
						// make link urls absolute
						for (Element a : e.getElementsByTag("a")) {
							// absUrl resolves against the document's location; unresolvable hrefs
							// become empty.
							a.attr("href", a.absUrl("href"));
						}
						// Paragraphs holding only whitespace or images-free empty markup add
						// nothing.
						if (!e.text().isEmpty()) {
							content.add(new SpecBase.Text(e.html()));
						}
					}
				}
			} else if (tag.startsWith("font")) {
				if (!e.text().isEmpty())
					content.add(new SpecBase.Text(e.html()));
			} else if (tag.startsWith("strong")) {
				if (!e.text().isEmpty())
					content.add(new SpecBase.Text(e.html()));
			} else if (tag.startsWith("ul")) {
				final Elements elementsLi = e.getElementsByTag("li");
				final List<String> lines = new ArrayList<>(elementsLi.size());
				for (Element li : elementsLi) {
					if (!li.text().isEmpty() && !li.hasClass("shouldhide")) {
						// Bolds the text up to the first br, e.g. "Battery<br>5000 mAh" becomes "•
						// <b>Battery</b>5000 mAh"; items already starting with b keep their
						// markup. Items with class "shouldhide" are left out.
						if (!li.html().trim().startsWith("<b>")) {
							lines.add("• <b>" + li.html().replaceFirst("<br/?>", "</b>"));
						} else {
							lines.add("• " + li.html());
						}
					}
				}
				if (!lines.isEmpty()) {
					content.add(new SpecBase.Text(Strings.join("<br>", lines)));
				}
			} else if (tag.startsWith("table")) {
				final Elements itemsRows = e.getElementsByTag("tr");
				final List<String> lines = new ArrayList<>(itemsRows.size());
				for (Element tr : itemsRows) {
					final Elements itemsRowItems = tr.getElementsByTag("td");
					String[] values = new String[itemsRowItems.size()];
					for (int i = 0; i < itemsRowItems.size(); i++) {
						final Element td = itemsRowItems.get(i);
						values[i] = td.html();
					}
					if (values.length != 0) {
						// Cells are joined by two spaces, e.g. "RAM" and "8GB" give "• RAM  8GB";
						// rows without td cells are skipped.
						lines.add("• " + Strings.join("  ", values));
					}
				}
				if (!lines.isEmpty()) {
					content.add(new SpecBase.Text(Strings.join("<br>", lines)));
				}
			} else if (tag.startsWith("h")) {
				content.add(new Spec.Title(e.text()).setColor(2131099936));
			} else if (tag.equals("a")) {
				// Uses the same three-step URL choice as the slider, but only for the first img.
				final Elements elementsImages = e.getElementsByTag("img");
				if (!elementsImages.isEmpty()) {
					Element image = elementsImages.first();
					boolean hasRealImage = false;
					String realImageUrl = "";
					if (image.parent().tagName().equals("a")) {
						try {
							final String attr = image.parent().attr("onclick");
							final String name = attr.substring(attr.indexOf("(") + 2, attr.indexOf(")") - 1);
							realImageUrl = attr.contains("ShowImg2") ? (Config.site("https://cdn.gsmarena.com") + "/imgroot/" + name) : (Config.site("https://cdn.gsmarena.com") + "/vv/" + name);
							hasRealImage = true;
						} catch (Throwable t) {
							Logger.wrap(t);
						}
					}
					if (!hasRealImage && image.parent().tagName().equals("a") && image.parent().hasAttr("href")) {
						String rawUrl = image.parent().attr("href");
						if (!Strings.isEmpty(rawUrl) && (rawUrl.endsWith(".jpg") || rawUrl.endsWith(".png") || rawUrl.endsWith(".jpeg"))) {
							realImageUrl = rawUrl;
							hasRealImage = true;
						}
					}
					if (!hasRealImage) {
						realImageUrl = image.attr("src");
					}
					content.add(new SpecBase.Image(realImageUrl));
				} else {
					if (!e.text().isEmpty())
						content.add(new SpecBase.Text("<a href=\"" + e.absUrl("href") + "\">" + e.text() + "</a>"));
				}
			} else if (tag.equals("img")) {
				content.add(new SpecBase.Image(e.attr("src")));
			} else if (tag.equals("iframe")) {
				String url = e.attr("src");
				while (url.startsWith("/")) {
					url = url.substring(1);
				}
				if (url.startsWith("www")) {
					url = "http://" + url;
				}
				content.add(new SpecBase.Web(url));
			} else {
				final Elements scripts = e.getElementsByTag("script");
				if (!scripts.isEmpty()) {
					final String script = scripts.first().html();
					// For a script starting with showSpin, the URL is the text between the first
					// and last double quote, e.g. showSpin("path/") gives "path/".
					if (!Strings.isEmpty(script) && script.startsWith("showSpin")) {
						Logger.e("Spin url: %s", script);
						final String url = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
						content.add(new SpecBase.Spin(url));
						content.add(new SpecBase.Text("<b>360 spin</b>"));
					}
				} else {
					final Elements images = e.getElementsByTag("img");
					if (!images.isEmpty()) {
						content.add(new SpecBase.Image(images.first().attr("src")));
					}
					// Only plain text longer than five characters is kept, without markup.
					if (e.text().length() > 5) {
						content.add(new SpecBase.Text(e.text()));
					}
				}
			}
		}
	}
	
	/**
	 * A failed fetch or parse throws to the caller and stores nothing, since the cache entry is
	 * put only at the end.
	 */
	public static Content get(String reviewUrl) throws Throwable {
		final Content cached = cache.get(reviewUrl);
		if (cached != null) {
			return cached;
		}
		final Document document = Jsoup.connect(reviewUrl).timeout(30000).header("User-Agent", "Mozilla/5.0").get();
		Content result = new Content();
		// update score
		final Element score = document.getElementsByClass("score").first();
		if (score != null) {
			result.content.add(new SpecBase.Rating(Config.parseFloat(score.text())));
		}
		// update pages
		final List<Page> pages = new ArrayList<>();
		final Element pageOptions = document.getElementsByClass("page-options").first();
		if (pageOptions != null) {
			final Elements pageLinks = pageOptions.children();
			for (int i = 0; i < pageLinks.size(); i++) {
				Element page = pageLinks.get(i).child(0);
				// The loop stops at the first link whose text is shorter than two characters, so i
				// always equals the index the Page gets in the list.
				if (page.text().length() < 2) {
					break;
				}
				String url;
				// A "#" link marks the page being shown; it keeps the requested URL and its index
				// becomes selected.
				if (page.attr("href").equals("#")) {
					url = reviewUrl;
					result.selected = i;
				} else {
					url = page.absUrl("href");
				}
				pages.add(new Page(page.text(), url));
			}
		} else {
			// Without page options there is a single "Main" page, which is selected.
			pages.add(new Page("Main", reviewUrl));
			result.selected = 0;
		}
		result.pages = pages.toArray(new Page[pages.size()]);
		// parse title
		result.title = document.getElementsByClass("article-info-name").first().html();
		final Elements articleInfoSubtitles = document.getElementsByClass("article-info-subtitle");
		if (!articleInfoSubtitles.isEmpty()) {
			result.title += ": " + articleInfoSubtitles.first().html();
		}
		result.content.add(new Spec.Title(result.title).setColor(2131099936));
		// parse content
		parse(document, result.content);
		final Elements specsLink = document.getElementsByClass("meta-link-specs");
		if (!specsLink.isEmpty()) {
			specsLink.first().child(0).absUrl("href");
			specsLink.first().child(0).text();
		}
		final Elements opinions = document.getElementsByClass("meta-link-opinions");
		if (!opinions.isEmpty()) {
			// A comments link sets commentsUrl and ends the list with a COMMENTS title.
			result.commentsUrl = opinions.first().child(0).absUrl("href");
			result.content.add(new Spec.Title("COMMENTS"));
		}
		cache.put(reviewUrl, result);
		return result;
	}
	
	public static class Page {
		/**
		 * Holds a navigation label and its absolute URL.
		 */
		public Page(String title, String url) {
			this.title = title;
			this.url = url;
		}
		public final String title;
		public final String url;
	}
}
