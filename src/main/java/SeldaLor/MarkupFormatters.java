/*
 * Formatters that turn an attribute value into HTML markup or into a chart URL, each a
 * BaseFunction whose getDescription states its parameters and whose format builds the result. Text
 * placed in markup goes through MarkupFormatters.esc, and ids placed in script strings go through
 * EncodeFormatters.escapeScript. Both highlight formatters share MarkupFormatters.highlight, and
 * the CAPTCHA takes its random layout from the shared SecureRandom.
 */
package SeldaLor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The markup formatters: they wrap the attribute value in HTML; text is always escaped. */
final class MarkupFormatters {
    /**
     * Shared by every CAPTCHA drawing for its noise lines and for each character's offset and
     * turn.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    private MarkupFormatters() {
    }

    /**
     * A null value is escaped as the empty string, so no formatter writes the word null.
     */
    static String esc(String s) {
        return EncodeFormatters.encodeMarkup(s == null ? "" : s, false);
    }

    static String url(String s) {
        // URLEncoder writes a space as '+' and a literal plus as %2B, so replacing '+' changes
        // only spaces to %20: "50 %" becomes "50%20%25".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Wraps each match of the pattern in a span with the style. */
    static String highlight(String value, Pattern p, String style) {
        Matcher m = p.matcher(value);
        StringBuilder sb = new StringBuilder();
        // last is the index just past the previous match; the text between matches, and the tail
        // after the final one, is only escaped.
        int last = 0;
        while (m.find()) {
            // A zero-length match would give an empty span, so it is skipped and its text stays in
            // the next unmatched stretch.
            if (m.end() == m.start()) {
                continue;
            }
            sb.append(esc(value.substring(last, m.start())));
            sb.append("<span style=\"").append(esc(style)).append("\">").append(esc(m.group())).append("</span>");
            last = m.end();
        }
        return sb.append(esc(value.substring(last))).toString();
    }
}

class AddStyleFormatter extends BaseFunction {
    public String getDescription() {
        return info("style", "Wraps the attribute value in a span with the CSS style.", "The styled HTML.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The style comes from the first parameter through required; it is escaped for the
        // attribute just as the value is for the content.
        return "<span style=\"" + MarkupFormatters.esc(required(params, 0, "style")) + "\">" + MarkupFormatters.esc(value) + "</span>";
    }
}

class ToBoldFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Wraps the attribute value in bold tags.", "The HTML.");
    }

    public String format(String value, String[] params) {
        return "<b>" + MarkupFormatters.esc(value) + "</b>";
    }
}

class ToItalicFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Wraps the attribute value in italic tags.", "The HTML.");
    }

    public String format(String value, String[] params) {
        return "<i>" + MarkupFormatters.esc(value) + "</i>";
    }
}

class ToAnchorFormatter extends BaseFunction {
    public String getDescription() {
        return info("[text]", "Makes the attribute value a named anchor, with the text (default none).", "The HTML anchor.");
    }

    public String format(String value, String[] params) {
        // The value becomes the anchor name and the first parameter its text, empty when none is
        // given.
        return "<a name=\"" + MarkupFormatters.esc(value) + "\">" + MarkupFormatters.esc(param(params, 0, "")) + "</a>";
    }
}

class ToLinkFormatter extends BaseFunction {
    public String getDescription() {
        return info("[text][, target]", "Makes the URL in the attribute value a link showing the text (default the URL).", "The HTML link.");
    }

    public String format(String value, String[] params) {
        // The target attribute is written only when a second parameter is given; the link text
        // defaults to the value itself.
        String target = param(params, 1, null);
        return "<a href=\"" + MarkupFormatters.esc(value) + "\""
            + (target == null ? "" : " target=\"" + MarkupFormatters.esc(target) + "\"") + ">"
            + MarkupFormatters.esc(param(params, 0, text(value))) + "</a>";
    }
}

class ToMailtoFormatter extends BaseFunction {
    public String getDescription() {
        return info("[text]", "Makes the e-mail address in the attribute value a mailto link.", "The HTML link.");
    }

    public String format(String value, String[] params) {
        // The address follows mailto: escaped as markup but not URL-encoded, and the shown text
        // defaults to the address.
        return "<a href=\"mailto:" + MarkupFormatters.esc(value) + "\">" + MarkupFormatters.esc(param(params, 0, text(value))) + "</a>";
    }
}

class HighlightFormatter extends BaseFunction {
    public String getDescription() {
        return info("text[, style]", "Highlights each occurrence of the text (ignoring case) in the attribute value.", "The HTML.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // Quoting makes the text match literally, so "a.b" matches only "a.b"; with both flags
        // case is ignored for non-ASCII letters too, and "Tea tea" gets two spans for the text
        // "tea".
        Pattern p = Pattern.compile(Pattern.quote(required(params, 0, "text")), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return MarkupFormatters.highlight(text(value), p, param(params, 1, "background-color:yellow"));
    }
}

class HighlightWordFormatter extends BaseFunction {
    public String getDescription() {
        return info("word[, style]", "Highlights each whole-word occurrence of the word (ignoring case) in the attribute value.", "The HTML.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The lookbehind and lookahead require that no letter, digit or underscore touches the
        // match, so "cat" is marked in "a cat." but not in "cats" or "cat_1".
        Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(required(params, 0, "word")) + "(?![\\p{L}\\p{N}_])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return MarkupFormatters.highlight(text(value), p, param(params, 1, "background-color:yellow"));
    }
}

class YuiButtonFormatter extends BaseFunction {
    public String getDescription() {
        return info("[label]", "Returns the markup and script of a YUI push button whose id is the attribute value.", "The HTML.");
    }

    public String format(String value, String[] params) {
        // The same value is HTML-escaped for the id attribute and separately script-escaped for
        // the Button constructor, since it appears in both places.
        String id = MarkupFormatters.esc(value);
        return "<span id=\"" + id + "\" class=\"yui-button yui-push-button\"><span class=\"first-child\"><button type=\"button\">"
            + MarkupFormatters.esc(param(params, 0, text(value))) + "</button></span></span>"
            + "<script type=\"text/javascript\">new YAHOO.widget.Button(\"" + EncodeFormatters.escapeScript(text(value), true) + "\");</script>";
    }
}

class YuiDatePickerFormatter extends BaseFunction {
    public String getDescription() {
        return info("[date]", "Returns a text input named by the attribute value with a YUI calendar that fills it.", "The HTML.");
    }

    public String format(String value, String[] params) {
        String id = MarkupFormatters.esc(value);
        // js is the id escaped for a script string; the calendar's container takes the id plus
        // "_cal".
        String js = EncodeFormatters.escapeScript(text(value), true);
        // The select handler reads d as year, month and day and writes them joined by hyphens,
        // padding month and day below 10 with a zero, so 3 and 7 become 03 and 07.
        return "<input type=\"text\" id=\"" + id + "\" name=\"" + id + "\" value=\"" + MarkupFormatters.esc(param(params, 0, "")) + "\"/>"
            + "<div id=\"" + id + "_cal\"></div><script type=\"text/javascript\">(function(){"
            + "var cal=new YAHOO.widget.Calendar(\"" + js + "_cal\");"
            + "cal.selectEvent.subscribe(function(t,a){var d=a[0][0];"
            + "document.getElementById(\"" + js + "\").value=d[0]+\"-\"+(d[1]<10?\"0\":\"\")+d[1]+\"-\"+(d[2]<10?\"0\":\"\")+d[2];});"
            + "cal.render();})();</script>";
    }
}

class YuiRteFormatter extends BaseFunction {
    public String getDescription() {
        return info("[width][, height]", "Returns a text area named by the attribute value with a YUI rich text editor.", "The HTML.");
    }

    public String format(String value, String[] params) {
        String id = MarkupFormatters.esc(value);
        // Width and height default to 600px and 300px and, like the id, are escaped as script
        // strings.
        return "<textarea id=\"" + id + "\" name=\"" + id + "\"></textarea><script type=\"text/javascript\">"
            + "new YAHOO.widget.Editor(\"" + EncodeFormatters.escapeScript(text(value), true) + "\",{width:\""
            + EncodeFormatters.escapeScript(param(params, 0, "600px"), true) + "\",height:\""
            + EncodeFormatters.escapeScript(param(params, 1, "300px"), true) + "\",handleSubmit:true}).render();</script>";
    }
}

class GoogleMeterFormatter extends BaseFunction {
    public String getDescription() {
        return info("[label][, width][, height]", "Returns the URL of a Google-O-Meter chart showing the attribute value (0 to 100).", "The chart URL.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // toPlainString keeps an exponent form out of the chart data, and the same text is the
        // default label.
        String v = number(value).toPlainString();
        int w = intParam(params, 1, 250);
        int h = intParam(params, 2, 100);
        String label = param(params, 0, v);
        // The chart size is width x height, 250x100 when neither is given; only the label needs
        // URL-encoding.
        return "https://chart.googleapis.com/chart?cht=gom&chs=" + w + "x" + h + "&chd=t:" + v + "&chl=" + MarkupFormatters.url(label);
    }
}

class GoogleQrCodeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[size]", "Returns the URL of a Google chart QR code that encodes the attribute value.", "The chart URL.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The QR code is square, size by size pixels, 150 when not given.
        int size = intParam(params, 0, 150);
        return "https://chart.googleapis.com/chart?cht=qr&chs=" + size + "x" + size + "&choe=UTF-8&chl=" + MarkupFormatters.url(text(value));
    }
}

/**
 * CAPTCHA: draws the attribute value as an SVG image, each character shifted and turned at random
 * over noise lines, and returns it as a data: URI for an img tag.
 */
class CaptchaFormatter extends BaseFunction {
    public String getDescription() {
        return info("[width][, height]", "Draws the attribute value as a distorted image for a CAPTCHA.", "A data: URI of the SVG image.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value);
        // An empty text would make the slot width below divide by zero, so it is refused here.
        if (v.isEmpty()) {
            throw new InfoException(name(), "There is no text to draw.");
        }
        // The default width gives 24 pixels per character plus a 20-pixel margin, at least 120:
        // five characters give 140.
        int w = intParam(params, 0, Math.max(120, v.length() * 24 + 20));
        int h = intParam(params, 1, 50);
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w).append("\" height=\"").append(h).append("\">");
        svg.append("<rect width=\"100%\" height=\"100%\" fill=\"#f4f4f4\"/>");
        // Six noise lines with random ends; 0x808080 plus a value below 0x7f7f7f lies between
        // 808080 and fffffe, so each colour is six hex digits.
        for (int i = 0; i < 6; i++) {
            svg.append("<line x1=\"").append(MarkupFormatters.RANDOM.nextInt(w)).append("\" y1=\"").append(MarkupFormatters.RANDOM.nextInt(h))
                .append("\" x2=\"").append(MarkupFormatters.RANDOM.nextInt(w)).append("\" y2=\"").append(MarkupFormatters.RANDOM.nextInt(h))
                .append("\" stroke=\"#").append(Integer.toHexString(0x808080 + MarkupFormatters.RANDOM.nextInt(0x7f7f7f))).append("\"/>");
        }
        // Each character gets an equal slot of the width less the 20-pixel margin: 140 wide and
        // five characters give 24.
        int step = (w - 20) / v.length();
        for (int i = 0; i < v.length(); i++) {
            // x starts after a 10-pixel margin and moves right by less than a quarter slot;
            // Math.max keeps nextInt's bound at least 1, as it requires, when the slot is under
            // four pixels.
            int x = 10 + i * step + MarkupFormatters.RANDOM.nextInt(Math.max(1, step / 4));
            // With the default height 50, y is 33 moved by -5 to +4, so 28 to 37, a baseline a
            // little below the middle.
            int y = h / 2 + 8 + MarkupFormatters.RANDOM.nextInt(Math.max(1, h / 5)) - h / 10;
            // Each character turns between -25 and 25 degrees about its own baseline point, drawn
            // at half the height as font size.
            int angle = MarkupFormatters.RANDOM.nextInt(51) - 25;
            svg.append("<text x=\"").append(x).append("\" y=\"").append(y).append("\" font-family=\"serif\" font-size=\"")
                .append(h / 2).append("\" transform=\"rotate(").append(angle).append(' ').append(x).append(' ').append(y)
                .append(")\">").append(MarkupFormatters.esc(String.valueOf(v.charAt(i)))).append("</text>");
        }
        svg.append("</svg>");
        // The SVG is encoded as UTF-8 and then Base64, so the data: URI carries it as an img
        // source with no further escaping.
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toString().getBytes(StandardCharsets.UTF_8));
    }
}
