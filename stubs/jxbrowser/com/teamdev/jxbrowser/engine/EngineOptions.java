// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/** Kept by the engine; the stand-in does not otherwise use them. */
public record EngineOptions(RenderingMode renderingMode, Path userDataDir, boolean incognito) {

	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder(renderingMode);
	}

	public static final class Builder {
		private final RenderingMode renderingMode;
		private Path userDataDir;
		private boolean incognito;

		private Builder(RenderingMode renderingMode) {
			this.renderingMode = renderingMode;
		}

		public Builder userDataDir(Path userDataDir) {
			this.userDataDir = userDataDir;
			return this;
		}

		public Builder enableIncognito() {
			incognito = true;
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(renderingMode, userDataDir, incognito);
		}
	}
}
