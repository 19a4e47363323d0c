/*
 * Loads the message bundle for the default locale and serves its strings through static methods,
 * so the constructor must run before any getString call; until then every lookup returns the
 * fallback text.
 */
package kd;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 言語コードとキーの指定によりリソース文字列を読み込むクラスです。
 */
public final class I18N {
	private static final String BUNDLE_NAME = "msgs/msg"; //$NON-NLS-1$

	private static ResourceBundle BUNDLE;
	private static String localeCode = "";
	private static String localeInfo = "";
	public static final int ORDER_VO = 1;
	public static final int ORDER_OV = 2;
	public static int order = 0;

	/**
	 * コンストラクタです。 <br>
	 * デフォルトロケールに従って、該当する言語のリソースをロードします。
	 */
	public I18N() {
		Locale locale = Locale.getDefault();
		localeCode = locale.getLanguage();
		// For example, a Japanese locale in Japan gives "ja_JP", and a locale without a country
		// gives just the language.
		if (!locale.getCountry().equals(""))
			localeCode += "_" + locale.getCountry();
		localeInfo = locale.getDisplayLanguage();
		if (!locale.getDisplayCountry().equals(""))
			localeInfo += " [" +locale.getDisplayCountry() + "]";

		BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale, new JarResourceLoader(BUNDLE_NAME));
		// The bundle must define ORDER as an integer; if it is missing, the fallback text reaches
		// parseInt, which throws NumberFormatException.
		order = Integer.parseInt(getString("ORDER"));
		System.out.println("I18N.ORDER="+order);
	}

	/**
	 * ロードされている言語コードを取得します。
	 */
	public static String getLocaleCode() {
		return localeCode;
	}

	/**
	 * ロードされている言語名を取得します。
	 */
	public static String getLocaleInfo() {
		return localeInfo;
	}

	/**
	 * 指定されたキーの文字列を取得します。
	 */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (Exception ex) {
			return "XXX...";
		}
	}
	
	class JarResourceLoader extends ClassLoader {
		String rname;
		public JarResourceLoader(String name) {
			rname = name;
		}
		/**
		 * Ignores the requested name and resolves the properties file for the current localeCode
		 * next to this class, so every lookup through this loader finds the same file.
		 */
		public URL getResource(String dummy) {
			System.out.println("localeCode="+localeCode);
			return getClass().getResource(rname+"_"+localeCode+".properties");
		}
	}
}
