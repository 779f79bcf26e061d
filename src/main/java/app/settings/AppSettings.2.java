package app.settings;

public class AppSettings {
	/**
	 * Supplies every translated label through translate(), plus the market URL check, the package
	 * id, the dpi text and the German/Korean test. All such text is fixed at the moment this
	 * method runs.
	 */
	private AppUtil settings;
}
