package uk.co.lanbetro.core.utils;

/**
 * Builds a UTF-8 HTML document from paragraphs of HTML, in the order they are added.
 */
public class HtmlPage {

    private final StringBuilder mBody = new StringBuilder();

    public void addParagraph(String html) {
        mBody.append("<p>").append(html).append("</p>");
    }

    public String page() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + mBody + "</body></html>";
    }
}
