// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.AlertCallback;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.PrintHtmlCallback;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.print.SystemPrinter;

import java.util.Optional;

/** A loaded document. There is no script engine: only "window" evaluates. */
public final class Frame {
	private final Browser browser;
	private final String html;
	private final JsObject window = new JsObject();

	public Frame(Browser browser, String html) {
		this.browser = browser;
		this.html = html;
		// The page's open, alert and print are Java lambdas on this window object here, where
		// JxBrowser gets them from Chromium's own script engine.
		window.putProperty("open", (JsFunctionCallback) args -> {
			open(args[0].toString());
			return null;
		});
		window.putProperty("alert", (JsFunctionCallback) args -> {
			AlertCallback alert = browser.callback(AlertCallback.class);
			if (alert != null) {
				alert.on(new AlertCallback.Params(browser.url(), args[0].toString()), new AlertCallback.Action());
			}
			return null;
		});
		window.putProperty("print", (JsFunctionCallback) args -> {
			print();
			return null;
		});
	}

	public Browser browser() {
		return browser;
	}

	/** The stand-in makes no sub-frames: every document is a top-level one. */
	public boolean isMain() {
		return true;
	}

	public String html() {
		return html;
	}

	public Object executeJavaScript(String script) {
		return script.equals("window") ? window : null;
	}

	public void print() {
		PrintCallback print = browser.callback(PrintCallback.class);
		if (print != null) {
			// The print action offers one fixed default printer whose job completes at once, where
			// JxBrowser lists the system's real printers.
			print.on(new PrintCallback.Params(), new PrintCallback.Action(() -> browser.callback(PrintHtmlCallback.class).on(
					new PrintHtmlCallback.Params(new PrintHtmlCallback.Printers(Optional.of(new SystemPrinter<>(new SystemPrinter.HtmlSettings())))),
					new PrintHtmlCallback.Action())));
		}
	}

	private void open(String url) {
		CreatePopupCallback create = browser.callback(CreatePopupCallback.class);
		if (create != null && create.on(new CreatePopupCallback.Params(url)) != CreatePopupCallback.Response.create()) {
			return;
		}
		Browser popup = browser.engine().newBrowser();
		popup.navigation().loadUrl(url);
		OpenPopupCallback opened = browser.callback(OpenPopupCallback.class);
		if (opened != null) {
			opened.on(new OpenPopupCallback.Params(popup));
		}
	}
}
