// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.print.event.PrintCompleted;
import com.teamdev.jxbrowser.print.SystemPrinter;
import com.teamdev.jxbrowser.print.SystemPrinter.HtmlSettings;

import java.util.Optional;

public interface PrintHtmlCallback {
	void on(Params params, Action tell);

	record Params(Printers printers) {
	}

	record Printers(Optional<SystemPrinter<HtmlSettings>> defaultPrinter) {
	}

	final class Action {
		/** The stand-in printer takes the job and completes it. */
		public void proceed(SystemPrinter<HtmlSettings> printer) {
			printer.printJob().fire(new PrintCompleted(true));
		}
	}
}
