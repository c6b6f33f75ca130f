// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.print;

/** The stand-in printer: its job completes as soon as it is handed on. */
public final class SystemPrinter<T> {
	private final PrintJob<T> printJob;

	public SystemPrinter(T settings) {
		printJob = new PrintJob<>(settings);
	}

	public PrintJob<T> printJob() {
		return printJob;
	}

	public static final class HtmlSettings {
		public HtmlSettings paperSize(PaperSize paperSize) {
			return this;
		}

		public HtmlSettings colorModel(ColorModel colorModel) {
			return this;
		}

		public HtmlSettings copies(int copies) {
			return this;
		}

		public HtmlSettings enablePrintingBackgrounds() {
			return this;
		}

		public HtmlSettings pageRanges(PageRange... pageRanges) {
			return this;
		}

		public HtmlSettings orientation(Orientation orientation) {
			return this;
		}

		public void apply() {
		}
	}
}
